package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services' GeofencingClient and the device's geofencing behind it: it keeps
 * the geofences it is given (100 at most, as on a device) with the PendingIntent to report to,
 * and sendTransition reports a transition through that PendingIntent as the device does.
 */
public class GeofencingClient {

    private static final int MAX_GEOFENCES = 100;
    private static final Map<String, Geofence> sGeofences = new LinkedHashMap<>();
    private static PendingIntent sPendingIntent;

    private final Context mContext;

    GeofencingClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * No location permission is checked, unlike Play services, which requires fine location.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (sGeofences) {
            Map<String, Geofence> added = new LinkedHashMap<>(sGeofences);
            for (Geofence geofence : request.getGeofences()) {
                added.put(geofence.getRequestId(), geofence);
            }
            if (added.size() > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            sGeofences.putAll(added);
            // All geofences report to the last PendingIntent given, unlike Play services, which
            // keeps each one's own.
            sPendingIntent = pendingIntent;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (sGeofences) {
            for (String id : geofenceRequestIds) {
                sGeofences.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    /** The geofences the device monitors, by id. */
    public Map<String, Geofence> getGeofences() {
        synchronized (sGeofences) {
            return new LinkedHashMap<>(sGeofences);
        }
    }

    /** The device reports a transition of monitored geofences; unknown ids are not reported. */
    public void sendTransition(int transition, String... ids) throws PendingIntent.CanceledException {
        StringBuilder known = new StringBuilder();
        synchronized (sGeofences) {
            for (String id : ids) {
                if (sGeofences.containsKey(id)) {
                    known.append(known.length() == 0 ? "" : "\n").append(id);
                }
            }
        }
        if (sPendingIntent != null && known.length() > 0) {
            sPendingIntent.send(mContext, 0, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, known.toString().split("\n")));
        }
    }
}
