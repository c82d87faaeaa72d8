package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: how often and how precisely to locate.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Both default to zero here, unlike Play services' one hour and balanced power.
     */
    private long mInterval;
    private int mPriority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[interval=" + mInterval + " priority=" + mPriority + "]";
    }
}
