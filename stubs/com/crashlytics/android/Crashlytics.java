/*
 * Stand-in for the Crashlytics crash-report service: starting it only logs one line; no crash
 * reports are collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "Crash reporting stand-in started for " + context.getPackageName());
    }
}
