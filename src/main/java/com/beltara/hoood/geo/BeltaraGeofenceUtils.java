/*
 * Registers geofences with Play services through static state shared by every call: a Context, a
 * GeofencingClient, a pending list of Geofence objects and the list of known ids. init must run
 * first, because without it the client is null and adding only writes preferences.
 * addGeofenceToList reloads the ids from preferences and saves the new geofence. It then sends
 * every pending geofence in one request, and the pending list is emptied only when that request
 * succeeds. removeGeofences unregisters ids, clears their stored data and rewrites the id set.
 */
package com.beltara.hoood.geo;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BeltaraGeofenceUtils {

    private static final String TAG = BeltaraGeofenceUtils.class.getSimpleName();

    /**
     * Set once by init; its presence is what stops later init calls from replacing the context and
     * client.
     */
    private static BeltaraGeofenceUtils mBeltaraGeofenceUtils;

    /**
     * Kept for building the transition PendingIntent and for reading error message resources.
     */
    private @SuppressLint("StaticFieldLeak") static Context mContext;
    private static GeofencingClient mGeofencingClient;
    /**
     * Geofences waiting to be registered; a failed request leaves them here, so the next add sends
     * them again with the new one.
     */
    private static List<Geofence> mGeofenceList = new ArrayList<>();
    private static ArrayList<String> mGeofenceListId = new ArrayList<>();

    private static PendingIntent mGeofencePendingIntent;

    /**
     * The null check runs outside the lock, and only the first call builds the instance. Any later
     * call, even with another context, only logs.
     */
    public static void init(Context context){
        if(mBeltaraGeofenceUtils == null){
            synchronized (BeltaraGeofenceUtils.class){
                BeltaraLogUtils.i(TAG, "init new");
                mBeltaraGeofenceUtils = new BeltaraGeofenceUtils(context);
            }
        }
        BeltaraLogUtils.i(TAG, "init exist");
    }

    private BeltaraGeofenceUtils(Context context){
        // With a null context the client stays null, yet init still stores the instance, so a
        // later init does not reach this constructor again.
        if(context == null) return;

        mContext = context;

        mGeofencingClient = LocationServices.getGeofencingClient(context);
    }

    public static void addGeofenceToList(String id, double lat, double lng,
                                         float radius, long expire){
        addGeofenceToList(id, lat, lng, radius, expire, null);
    }

    public static void addGeofenceToList(String id, double lat, double lng,
                                         float radius, long expire, ArrayList<String> polygon){

        BeltaraLogUtils.d(TAG, "addGeofenceToList() called with: id = [" + id + "]," +
                " lat = [" + lat + "], lng = [" + lng + "], radius = [" + radius + "]," +
                " expire = [" + expire + "], polygon = ["+polygon+"]");

        if(mGeofenceList == null || mGeofenceListId == null) return;

        BeltaraLogUtils.i(TAG, mGeofenceListId.toString());

        // Replaced from preferences so the in-memory ids match what was saved, since static fields
        // start empty after a process restart.
        mGeofenceListId.clear();
        mGeofenceListId.addAll(BeltaraGeofencePrefManager.getGeofencesIds());
        // Every geofence added this way watches both entering and leaving.
        mGeofenceList.add(buildGeofence(id, lat, lng, radius,
                expire, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                polygon));

        addGeofences();
    }

    public static void removeGeofences(ArrayList<String> geofencesToRemove){
        BeltaraLogUtils.d(TAG, "removeGeofences: "+geofencesToRemove);

        // Without init the client is null, so nothing is removed from Play services or from
        // preferences.
        if(mGeofenceListId == null || mGeofencingClient == null || mGeofenceList == null) return;

        mGeofenceListId.clear();
        mGeofenceListId.addAll(BeltaraGeofencePrefManager.getGeofencesIds());
        mGeofencingClient.removeGeofences(geofencesToRemove);
        for(String id:geofencesToRemove){
            BeltaraGeofencePrefManager.clearGeofence(id);
            mGeofenceListId.remove(id);
        }
        // Pending geofences are dropped too, so a removed id cannot be sent again by a later add.
        mGeofenceList.clear();
        BeltaraGeofencePrefManager.setGeofenceIds(new HashSet<String>(mGeofenceListId));
    }

    private static void addGeofences(){
        BeltaraLogUtils.d(TAG, "addGeofences() called");

        // The id set is saved before the client check, so ids are persisted even when nothing can
        // be registered.
        BeltaraGeofencePrefManager.setGeofenceIds(new HashSet<String>(mGeofenceListId));

        if(mGeofencingClient == null) return;

        try {
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofenceTransitionPendingIntent())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        BeltaraLogUtils.i(TAG, "Successful added geofences!");
                        // Clearing only on success keeps a failed batch queued for the next add.
                        mGeofenceList.clear();
                    } else {
                        // Get the status code for the error and log it using a user-friendly message.
                        String errorMessage = BeltaraGeofenceError.getErrorString(mContext, task.getException());
                        BeltaraLogUtils.e(TAG, errorMessage);
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private static GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an initial enter trigger, a device already inside a fence gets an enter event as
        // soon as it is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        BeltaraLogUtils.i(TAG, "getGeofencingRequest() called ["+mGeofenceList+"]");
        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);
        // Return a GeofencingRequest.
        return builder.build();
    }

    private static Geofence buildGeofence(String id, double lat, double lng, float radius, long expire, int transition,
                                 ArrayList<String> polygon){

        BeltaraLogUtils.d(TAG, "buildGeofence() called with: id = [" + id + "], lat = [" + lat + "]," +
                " lng = [" + lng + "], radius = [" + radius + "], expire = [" + expire + "]," +
                " transition = [" + transition + "], polygon = ["+polygon+"]");
        BeltaraLogUtils.i(TAG, mGeofenceListId+"");
        BeltaraGeofence geofenceObj = new BeltaraGeofence(id, lat, lng, radius, expire, transition, polygon);
        // Guards against listing the same id twice when a geofence is added again.
        if(!mGeofenceListId.contains(id)){
            mGeofenceListId.add(id);
        }
        // The full object, including the polygon, goes to preferences, because the Play services
        // Geofence returned below keeps only the circle.
        BeltaraGeofencePrefManager.setGeofence(geofenceObj);

        return geofenceObj.toGeofence();
    }

    private static PendingIntent getGeofenceTransitionPendingIntent() {
        BeltaraLogUtils.d(TAG, "getGeofenceTransitionPendingIntent() called");

        // Created once and reused, so every registered geofence reports to the same broadcast
        // receiver.
        if(mGeofencePendingIntent != null) return mGeofencePendingIntent;

        if(mContext == null) return null;

        Intent intent = new Intent(mContext, BeltaraGeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT updates any matching existing PendingIntent
        // instead of creating another.
        mGeofencePendingIntent = PendingIntent.getBroadcast(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return mGeofencePendingIntent;
    }

}
