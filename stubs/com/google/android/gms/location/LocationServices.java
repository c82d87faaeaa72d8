package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' LocationServices: the location clients.
 */
public class LocationServices {

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
