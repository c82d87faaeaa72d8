/*
 * Persists beacons in the shared preferences from BeltaraPrefManager. The set of unique ids lives
 * under KEY_BEACON_ID and is handled by the inherited geofence-or-beacon helpers. Each beacon's
 * fields and its last sent time are stored under keys built from the beltara_beacon prefix, the
 * unique id and a field name. Every accessor does nothing, or returns a default, when preferences
 * are null. It also prints and swallows any exception.
 */
package com.beltara.hoood.beacon;

import android.content.SharedPreferences;

import com.beltara.hoood.BeltaraPrefManager;

import java.util.Set;

class BeltaraBeaconPrefManager extends BeltaraPrefManager {
    private static final String KEY_BEACON_ID = "unique_id";
    private static final String KEY_NAMESPACE = "namespace_id";
    private static final String KEY_INSTANCE_ID = "instance_id";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_PREFIX_BEACON = "beltara_beacon";
    private static final String KEY_TIME = "time";

    static void setBeaconIds(Set<String> set) {
        setGeofenceOrBeaconIds(KEY_BEACON_ID, set);
    }

    private static void removeBeaconId(String id) {
        removeGeofenceOrBeaconId(KEY_BEACON_ID, id);
    }

    static Set<String> getBeaconIds() {
        return getGeofenceOrBeaconId(KEY_BEACON_ID);
    }

    /**
     * Writes only the beacon's fields and never touches the id set. BeltaraBeaconUtils.saveBeacon
     * updates that set separately.
     */
    static void setBeacon(BeltaraBeacon beltaraBeacon) {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            try {
                SharedPreferences.Editor editor = pref.edit();
                String uniqueId = beltaraBeacon.getUniqueId();
                editor.putString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_NAMESPACE), beltaraBeacon.getNamespaceId());
                editor.putString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_INSTANCE_ID), beltaraBeacon.getInstanceId());
                editor.putLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_DISTANCE), (long)beltaraBeacon.getDistance());
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing fields fall back to "" and 0, so an unknown id still yields a beacon object. The
     * method returns null only when preferences are unavailable or reading throws.
     */
    static BeltaraBeacon getBeacon(String uniqueId) {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            try {
                return new BeltaraBeacon(uniqueId,
                        pref.getString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_NAMESPACE), ""),
                        pref.getString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_INSTANCE_ID), ""),
                        pref.getLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_DISTANCE), 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removes the three fields and then the id from the set. The sent-time key is left in place.
     */
    static void clearBeacon(String uniqueId) {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_NAMESPACE));
                editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_INSTANCE_ID));
                editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, uniqueId, KEY_DISTANCE));
                editor.apply();
                removeBeaconId(uniqueId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The sent time has its own key, so saving or clearing a beacon's fields does not reset its
     * throttle.
     */
    static void setBeaconSentTime(String beaconId, long sentTime) {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, beaconId, KEY_TIME), sentTime);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when no time has been stored, which lets the first trackBeacon for a beacon send
     * immediately.
     */
    static long getBeaconSentTime(String beaconId) {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            try {
                return pref.getLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, beaconId, KEY_TIME), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
