/*
 * Tests tracked extra data. track and removeTrack edit a set of key-value pairs, and sendTrack
 * sends them as the e object of a PUT to /v1/users. A failed send keeps the pairs in preferences
 * until the next answered activity post. trackLocation sends lat and lng, and a repeat within five
 * minutes of the stored send time is dropped.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.beltara.backend.BeltaraBackend;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

public class TrackingTest extends SdkTestBase {

    @Test
    public void trackedValuesAreSentAsExtraData() throws Exception {
        initPush();
        BeltaraHoood.track("plan", "gold");
        BeltaraHoood.track("visits", 3);
        HashMap<String, Object> map = new HashMap<>();
        map.put("city", "Zürich");
        BeltaraHoood.track(map);
        BeltaraHoood.track(json("{\"age\":41,\"tmp\":\"x\"}"));
        // The number 41 tracked from JSON reads back as the text 41, and a key never tracked reads
        // back as an empty string.
        assertEquals("41", BeltaraHoood.getTrack("age"));
        assertEquals("", BeltaraHoood.getTrack("none"));
        BeltaraHoood.removeTrack("tmp");
        assertFalse(BeltaraHoood.getTrack().contains("tmp"));
        BeltaraHoood.sendTrack();
        JSONObject put = backend.await("PUT", "/v1/users", 1).get(0).json();
        assertEquals(BeltaraPrefManager.getToken(), put.getString("token"));
        JSONObject extra = put.getJSONObject("e");
        // Four keys remain: plan, visits, city and age, since tmp was removed before the send.
        assertEquals(4, extra.length());
        assertEquals("gold", extra.getString("plan"));
        assertEquals(3, extra.getInt("visits"));
        assertEquals("Zürich", extra.getString("city"));
        assertEquals("41", extra.getString("age"));
        BeltaraHoood.removeTrack();
        assertEquals("{}", BeltaraHoood.getTrack());
    }

    @Test
    public void withPushOffNothingIsTrackedOrSent() throws Exception {
        // push() is never called here, so track is ignored and getTrack returns an empty string.
        BeltaraHoood.track("plan", "gold");
        BeltaraHoood.sendTrack();
        assertEquals("", BeltaraHoood.getTrack("plan"));
        assertTrue(backend.await("PUT", "/v1/users", 1).isEmpty());
    }

    @Test
    public void aFailedSendIsKeptAndResentAfterTheNextAnsweredActivity() throws Exception {
        initPush();
        BeltaraHoood.track("plan", "gold");
        backend.stop();
        BeltaraHoood.sendTrack();
        // The send fails on the stopped backend, and the pairs then land in preferences as JSON
        // text.
        waitFor(() -> !BeltaraPrefManager.getTrackerMap().isEmpty());
        assertEquals("{\"plan\":\"gold\"}", BeltaraPrefManager.getTrackerMap());
        backend = BeltaraBackend.start();
        backend.addApiKey(KEY);
        // An activity post that gets an answer triggers the resend of the kept pairs, after which
        // the stored text is cleared.
        BeltaraRequest.postActivity(205);
        JSONObject put = backend.await("PUT", "/v1/users", 1).get(0).json();
        assertEquals("gold", put.getJSONObject("e").getString("plan"));
        waitFor(() -> BeltaraPrefManager.getTrackerMap().isEmpty());
        assertEquals("", BeltaraPrefManager.getTrackerMap());
    }

    @Test
    public void aLocationIsSentAtMostOnceInFiveMinutes() throws Exception {
        initPush();
        Location location = new Location("gps");
        location.setLatitude(45.76);
        location.setLongitude(4.83);
        BeltaraHoood.trackLocation(location);
        List<BeltaraBackend.Request> puts = backend.await("PUT", "/v1/users", 1);
        assertEquals(45.76, puts.get(0).json().getJSONObject("e").getDouble("lat"), 0);
        assertEquals(4.83, puts.get(0).json().getJSONObject("e").getDouble("lng"), 0);
        // Waits until the send time is stored, so the next call is measured against it.
        waitFor(() -> BeltaraPrefManager.getLocationTime() != 0);
        BeltaraHoood.trackLocation(location);
        // Gives a second PUT time to arrive before checking that only one came.
        Thread.sleep(300);
        assertEquals(1, backend.await("PUT", "/v1/users", 1).size());
        // Five minutes later it is sent again.
        BeltaraPrefManager.setLocationTime(System.currentTimeMillis() - 300001);
        // Moving the stored time back 300001 ms, one past the 300000 ms of five minutes, lets this
        // call send again.
        BeltaraHoood.trackLocation(location);
        assertEquals(2, backend.await("PUT", "/v1/users", 2).size());
    }
}
