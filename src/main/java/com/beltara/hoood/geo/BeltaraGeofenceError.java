/*
 * Turns geofencing failures into readable messages from string resources. An ApiException is
 * unwrapped to its status code, and that code maps to one of three specific messages or to a
 * generic one. Both overloads fall back to non-resource text when no Context is given.
 */
package com.beltara.hoood.geo;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.beltara.hoood.R;

/**
 * Utility class for errors
 */
class BeltaraGeofenceError {

    /**
     * Empty private constructor is provided only to prevent instantiation.
     */
    private BeltaraGeofenceError() { }


    public static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            // An ApiException with a null context still goes through this overload, which then
            // returns the bare status code as text.
            return getErrorString(context, ((ApiException) e).getStatusCode());
        }

        if (context == null) {
            // Without a context no resource string can be loaded.
            return e.getMessage();
        }
        // Any other exception with a context gets the generic message, and its own message text is
        // dropped.
        return context.getResources().getString(R.string.unknown_geofence_error);
    }

    public static String getErrorString(Context context, int errorCode) {

        if (context == null) {
            // Without a context no resource string can be loaded.
            return String.valueOf(errorCode);
        }

        Resources resources = context.getResources();

        // Only the three listed status codes have their own message; every other code maps to the
        // generic one.
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return resources.getString(R.string.geofence_not_available);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return resources.getString(R.string.geofence_too_many_geofences);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return resources.getString(R.string.geofence_too_many_pending_intents);

            default:
                return resources.getString(R.string.unknown_geofence_error);
        }
    }
}
