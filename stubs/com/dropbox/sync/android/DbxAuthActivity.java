/*
 * Stand-in for the Dropbox Sync API's sign-in activity: it links the account at once, without
 * any UI, and returns RESULT_OK.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

public class DbxAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DbxAccountManager.prefs(this).edit().putBoolean(DbxAccountManager.KEY_LINKED, true).commit();
        setResult(RESULT_OK);
        finish();
    }
}
