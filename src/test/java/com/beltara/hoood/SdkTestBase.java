package com.beltara.hoood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.beltara.backend.BeltaraBackend;
import com.beltara.example.ExampleReceiver;
import com.beltara.hoood.geo.BeltaraGeofenceUtils;
import com.beltara.hoood.notifications.BeltaraFcmReceiver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each test starts as the app does: a fresh process state, the backend stand-in running and the
 * SDK's provider created by the host. What the Robolectric sandbox keeps between tests, the static
 * state of the SDK, the stand-ins and JobIntentService, is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String KEY = "test-api-key";

    protected BeltaraBackend backend;
    protected Application app;
    /**
     * This is captured when the test object is built, so stopBackend can undo a handler that a
     * test installs.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startApp() throws Exception {
        // Static fields of these classes survive between tests in one sandbox. Collections and
        // maps are emptied in place, so final ones are reset too. Other non-final fields go back
        // to false, 0 or null.
        for (Class<?> type : new Class<?>[]{BeltaraHoood.class, BeltaraHoood.Notification.class,
                BeltaraNotificationParser.class, BeltaraGeofenceUtils.class, GeofencingClient.class,
                FusedLocationProviderClient.class, FirebaseInstanceId.class, FirebaseApp.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    // Only boolean and int get a primitive default here. A field of another
                    // primitive type would reject null.
                    field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
        // The loop above has just cleared this to false, but a fresh start expects it to be true.
        BeltaraHoood.mSendUser = true;
        // JobIntentService keeps its enqueuers per service class in this static map across tests.
        // Clearing it makes each test enqueue through a new one.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        ExampleReceiver.EVENTS.clear();
        // The backend runs and knows KEY before the provider starts the SDK.
        backend = BeltaraBackend.start();
        backend.addApiKey(KEY);
        app = RuntimeEnvironment.getApplication();
        // Creating the provider is what gives BeltaraHoood its context, as StartTest checks.
        Robolectric.setupContentProvider(BeltaraInitProvider.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Runs what waits on the main thread: task listeners, broadcasts. */
    protected static void idle() {
        // This runs only what is already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** push().init(KEY), its token fetched and its registration answered. */
    protected void initPush() throws Exception {
        BeltaraHoood.push().init(KEY);
        idle();
        // The POST can arrive before its answer is handled, so the initialized flag is awaited
        // separately.
        backend.await("POST", "/v1/users", 1);
        waitFor(BeltaraPrefManager::isPushInitialized);
    }

    /** A push reaches the app: the host starts the SDK's messaging service with it. */
    protected static void push(JSONObject notification) {
        Bundle data = new Bundle();
        // The payload travels as a JSON string under the "notification" key.
        data.putString("notification", notification.toString());
        push(data);
    }

    protected static void push(Bundle data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(data);
        Robolectric.buildService(BeltaraFcmReceiver.class, intent).create().startCommand(0, 1);
        idle();
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    protected NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected List<Notification> shown() {
        return shadowOf(notifications()).getAllNotifications();
    }

    /** Waits until done holds (5 s at most), running what waits on the main thread meanwhile. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the 5 s limit. When time runs out it returns quietly, so
        // callers must assert the outcome themselves.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The app's receiver's events, once there are count of them (5 s at most). */
    protected static List<String> events(int count) throws InterruptedException {
        waitFor(() -> ExampleReceiver.EVENTS.size() >= count);
        // This is a copy, so later events do not change what the caller checks.
        return new ArrayList<>(ExampleReceiver.EVENTS);
    }
}
