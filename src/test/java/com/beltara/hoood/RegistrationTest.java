/*
 * Drives push registration: init, or a new token from the messaging service, makes the SDK POST or
 * PUT to /v1/users. The result shows in three places: the callback set with setPushResponse, the
 * stored preferences and getFcmToken. The callback puts each answer as a string into a queue, and
 * the tests poll that queue with a timeout because answers arrive on other threads.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.beltara.backend.BeltaraBackend;
import com.beltara.hoood.notifications.BeltaraFcmReceiver;
import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RegistrationTest extends SdkTestBase {

    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(10);
    private final BeltaraResponseCallback callback = new BeltaraResponseCallback() {
        @Override
        public void onResponse(int code, String message) {
            answers.add("response " + code);
        }

        @Override
        public void onFailure(Exception e) {
            answers.add("failure " + e.getMessage());
        }
    };

    @Test
    public void theTokenIsRegisteredAndTheAppIsAnswered() throws Exception {
        BeltaraHoood.setPushResponse(callback);
        initPush();
        // The first POST to /v1/users is the registration; its body carries the stored token, the
        // key as utm and the app's package name.
        JSONObject user = backend.await("POST", "/v1/users", 1).get(0).json();
        assertEquals(BeltaraPrefManager.getToken(), user.getString("token"));
        assertTrue(user.getString("token").startsWith("fcm-"));
        assertEquals(KEY, user.getString("utm"));
        assertEquals("com.beltara.example", user.getString("app"));
        // The answer arrives asynchronously, so poll waits up to 5 seconds; 201 is the status the
        // backend gave the POST.
        assertEquals("response 201", answers.poll(5, TimeUnit.SECONDS));
        assertTrue(BeltaraPrefManager.isPushInitialized());
        assertEquals(user.getString("token"), BeltaraHoood.getFcmToken());
    }

    @Test
    public void aRefusedRegistrationReachesOnFailure() throws Exception {
        BeltaraHoood.setPushResponse(callback);
        // initPush would not fit here, because it waits for isPushInitialized, and a key the
        // backend does not know leaves that false.
        BeltaraHoood.push().init("unknown-key");
        idle();
        assertEquals("failure Forbidden", answers.poll(5, TimeUnit.SECONDS));
        assertFalse(BeltaraPrefManager.isPushInitialized());
    }

    @Test
    public void anUnreachableBackendReachesOnFailureAndAllowsAnotherTry() throws Exception {
        backend.stop();
        BeltaraHoood.setPushResponse(callback);
        BeltaraHoood.push().init(KEY);
        idle();
        // With the backend stopped, the failure message depends on the connection error, so only
        // its prefix is checked.
        assertTrue(answers.poll(5, TimeUnit.SECONDS).startsWith("failure "));
        // mSendUser, set true before each test, stays true after the failure, so a later init
        // sends the user again.
        assertTrue(BeltaraHoood.mSendUser);
    }

    @Test
    public void aNewAppVersionIsSentAsAPut() throws Exception {
        // Preferences as an earlier run would leave them: already registered, a known token, and
        // an app version older than the app's 1.0.
        BeltaraPrefManager.setPushInitialized(true);
        BeltaraPrefManager.setToken("known-token");
        BeltaraPrefManager.setAppVersion("0.9");
        BeltaraHoood.push().init(KEY);
        JSONObject update = backend.await("PUT", "/v1/users", 1).get(0).json();
        assertEquals("known-token", update.getString("token"));
        assertEquals("1.0", update.getString("app_version"));
        assertTrue(backend.await("POST", "/v1/users", 1).isEmpty());
    }

    @Test
    public void aRefreshedTokenIsRegisteredAgainAndTheAppIsTold() throws Exception {
        initPush();
        // Delivers a new token the way the host would, by starting the SDK's messaging service
        // with ACTION_NEW_TOKEN.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2");
        Robolectric.buildService(BeltaraFcmReceiver.class, intent).create().startCommand(0, 1);
        idle();
        // The second POST, after the one from initPush, carries the new token; the token is also
        // stored and reported to the app's receiver as an event.
        List<BeltaraBackend.Request> users = backend.await("POST", "/v1/users", 2);
        assertEquals("token-2", users.get(1).json().getString("token"));
        assertEquals("token-2", BeltaraPrefManager.getToken());
        assertTrue(events(1).contains("token token-2"));
    }

    @Test
    public void getFcmTokenFollowsPushAndTheStoredToken() {
        // Before push() is called, getFcmToken returns a fixed message; after it, it returns the
        // stored token, which is empty until one is set.
        assertEquals("Push is disabled!", BeltaraHoood.getFcmToken());
        BeltaraHoood.push();
        assertEquals("", BeltaraHoood.getFcmToken());
        BeltaraPrefManager.setToken("stored");
        assertEquals("stored", BeltaraHoood.getFcmToken());
    }

    @Test
    public void getTrackerAnswersWithTheStatusAndDropsInvalidUrls() throws Exception {
        // Only /t/open is served, so a tracker GET to any other path on that host gets 404.
        backend.put("/t/open", "text/plain", "ok".getBytes());
        BeltaraRequest.getTracker("https://t.analytics.example/t/open", callback);
        assertEquals("response 200", answers.poll(5, TimeUnit.SECONDS));
        BeltaraRequest.getTracker("https://t.analytics.example/t/none", callback);
        assertEquals("response 404", answers.poll(5, TimeUnit.SECONDS));
        BeltaraRequest.getTracker("not a url", callback);
        // A string that is not a URL reaches neither callback method, so poll times out and
        // returns null.
        assertEquals(null, answers.poll(500, TimeUnit.MILLISECONDS));
    }
}
