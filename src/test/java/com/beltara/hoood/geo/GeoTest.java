/*
 * Tests geofences and beacons as they reach the device. A push with a gl list adds or removes
 * geofences both in the device's GeofencingClient and in the geofence preferences. A transition
 * reported by the device becomes work for the transitions job service, which posts an activity to
 * /v1/activity. Circles post on enter and exit at once, while polygons also need a location fix
 * inside the polygon after entering. A push with a bl list saves beacons, and repeated tracking of
 * one posts it once.
 */
package com.beltara.hoood.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.SdkTestBase;
import com.beltara.hoood.beacon.BeltaraBeacon;
import com.beltara.hoood.beacon.BeltaraBeaconUtils;
import com.beltara.hoood.util.BeltaraUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

public class GeoTest extends SdkTestBase {

    /**
     * ed 3000000000 exceeds the int range, so the assertion on it checks that the expiry is kept
     * as a long.
     */
    private static final String CIRCLE = "{\"id\":\"home\",\"c\":[\"45.0, 4.0\"],\"r\":100,\"ed\":3000000000}";
    private static final String POLYGON = "{\"id\":\"park\",\"c\":[\"50.0,10.0\"],\"r\":30000,\"ed\":3600000,"
            + "\"p\":[\"50.10,10.00\",\"50.03,10.15\",\"49.92,10.09\",\"49.92,9.91\",\"50.03,9.85\"]}";
    /**
     * LAKE's centre lies about two degrees of latitude from POLYGON's, so a fix near one polygon
     * is far from the other.
     */
    private static final String LAKE = "{\"id\":\"lake\",\"c\":[\"48.0,11.0\"],\"r\":20000,\"ed\":3600000,"
            + "\"p\":[\"48.10,11.00\",\"47.90,11.10\",\"47.90,10.90\"]}";

    private GeofencingClient device() {
        return LocationServices.getGeofencingClient(app);
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The package manager then reports Play services as installed.
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private void withPlayServicesAndPermission() throws Exception {
        installPlayServices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // geofence() comes before initPush, so geofencing is on when the later pushes arrive.
        BeltaraHoood.push().geofence();
        initPush();
    }

    /** The device reports a transition; the system runs the job the SDK's receiver enqueued. */
    private void transition(int transition, String id) throws Exception {
        transition(Robolectric.buildService(BeltaraGeofenceTransitionsJobIntentService.class).create().get(), transition, id);
    }

    private void transition(BeltaraGeofenceTransitionsJobIntentService service, int transition, String id) throws Exception {
        // Broadcasts sent before the transition are counted, so the one the transition causes can
        // be picked by index.
        int sent = shadowOf(app).getBroadcastIntents().size();
        device().sendTransition(transition, id);
        idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver must have scheduled job 764 for the transitions service; the broadcast
        // intent is then used as the job's work.
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 764
                && job.getService().getClassName().equals(BeltaraGeofenceTransitionsJobIntentService.class.getName())));
        Intent work = shadowOf(app).getBroadcastIntents().get(sent);
        // Calling onHandleWork directly runs the work on this thread, and idle then lets
        // main-thread listeners it set up run.
        service.onHandleWork(work);
        idle();
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private List<String> posted(String code, int count) throws Exception {
        // Waits for count activity posts and keeps those whose "code id" string starts with code,
        // so "22" matches both 220 and 221.
        return backend.await("POST", "/v1/activity", count).stream().map(r -> {
            try {
                return r.json().optInt("code") + " " + r.json().optString("id");
            } catch (Exception e) {
                // A lambda passed to map cannot throw the checked exception from json, so it is
                // wrapped.
                throw new RuntimeException(e);
            }
        }).filter(s -> s.startsWith(code)).collect(Collectors.toList());
    }

    @Test
    public void geofencesAreAddedAndRemovedThroughTheDeviceAndThePreferences() throws Exception {
        withPlayServicesAndPermission();
        push(json("{\"gl\":[" + CIRCLE + "," + POLYGON + "]}"));
        // The device holds both geofences in list order, and the preferences keep both ids.
        assertEquals(List.of("home", "park"), List.copyOf(device().getGeofences().keySet()));
        assertEquals(java.util.Set.of("home", "park"), BeltaraGeofencePrefManager.getGeofencesIds());
        assertEquals(3000000000L, BeltaraGeofencePrefManager.getGeofence("home").getExpirationDuration());
        // The five listed vertices come back as six stored points.
        assertEquals(5 + 1, BeltaraGeofencePrefManager.getGeofence("park").getPolygonLatLng().size());
        // An entry with only an id removes that geofence from the device and from the preferences.
        push(json("{\"gl\":[{\"id\":\"home\"}]}"));
        assertEquals(List.of("park"), List.copyOf(device().getGeofences().keySet()));
        assertEquals(java.util.Set.of("park"), BeltaraGeofencePrefManager.getGeofencesIds());
    }

