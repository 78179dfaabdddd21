/*
 * Stand-in for the Dropbox Sync API's DbxAccount: the linked account of the stand-in manager.
 */
package com.dropbox.sync.android;

import android.content.Context;

public class DbxAccount {
    final Context mContext;

    DbxAccount(Context context) {
        mContext = context;
    }

    boolean isLinked() {
        return DbxAccountManager.prefs(mContext).getBoolean(DbxAccountManager.KEY_LINKED, false);
    }
}
