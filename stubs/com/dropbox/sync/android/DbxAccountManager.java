/*
 * Stand-in for the Dropbox Sync API's DbxAccountManager. There is no real sign-in: the link is a
 * mark in the "dropbox_standin" preferences, set by DbxAuthActivity and cleared by unlink, so
 * every instance sees the same state.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DbxAccountManager {
    static final String PREFS = "dropbox_standin";
    static final String KEY_LINKED = "linked";
    static final String KEY_CLOUD_DIR = "cloud_dir";

    private final Context mContext;

    private DbxAccountManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The key and secret are not checked. The state lives in the preferences, so a new manager
     * each time sees the same link and holds no context past the app's own.
     */
    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(context);
    }

    public boolean hasLinkedAccount() {
        return prefs(mContext).getBoolean(KEY_LINKED, false);
    }

    /**
     * Returns null when no account is linked.
     */
    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(mContext) : null;
    }

    /**
     * The result comes back to the activity's onActivityResult with the given request code.
     */
    public void startLink(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
    }

    public void unlink() {
        prefs(mContext).edit().remove(KEY_LINKED).commit();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
