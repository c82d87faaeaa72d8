/*
 * Holds one beacon's unique, namespace and instance ids plus a changeable distance. toString joins
 * all four with spaces.
 */
package com.beltara.hoood.beacon;

import android.support.annotation.NonNull;

public class BeltaraBeacon {

    private final String uniqueId;
    private final String namespaceId;
    private final String instanceId;
    private long distance;

    public BeltaraBeacon(String uniqueId, String namespaceId, String instanceId, long distance) {
        this.uniqueId = uniqueId;
        this.namespaceId = namespaceId;
        this.instanceId = instanceId;
        this.distance = distance;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * The distance is stored as a long but returned as a double. BeltaraBeaconPrefManager casts it
     * back to long when saving, so no value is lost.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    @Override
    @NonNull
    public String toString() {
        return uniqueId + " " + namespaceId + " " + instanceId + " " + distance;
    }
}
