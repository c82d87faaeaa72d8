/*
 * Tests the rules behind geofencing that need no device: whether a point lies in a polygon whose
 * edges are geodesic or not, and how geofence error codes and exceptions map to text.
 */
package com.beltara.hoood.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {

    /**
     * Reads the values in pairs as latitude then longitude; an odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private static List<BeltaraGeofenceLatLng> polygon(double... points) {
        List<BeltaraGeofenceLatLng> polygon = new ArrayList<>();
        for (int i = 0; i < points.length; i += 2) {
            polygon.add(new BeltaraGeofenceLatLng(points[i], points[i + 1]));
        }
        return polygon;
    }

    @Test
    public void pointsInsideAndOutsideAPolygon() {
        List<BeltaraGeofenceLatLng> square = polygon(0, 0, 0, 10, 10, 10, 10, 0);
        // The last argument chooses geodesic edges. A point in the middle of a square is inside,
        // 5,15 and -1,5 are outside, and an empty polygon contains nothing.
        assertTrue(BeltaraGeofencePolygonUtils.containsLocation(5, 5, square, true));
        assertFalse(BeltaraGeofencePolygonUtils.containsLocation(5, 15, square, true));
        assertFalse(BeltaraGeofencePolygonUtils.containsLocation(-1, 5, square, false));
        assertFalse(BeltaraGeofencePolygonUtils.containsLocation(5, 5, new ArrayList<>(), true));
        // Across the antimeridian.
        List<BeltaraGeofenceLatLng> pacific = polygon(-10, 170, 10, 170, 10, -170, -10, -170);
        // The edges run from 170 across 180 to -170, so longitude 180 is inside, and 0, on the far
        // side of the globe, is outside.
        assertTrue(BeltaraGeofencePolygonUtils.containsLocation(0, 180, pacific, false));
        assertFalse(BeltaraGeofencePolygonUtils.containsLocation(0, 0, pacific, false));
    }

    @Test
    public void geodesicEdgesBowTowardThePole() {
        // At longitude 0 the great circles between latitudes 50 and 60 at longitudes -60 and 60
        // pass at about 67.2 and 73.9 north.
        List<BeltaraGeofenceLatLng> band = polygon(50, -60, 60, -60, 60, 60, 50, 60);
        // With geodesic edges the top edge bulges north past 70, taking 70,0 in; without them it
        // stays at 60. The bottom edge bulges above 55 too, so 55,0 is inside only without
        // geodesic edges.
        assertTrue(BeltaraGeofencePolygonUtils.containsLocation(70, 0, band, true));
        assertFalse(BeltaraGeofencePolygonUtils.containsLocation(70, 0, band, false));
        assertTrue(BeltaraGeofencePolygonUtils.containsLocation(55, 0, band, false));
        assertFalse(BeltaraGeofencePolygonUtils.containsLocation(55, 0, band, true));
    }

    @Test
    public void errorCodesGiveTheirStrings() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // An ApiException is mapped by its status code, here 1001.
        assertEquals(context.getString(com.beltara.hoood.R.string.geofence_too_many_geofences),
                BeltaraGeofenceError.getErrorString(context, new ApiException(new Status(1001))));
        assertTrue(BeltaraGeofenceError.getErrorString(context, 1000).startsWith("Geofence service is not available"));
        assertTrue(BeltaraGeofenceError.getErrorString(context, 1002).contains("PendingIntents"));
        assertEquals(context.getString(com.beltara.hoood.R.string.unknown_geofence_error),
                BeltaraGeofenceError.getErrorString(context, 7));
        // Without a context, a code comes back as plain digits and an exception comes back as its
        // message.
        assertEquals("1001", BeltaraGeofenceError.getErrorString(null, 1001));
        assertEquals("gone", BeltaraGeofenceError.getErrorString(null, new IllegalStateException("gone")));
        assertEquals("Invalid transition type: 4",
                context.getString(com.beltara.hoood.R.string.geofence_transition_invalid_type, 4));
    }
}
