/*
 * Keeps SDK state such as the token, counters, ids and serialized lists in one private
 * SharedPreferences file, behind static getters and setters. setSharedPreferences must run first.
 * Until then the context is null, every getter returns its default and every setter does nothing.
 * Writes use apply(), so the new value is visible to readers at once while the disk write happens
 * later. Geofence and beacon ids are kept as string sets under keys given by the caller, and an
 * empty set removes its key.
 */
package com.beltara.hoood;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class BeltaraPrefManager {

    /**
     * The context last passed to setSharedPreferences; the preferences file is opened from it on
     * each call.
     */
    private static Context mContext;

    // Key for checking if is app first launch
    private static final String FIRST_LAUNCH = "beltara_first_launch";

    // Key for storing the UTM param string
    private static final String UTM = "beltara_utm";

    // Key for checking if push is initialized
    private static final String PUSH_INIT = "beltara_push_init";

    // Key for storing token
    private static final String TOKEN = "beltara_token";

    // Counter for requests
    private static final String COUNT_REQUESTS = "beltara_count_requests";

    // Key for storing the unique ID
    private static final String UNIQUE_ID = "beltara_unique_id";

    /**
     * The stored notifications are one serialized string whose format is set by the caller.
     */
    private static final String STORED_NOTIFICATIONS = "beltara_stored_notifications";

    /**
     * Read by the notification parser, which sets the badge to this value plus one.
     */
    private static String COUNT_NOTIFICATIONS = "beltara_count_notifications";

    private static String LOCATION_TIME = "beltara_location_time";

    private static String APP_VERSION = "beltara_app_version";

    private static final String TRACKER_MAP = "beltara_tracker_map";

    /**
     * Must be called before any other method, or all reads return defaults and all writes are
     * lost.
     */
    static void setSharedPreferences(Context context) {
        mContext = context;
    }

    protected static SharedPreferences getSharedPreferences() {
        if (mContext == null) {
            return null;
        }
        // Opened on every call; Android caches the instance by file name, so repeated calls reuse
        // it.
        return mContext.getSharedPreferences("beltara_shared_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Writes false, and nothing in this class sets the flag back to true.
     */
    public static void setAppFirstLaunch() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(FIRST_LAUNCH, false).apply();
        }
    }

    public static boolean isAppFirstLaunch() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // True both before the flag is written and when no context has been set.
            return sharedPreferences.getBoolean(FIRST_LAUNCH, true);
        } else {
            return true;
        }
    }

    public static void setUtm(String utm) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(UTM, utm).apply();
        }
    }

    public static String getUtm() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // String getters return "" both for a missing key and for a missing context, so
            // callers cannot tell the two apart.
            return sharedPreferences.getString(UTM, "");
        } else {
            return "";
        }
    }

    public static void setToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(TOKEN, token).apply();
        }
    }

    public static String getToken() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(TOKEN, "");
        } else {
            return "";
        }
    }

    public static void setPushInitialized(boolean val) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(PUSH_INIT, val).apply();
        }
    }

    public static boolean isPushInitialized() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // Push is treated as not initialized until the flag is written true.
            return sharedPreferences.getBoolean(PUSH_INIT, false);
        }
        return false;
    }

    /**
     * Only stores the given value. Incrementing means a separate read and write by the caller,
     * which is not atomic.
     */
    public static void setCountRequests(int requests) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putInt(COUNT_REQUESTS, requests).apply();
        }
    }

    public static int getCountRequests() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getInt(COUNT_REQUESTS, 0);
        } else {
            return 0;
        }
    }

    public static void setUniqueId(String uniqueId) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(UNIQUE_ID, uniqueId).apply();
        }
    }

    public static String getUniqueId() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(UNIQUE_ID, "");
        } else {
            return "";
        }
    }

    public static void setNotificationsToStore(String serializedList) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(STORED_NOTIFICATIONS, serializedList).apply();
        }
    }

    public static String getStoredNotifications() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(STORED_NOTIFICATIONS, "");
        } else {
            return "";
        }
    }

    public static void setNotificationCount(int val) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putInt(COUNT_NOTIFICATIONS, val).apply();
        }
    }

    public static int getNotificationCount() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // Zero when nothing has been stored or no context is set.
            return sharedPreferences.getInt(COUNT_NOTIFICATIONS, 0);
        } else {
            return 0;
        }
    }

    public static void setLocationTime(long time) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong(LOCATION_TIME, time).apply();
        }
    }

    public static long getLocationTime() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // Zero means no location time has been stored.
            return sharedPreferences.getLong(LOCATION_TIME, 0);
        } else {
            return 0;
        }
    }

    public static void setAppVersion(String version) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(APP_VERSION, version).apply();
        }
    }

    public static String getAppVersion() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(APP_VERSION, "");
        } else {
            return "";
        }
    }

    public static void setTrackerMap(String trackerMap) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(TRACKER_MAP, trackerMap).apply();
        }
    }

    public static String getTrackerMap() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(TRACKER_MAP, "");
        } else {
            return "";
        }
    }

    /**
     * The caller's key is used directly as the preference key. An empty set removes the key, so
     * later reads return the empty default. ids must not be null because its size is read.
     */
    protected static void setGeofenceOrBeaconIds(String key, Set<String> ids) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            if (ids.size() > 0) {
                sharedPreferences.edit().putStringSet(key, ids).apply();
            } else {
                sharedPreferences.edit().remove(key).apply();
            }
        }
    }

    protected static void removeGeofenceOrBeaconId(String key, String id) {
        // Copy the stored set, SharedPreferences must not see its own instance modified
        Set<String> idsToSave = new HashSet<>(getGeofenceOrBeaconId(key));
        // Removing an id that is not present still rewrites the same set. If the last id is
        // removed, the key is deleted.
        idsToSave.remove(id);
        setGeofenceOrBeaconIds(key, idsToSave);
    }

    protected static Set<String> getGeofenceOrBeaconId(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // A missing key or a missing context gives a fresh empty set. A stored set is the
            // preferences' own instance, so callers that change it must copy it first, as
            // removeGeofenceOrBeaconId does.
            return sharedPreferences.getStringSet(key, new HashSet<String>());
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Builds per-item keys by joining with underscores: key "geo", id "42" and field "lat" give
     * "geo_42_lat".
     */
    protected static String getGeofenceOrBeaconFieldKey(String key, String id, String field) {
        return key + "_" + id + "_" + field;
    }
}
