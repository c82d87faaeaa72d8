/*
 * Holds one geofence as a circle plus an optional polygon stored as "lat,lng" strings. The circle
 * is the centre, a radius in metres, an expiration duration and a transition mask. toGeofence
 * hands only the circle to Play services geofencing. getPolygonLatLng parses the polygon strings
 * into points for the inside test that the location receiver runs. isPolygon decides which of the
 * two paths a geofence takes.
 */
package com.beltara.hoood.geo;

import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BeltaraGeofence {

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private long mExpirationDuration;
    private int mTransitionType;
    /**
     * Each entry is one vertex as "lat,lng" text. A null or empty list means the geofence is a
     * plain circle.
     */
    private ArrayList<String> mPolygon;

    /**
     * Leaves mPolygon null, so isPolygon is false and getPolygonLatLng returns an empty list.
     */
    public BeltaraGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition){
        this.mId = geofenceId;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        this.mExpirationDuration = expiration;
        this.mTransitionType = transition;
    }

    public BeltaraGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition, ArrayList<String> polygon){
        this.mId = geofenceId;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        this.mExpirationDuration = expiration;
        this.mTransitionType = transition;
        this.mPolygon = polygon;
    }

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public long getExpirationDuration() {
        return mExpirationDuration;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    /**
     * Returns the field itself, so a caller changing the list changes this geofence.
     */
    public ArrayList<String> getPolygon() {
        return mPolygon;
    }

    public void setPolygon(ArrayList<String> polygon) {
        this.mPolygon = polygon;
    }

    /**
     * Drops order and duplicates, so a list read back from preferences as [c,a,b,c] gives a set of
     * three.
     */
    public Set<String> getPolygonSet(){
        return new HashSet<String>(mPolygon);
    }

    public ArrayList<BeltaraGeofenceLatLng> getPolygonLatLng(){

        if(mPolygon == null) return new ArrayList<>();

        ArrayList<BeltaraGeofenceLatLng> latLngPoints = new ArrayList<>(mPolygon.size());
        for (String point : mPolygon) {
            // Splits on a comma with any spaces around it, so "52.1 , 4.3" gives latitude 52.1 and
            // longitude 4.3. A point without a comma, or with text that is not a number, throws
            // instead of being skipped.
            String[] coordinates = point.split("\\s*,\\s*");
            String latitude = coordinates[0];
            String longitude = coordinates[1];
            latLngPoints.add(new BeltaraGeofenceLatLng(
                    Double.valueOf(latitude), Double.valueOf(longitude)));
        }

        return latLngPoints;
    }

    public boolean isPolygon(){
        return mPolygon != null && mPolygon.size() > 0;
    }

    /**
     * The polygon is never added here; Play services only watches the surrounding circle, and the
     * polygon check happens after its events arrive.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration)
                .build();
    }

    @NonNull
    @Override
    public String toString() {
        // The expiration is printed as the raw duration value.
        return "id = " + mId +
                ", c = [" + mLatitude + "," + mLongitude + "]" +
                ", r = [" + mRadius + "m]" +
                ", ed = [" + mExpirationDuration + "]" +
                ", p = [" + mPolygon + "]";
    }
}
