package com.beltara.hoood.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the geofence transitions that Location Services send to the SDK's PendingIntent and
 * hands them to the job service.
 */
public class BeltaraGeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handed on rather than done here, since onReceive runs on the main thread with a short
        // time limit.
        BeltaraGeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
