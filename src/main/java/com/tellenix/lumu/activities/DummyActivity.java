/*
 * Starts crash reporting, then launches MainActivity and finishes itself at once, so it does not
 * stay on the back stack.
 */
package com.tellenix.lumu.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

public class DummyActivity extends Activity {

		protected void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			
			Crashlytics.start( this );
			
			Intent i = new Intent( getApplicationContext(), MainActivity.class );
			startActivity( i );
			finish();
		}
	
}
