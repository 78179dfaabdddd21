/*
 * Shows the calibration screen and puts a custom title view in the action bar, filled with the
 * calibration string, in place of the built-in title. Tapping the home (up) button closes the
 * screen with finish(). Any other menu item goes to the default handling.
 */
package com.tellenix.lumu.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tellenix.lumu.R;

public class CalibrationActivity extends Activity {

		protected void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );
			
			setContentView( R.layout.calibration_layout );
			
			getActionBar().setDisplayHomeAsUpEnabled( true );
			// The built-in title is hidden so the inflated custom view is the only title shown.
			getActionBar().setDisplayShowTitleEnabled( false );
			getActionBar().setDisplayShowCustomEnabled( true );
			View view = getLayoutInflater().inflate( R.layout.actionbar_title_layout, null );
			getActionBar().setCustomView( view );
			( (TextView) view.findViewById( R.id.actionbar_title_layout_title ) ).setText( R.string.calibration );
		}
		
		@Override
		public boolean onOptionsItemSelected( MenuItem item ) {
			boolean ret = false;
			
			switch( item.getItemId() ) {
				case android.R.id.home:
					finish();
					ret = true;
					break;
					
				default:
					ret = super.onOptionsItemSelected( item );
					break;
			}
			
			return ret;
		}

}
