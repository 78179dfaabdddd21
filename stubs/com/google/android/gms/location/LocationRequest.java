/*
 * Stand-in for Google Play services' LocationRequest. The stand-in LocationClient uses only the
 * interval; every enabled provider is asked whatever the priority.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Ignored: LocationManager providers have no shared priority setting.
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    long getInterval() {
        return mInterval;
    }
}