    @Test
    public void withoutGeofenceOrThePermissionNothingIsAdded() throws Exception {
        installPlayServices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        initPush();
        // Geofencing was never turned on with geofence(), so the geofence is not added.
        push(json("{\"gl\":[" + CIRCLE + "]}"));
        assertTrue(device().getGeofences().isEmpty());
        BeltaraHoood.geofence();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With geofencing on but the location permission revoked, the push still adds nothing
        // anywhere.
        push(json("{\"gl\":[" + CIRCLE + "]}"));
        assertTrue(device().getGeofences().isEmpty());
        assertTrue(BeltaraGeofencePrefManager.getGeofencesIds().isEmpty());
    }

    @Test
    public void theLocationPermissionIsAskedForThroughADialog() {
        android.app.Activity activity = Robolectric.buildActivity(com.beltara.example.ExampleActivity.class).setup().get();
        assertFalse(BeltaraUtils.checkLocationPermissions(app));
        BeltaraUtils.enableLocationPermission(activity);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining closes the dialog without any permission request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        BeltaraUtils.enableLocationPermission(activity);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting requests fine location with request code 0; granting it then makes the check
        // pass.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(BeltaraUtils.checkLocationPermissions(app));
    }

    @Test
    public void aCircleReportsEnterAndExit() throws Exception {
        withPlayServicesAndPermission();
        push(json("{\"gl\":[" + CIRCLE + "]}"));
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home");
        // Entering and exiting a circle post codes 220 and 221 with its id.
        assertEquals(List.of("220 home", "221 home"), posted("22", 2));
    }

    @Test
    public void aPolygonReportsEnterOnlyForALocationInsideItWhileInItsCircle() throws Exception {
        withPlayServicesAndPermission();
        push(json("{\"gl\":[" + POLYGON + "]}"));
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "park");
        // Entering a polygon's circle posts nothing by itself.
        assertTrue(posted("22", 0).isEmpty());
        // At latitude 50.08 the edge from 50.10,10.00 to 50.03,10.15 runs at longitude about
        // 10.04, so 10.12 is outside and posts nothing; 50.06,10.0 lies between the edges and
        // posts the enter.
        LocationServices.getFusedLocationProviderClient(app).sendLocation(at(50.08, 10.12));
        idle();
        LocationServices.getFusedLocationProviderClient(app).sendLocation(at(50.06, 10.0));
        idle();
        assertEquals(List.of("220 park"), posted("22", 1));
        // After the exit the same inside fix posts nothing more, so posted, waiting for two, still
        // finds one.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "park");
        LocationServices.getFusedLocationProviderClient(app).sendLocation(at(50.06, 10.0));
        idle();
        Thread.sleep(300);
        assertEquals(List.of("220 park"), posted("22", 2));
    }

    @Test
    public void oneServiceTracksEachPolygonUnderItsOwnId() throws Exception {
        withPlayServicesAndPermission();
        push(json("{\"gl\":[" + POLYGON + "," + LAKE + "]}"));
        // One service instance handles every transition here, so its state covers both polygons at
        // once.
        BeltaraGeofenceTransitionsJobIntentService service =
                Robolectric.buildService(BeltaraGeofenceTransitionsJobIntentService.class).create().get();
        transition(service, Geofence.GEOFENCE_TRANSITION_ENTER, "park");
        transition(service, Geofence.GEOFENCE_TRANSITION_ENTER, "lake");
        // 48.0,11.0 lies inside the lake triangle and far from park, so only lake posts.
        LocationServices.getFusedLocationProviderClient(app).sendLocation(at(48.0, 11.0));
        idle();
        assertEquals(List.of("220 lake"), posted("22", 1));
        transition(service, Geofence.GEOFENCE_TRANSITION_EXIT, "lake");
        // After lake is exited, a fix inside park posts park, and lake is not posted again.
        LocationServices.getFusedLocationProviderClient(app).sendLocation(at(50.06, 10.0));
        idle();
        assertEquals(List.of("220 lake", "220 park"), posted("22", 2));
    }

    @Test
    public void beaconsAreSavedAndTrackedOnceInFiveMinutes() throws Exception {
        initPush();
        // Two beacons arrive in a bl list, each with an id, an ed value and a distance.
        push(json("{\"bl\":[{\"id\":\"b1\",\"ed\":\"ns-1\",\"distance\":3},{\"id\":\"b2\",\"ed\":\"ns-2\",\"distance\":8}]}"));
        List<BeltaraBeacon> beacons = BeltaraBeaconUtils.getBeacons();
        assertEquals(2, beacons.size());
        assertEquals("b1 ns-1  3", beacons.stream().filter(b -> b.getUniqueId().equals("b1")).findFirst().get().toString());
        // Tracking ns-1 twice and an unknown value posts once: code 230 with the id of the beacon
        // whose ed is ns-1.
        BeltaraBeaconUtils.trackBeacon("ns-1");
        BeltaraBeaconUtils.trackBeacon("ns-1");
        BeltaraBeaconUtils.trackBeacon("unknown");
        assertEquals(List.of("230 b1"), posted("230", 1));
        // The pause gives any second post time to arrive; posted still finds only one.
        Thread.sleep(300);
        assertEquals(List.of("230 b1"), posted("230", 2));
    }
}
