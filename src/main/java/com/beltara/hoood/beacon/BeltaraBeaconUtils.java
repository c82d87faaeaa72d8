/*
 * Saves beacons to preferences and reports proximity to the server at most once every five minutes
 * per beacon. saveBeacon reloads the stored ids into the static list, adds the new id if it is
 * missing, writes the beacon's fields and stores the list back as a set. trackBeacon finds a
 * stored beacon by its namespace id and checks its last sent time. If enough time has passed, it
 * calls BeltaraRequest.beaconProximity.
 */
package com.beltara.hoood.beacon;

import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeltaraBeaconUtils {
    public static final String TAG = BeltaraBeaconUtils.class.getSimpleName();
    /**
     * A scratch list that saveBeacon clears and refills from preferences on every call.
     */
    private static ArrayList<String> mBeaconListId = new ArrayList<>();

    /**
     * Each id in the stored set becomes one entry. An entry is null if getBeacon could not read
     * preferences.
     */
    public static List<BeltaraBeacon> getBeacons() {
        List<BeltaraBeacon> beacons = new ArrayList<>();
        Set<String> set = BeltaraBeaconPrefManager.getBeaconIds();
        for (String id : set) {
            beacons.add(BeltaraBeaconPrefManager.getBeacon(id));
        }
        return beacons;
    }

    public static void saveBeacon(String id, String namespaceId, long distance) {
        if (mBeaconListId != null) {
            mBeaconListId.clear();
            mBeaconListId.addAll(BeltaraBeaconPrefManager.getBeaconIds());
            // Beacons saved this way always have an empty instance id.
            buildBeacon(id, namespaceId, "", distance);
            BeltaraBeaconPrefManager.setBeaconIds(new HashSet<>(mBeaconListId));
        }
    }

    private static void buildBeacon(String uniqueId, String namespaceId, String instanceId, long distance) {
        // Skipping ids already present keeps the list free of duplicates before it becomes a set.
        if (!mBeaconListId.contains(uniqueId)) {
            mBeaconListId.add(uniqueId);
        }

        BeltaraBeaconPrefManager.setBeacon(new BeltaraBeacon(uniqueId, namespaceId, instanceId, distance));
    }

    public static void trackBeacon(String beaconNamespaceId) {
        BeltaraLogUtils.d(TAG, "trackBeacon() called with: namespaceId = [" + beaconNamespaceId + "]");
        String beaconUniqueId = getStoredBeaconUniqueId(beaconNamespaceId);

        // An empty string is the not-found marker returned by getStoredBeaconUniqueId.
        if (beaconUniqueId.equals("")) {
            BeltaraLogUtils.w(TAG, "Tried to track beacon but it is not saved in local storage.");
            return;
        }

        // five minutes
        long beaconSyncPeriod = 300000L;
        long lastSentTime = BeltaraBeaconPrefManager.getBeaconSentTime(beaconUniqueId);
        long currentTime = System.currentTimeMillis();

        // For example, with a last sent time of 0, any current clock time sends. After a send at
        // time T, the next send needs a time later than T + 300000.
        if (lastSentTime + beaconSyncPeriod < currentTime) {
            // The time is stored before the request is queued, so a request that fails still holds
            // back resends for five minutes.
            BeltaraBeaconPrefManager.setBeaconSentTime(beaconUniqueId, currentTime);
            sendBeaconToServer(beaconUniqueId);
        }
    }

    private static void sendBeaconToServer(String beaconId) {
        BeltaraLogUtils.d(TAG, "sendBeaconToServer() called with: beaconId = [" + beaconId + "]");

        BeltaraRequest.beaconProximity(beaconId);
    }

    private static String getStoredBeaconUniqueId(String namespaceId) {
        try {
            List<BeltaraBeacon> beacons = BeltaraBeaconUtils.getBeacons();
            for (BeltaraBeacon beacon : beacons) {
                // The first beacon whose namespace matches wins, in the set's iteration order. A
                // null entry throws here and is caught, so the method returns "".
                if (beacon.getNamespaceId().equals(namespaceId)) {
                    return beacon.getUniqueId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
