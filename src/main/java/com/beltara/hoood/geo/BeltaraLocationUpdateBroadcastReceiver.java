/*
 * Handles location updates requested while the device is inside a polygon geofence's circle. It
 * loads that geofence from preferences and tests the latest fix against its polygon points. Every
 * fix inside the polygon sends an enter transition, so a device staying inside reports again on
 * each update. No exit is sent from here.
 */
package com.beltara.hoood.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.RequiresApi;

import com.google.android.gms.location.LocationResult;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.transport.BeltaraSendRequest;
import com.beltara.hoood.util.BeltaraLogUtils;

public class BeltaraLocationUpdateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BeltaraLocationUpdateBroadcastReceiver.class.getSimpleName();

    @RequiresApi(api = 16)
    @Override
    public void onReceive(Context context, Intent intent) {

        if (LocationResult.hasResult(intent)) {

            // The tracking PendingIntent carries the geofence id as its action.
            String geofenceId = intent.getAction();

            LocationResult locationResult = LocationResult.extractResult(intent);
            Location location = locationResult.getLastLocation();
            if (location != null) {

                BeltaraLogUtils.d(TAG, "lat: "+location.getLatitude()+" lon: "+location.getLongitude());

                BeltaraGeofence geofence = BeltaraGeofencePrefManager.getGeofence(geofenceId);
                // An unknown or cleared id still returns a zero-filled geofence, but it has no
                // polygon, so this check stops there.
                if(geofence == null || !geofence.isPolygon()) return;

                if(BeltaraGeofencePolygonUtils.containsLocation(location.getLatitude(), location.getLongitude(),
                        geofence.getPolygonLatLng(), true)){
                    BeltaraLogUtils.w(TAG, "POLYGON ENTER, id = ["+geofenceId+"]");
                    BeltaraRequest.geofenceTransition(BeltaraSendRequest.GEOFENCE_ENTER, geofenceId);
                }
            }
        }


    }
}
