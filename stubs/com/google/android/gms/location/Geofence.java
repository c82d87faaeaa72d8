package com.google.android.gms.location;

/**
 * Stand-in for Play services' Geofence: a circular region and the transitions to report.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    class Builder {
        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        /**
         * Unset fields stay null or zero here, unlike Play services, whose build throws
         * IllegalArgumentException when the request id, transitions, region or expiration is
         * missing.
         */
        public Geofence build() {
            final String id = mRequestId;
            final String text = "Geofence[" + id + " " + mLatitude + "," + mLongitude + " r=" + mRadius
                    + " transitions=" + mTransitionTypes + " expires=" + mExpirationDuration + "]";
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
