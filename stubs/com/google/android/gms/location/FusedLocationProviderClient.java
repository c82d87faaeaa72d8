package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play services' FusedLocationProviderClient and the device's location behind it:
 * it keeps the location requests it is given, and sendLocation delivers a location to each of
 * their PendingIntents as the device does.
 */
public class FusedLocationProviderClient {

    private static final Map<PendingIntent, LocationRequest> sRequests = new LinkedHashMap<>();

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * No location permission is checked here, unlike Play services, which refuses requests without
     * one.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        synchronized (sRequests) {
            sRequests.put(callbackIntent, request);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        synchronized (sRequests) {
            sRequests.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    /** The location requests the device serves, by the PendingIntent they report to. */
    public Map<PendingIntent, LocationRequest> getRequests() {
        synchronized (sRequests) {
            return new LinkedHashMap<>(sRequests);
        }
    }

    /** The device has a new location: every requester gets it; a cancelled one is dropped. */
    public void sendLocation(Location location) {
        for (PendingIntent pendingIntent : getRequests().keySet()) {
            try {
                pendingIntent.send(mContext, 0, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS,
                        new ArrayList<>(Arrays.asList(location))));
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(pendingIntent);
            }
        }
    }
}
