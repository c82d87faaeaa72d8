package com.beltara.hoood.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.R;
import com.beltara.hoood.transport.BeltaraSendRequest;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing the
 * transition type and geofence id(s) that triggered the transition.
 */
public class BeltaraGeofenceTransitionsJobIntentService extends JobIntentService {

    private static final String TAG = BeltaraGeofenceTransitionsJobIntentService.class.getSimpleName();
    /**
     * Same id must be used for every enqueue of this work.
     */
    private static final int JOB_ID = 764;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private PendingIntent mLocationIntent;
    private String mLocationGeofenceId;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, BeltaraGeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location Services
     *               (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    @RequiresApi(api = 16)
    protected void onHandleWork(@NonNull Intent intent) {

        // Events with an error are logged and dropped without touching stored geofences.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Test that there's no error
        if (geofencingEvent.hasError()) {
            String errorMessage = BeltaraGeofenceError.getErrorString(
                    this,
                    geofencingEvent.getErrorCode());
            BeltaraLogUtils.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Ids with no stored record are skipped.
            for (Geofence geofence : triggeringGeofences) {
                BeltaraGeofence beltaraGeofence = BeltaraGeofencePrefManager.getGeofence(geofence.getRequestId());
                if(beltaraGeofence != null){
                    // Entering a polygon's circle starts precise location tracking; leaving it
                    // stops tracking. The server is told about entry only once a location falls
                    // inside the polygon.
                    if(beltaraGeofence.isPolygon()){
                        // Sets tracking up on the first call and again for another polygon's id,
                        // so the location updates report to this polygon.
                        initLocationTracking(beltaraGeofence.getId());
                        if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER){
                            startLocationTracking();
                        } else {
                            removeLocationUpdate();
                        }
                    } else {
                        // Circular geofences report directly: 220 for enter, 221 for exit.
                        BeltaraRequest.geofenceTransition(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ?
                                BeltaraSendRequest.GEOFENCE_ENTER : BeltaraSendRequest.GEOFENCE_EXIT, geofence.getRequestId());
                    }
                }
            }

        } else {
            // Log the error.
            BeltaraLogUtils.e(TAG,
                    getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }

    }

    private void initLocationTracking(String geofenceId){
        if(!geofenceId.equals(mLocationGeofenceId)){
            try {
                BeltaraLogUtils.d(TAG, "Init location tracking. [" + geofenceId + "]");

                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                mLocationRequest = LocationRequest.create();
                // Interval is in milliseconds, so updates are asked for as fast as the provider
                // allows.
                mLocationRequest.setInterval(10);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // The geofence id is passed to the receiver as the action of the PendingIntent.
                mLocationIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BeltaraLocationUpdateBroadcastReceiver.class).setAction(geofenceId),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                mLocationGeofenceId = geofenceId;

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationTracking(){
        // Does nothing if setup failed or was skipped.
        if(mFusedLocationClient != null && mLocationIntent != null && mLocationRequest != null) {
            BeltaraLogUtils.d(TAG, "Start location tracking.");
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationIntent);
        }
    }

    private void removeLocationUpdate(){
        if(mFusedLocationClient != null && mLocationIntent != null){
            BeltaraLogUtils.d(TAG, "Remove location tracking.");
            mFusedLocationClient.removeLocationUpdates(mLocationIntent);
        }
    }
}
