/*
 * Persists geofences in the shared preferences from BeltaraPrefManager. Each field goes under its
 * own key, built from KEY_PREFIX, the geofence id and a field name by the inherited key helper.
 * The set of known ids is kept separately under KEY_ID. setGeofence writes one geofence,
 * getGeofence rebuilds it from the same keys, and clearGeofence removes those keys and drops the
 * id from the set.
 */
package com.beltara.hoood.geo;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beltara.hoood.BeltaraPrefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class BeltaraGeofencePrefManager extends BeltaraPrefManager{

    public  static final String TAG = BeltaraGeofencePrefManager.class.getSimpleName();

    private static final String KEY_PREFIX = "beltara_geo";
    /**
     * Key of the stored id set, which lists every geofence whose fields are saved.
     */
    private static final String KEY_ID = KEY_PREFIX + "_id";
    private static final String KEY_LATITUDE = "beltara_latitude";
    private static final String KEY_LONGITUDE = "beltara_longitude";
    private static final String KEY_RADIUS = "beltara_radius";
    private static final String KEY_EXPIRATION_DURATION = "beltara_expiration";
    private static final String KEY_TRANSITION_TYPE = "beltara_transition";
    private static final String KEY_POLYGON = "beltara_polygon";
    // A point is "lat,lng", so it never holds this.
    private static final String POLYGON_SEPARATOR = ";";

    static void setGeofenceIds(Set<String> values){
        setGeofenceOrBeaconIds(KEY_ID, values);
    }

    private static void removeGeofenceId(String value){
        removeGeofenceOrBeaconId(KEY_ID, value);
    }

    public static Set<String> getGeofencesIds(){
        return getGeofenceOrBeaconId(KEY_ID);
    }

    static void setGeofence(BeltaraGeofence geofence){
        SharedPreferences shared = getSharedPreferences();
        if(shared != null) {
            try {
                SharedPreferences.Editor prefsEditor = shared.edit();
                String id = geofence.getId();
                // Latitude and longitude are narrowed to float, which keeps about seven
                // significant digits, so a coordinate read back can differ from the saved one in
                // its later decimals.
                prefsEditor.putFloat(
                        getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LATITUDE),
                        (float)geofence.getLatitude());
                prefsEditor.putFloat(
                        getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LONGITUDE),
                        (float)geofence.getLongitude());
                prefsEditor.putFloat(
                        getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_RADIUS),
                        geofence.getRadius());
                prefsEditor.putLong(
                        getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_EXPIRATION_DURATION),
                        geofence.getExpirationDuration());
                prefsEditor.putInt(
                        getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_TRANSITION_TYPE),
                        geofence.getTransitionType());
                // The polygon is written as one string, so the points keep their order.
                if(geofence.isPolygon()) {
                    prefsEditor.putString(
                            getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON),
                            TextUtils.join(POLYGON_SEPARATOR, geofence.getPolygon()));
                }
                // All fields go through one editor and are committed together by apply.
                prefsEditor.apply();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static BeltaraGeofence getGeofence(String id){
        SharedPreferences shared = getSharedPreferences();
        if(shared != null) {
            try {
                // Missing keys read as zero, so an id with nothing stored still yields a geofence
                // with zero centre, radius and transition; null comes back only when no
                // preferences exist or a read throws.
                BeltaraGeofence beltaraGeofence = new BeltaraGeofence(
                        id,
                        shared.getFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LATITUDE), 0.0f),
                        shared.getFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LONGITUDE), 0.0f),
                        shared.getFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_RADIUS), 0.0f),
                        shared.getLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_EXPIRATION_DURATION), 0),
                        shared.getInt(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_TRANSITION_TYPE), 0)
                );

                if(isGeofencePolygon(id)){
                    // The split list is fixed in size, so it is copied first.
                    ArrayList<String> points = new ArrayList<>(getGeofencePolygon(id));
                    // Puts a copy of the last vertex in front, so the list starts and ends on the
                    // same point; stored "a;b;c" becomes [c,a,b,c].
                    points.add(0, points.get(points.size() - 1));
                    beltaraGeofence.setPolygon(points);
                }

                return beltaraGeofence;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean isGeofencePolygon(String id){
        SharedPreferences shared = getSharedPreferences();
        if(shared != null) {
            // A missing polygon key reads as an empty string, which counts as no polygon.
            return !TextUtils.isEmpty(shared.getString(
                    getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON), ""));
        }
        return false;
    }

    private static List<String> getGeofencePolygon(String id){
        SharedPreferences shared = getSharedPreferences();
        if(shared != null) {
            // Arrays.asList gives a fixed-size list, which is why getGeofence copies it before
            // inserting a point.
            return Arrays.asList(shared.getString(
                    getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON), "").split(POLYGON_SEPARATOR));
        }
        return new ArrayList<>();
    }

    public static void clearGeofence(final String id){
        SharedPreferences shared = getSharedPreferences();
        if(shared != null) {
            SharedPreferences.Editor prefsEditor = shared.edit();
            prefsEditor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LATITUDE));
            prefsEditor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LONGITUDE));
            prefsEditor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_RADIUS));
            prefsEditor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_EXPIRATION_DURATION));
            prefsEditor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_TRANSITION_TYPE));
            prefsEditor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON));
            prefsEditor.apply();

            // The id is dropped from the id set after the field keys are removed.
            removeGeofenceId(id);
        }
    }

}
