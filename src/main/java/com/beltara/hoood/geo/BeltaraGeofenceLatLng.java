/*
 * Plain latitude/longitude pair built from one polygon point string; the fields are
 * package-private, so same-package code reads them directly.
 */
package com.beltara.hoood.geo;

import android.support.annotation.NonNull;

public class BeltaraGeofenceLatLng {

    double latitude;
    double longitude;

    public BeltaraGeofenceLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + latitude + "," + longitude + "]";
    }

}
