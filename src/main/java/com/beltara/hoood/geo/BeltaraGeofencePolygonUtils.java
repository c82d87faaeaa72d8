package com.beltara.hoood.geo;

import java.util.List;

/**
 * Point-in-polygon on the sphere: a ray from the point along its meridian to the north pole
 * crosses the polygon's edges an odd number of times when the point is inside.
 */
public class BeltaraGeofencePolygonUtils {

    /**
     * @param geodesic true takes each edge as the great-circle arc between its ends, false as a
     *                 straight line in latitude and longitude
     */
    public static boolean containsLocation(double lat, double lng, List<BeltaraGeofenceLatLng> polygon, boolean geodesic) {
        // A null or empty polygon contains no point.
        if (polygon == null || polygon.isEmpty()) {
            return false;
        }
        double lat3 = Math.toRadians(lat);
        // Starting from the last vertex closes the polygon, so the edge from last to first is
        // tested too.
        BeltaraGeofenceLatLng previous = polygon.get(polygon.size() - 1);
        boolean inside = false;
        for (BeltaraGeofenceLatLng point : polygon) {
            // Longitudes are taken relative to the point, so its meridian is at 0.
            if (crossesNorthOf(Math.toRadians(previous.latitude), Math.toRadians(previous.longitude - lng),
                    Math.toRadians(point.latitude), Math.toRadians(point.longitude - lng), lat3, geodesic)) {
                // Each crossing north of the point flips the result; an odd count leaves it true.
                inside = !inside;
            }
            previous = point;
        }
        return inside;
    }

    /**
     * Whether the edge from (lat1, d1) to (lat2, d2), longitudes taken from the point's meridian,
     * crosses that meridian north of latitude lat3.
     */
    private static boolean crossesNorthOf(double lat1, double d1, double lat2, double d2, double lat3, boolean geodesic) {
        // For example, 350° minus 10° is 340°, which becomes -20°, so the edge's direction round
        // the globe is kept.
        d1 = wrap(d1);
        d2 = wrap(d2);
        // The edge must go from one side of the meridian to the other the short way round.
        if ((d1 > 0) == (d2 > 0) || Math.abs(d2 - d1) >= Math.PI) {
            return false;
        }
        if (geodesic) {
            // The great circle through both ends meets the meridian at this latitude's tangent.
            // Comparing tangents is enough, since tan rises steadily over (-pi/2, pi/2).
            double tanLat = (Math.tan(lat1) * Math.sin(d2) - Math.tan(lat2) * Math.sin(d1)) / Math.sin(d2 - d1);
            return tanLat > Math.tan(lat3);
        }
        // Linear interpolation at longitude 0. For example, lat1 0 at d1 -1 and lat2 2 at d2 1
        // cross at latitude 1.
        return lat1 + (lat2 - lat1) * (-d1) / (d2 - d1) > lat3;
    }

    /** The angle brought into (-pi, pi]. */
    private static double wrap(double angle) {
        // Java's % keeps the dividend's sign, so the result lies in (-2pi, 2pi) and needs one
        // adjustment at most. For example, 3pi/2 becomes -pi/2.
        double wrapped = angle % (2 * Math.PI);
        if (wrapped > Math.PI) {
            wrapped -= 2 * Math.PI;
        } else if (wrapped <= -Math.PI) {
            wrapped += 2 * Math.PI;
        }
        return wrapped;
    }
}
