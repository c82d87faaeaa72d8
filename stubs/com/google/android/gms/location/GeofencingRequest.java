package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GeofencingRequest: the geofences to add.
 */
public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        /**
         * The trigger is ignored here, unlike Play services, which keeps it.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        /**
         * An empty list is accepted here, while Play services throws.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(mGeofences));
        }
    }
}
