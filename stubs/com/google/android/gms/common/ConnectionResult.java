/*
 * Stand-in for Google Play services' ConnectionResult: an error code with no resolution, since
 * the stand-in location client never needs Play services to be fixed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /**
     * There is never a resolution to start, so this always throws.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + mErrorCode);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
