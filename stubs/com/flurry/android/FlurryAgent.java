/*
 * Stand-in for the Flurry analytics agent: sessions are neither recorded nor sent.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        // No analytics service here; nothing to start.
    }

    public static void onEndSession(Context context) {
        // No analytics service here; nothing to end.
    }
}
