/*
 * Drives the example app end to end inside Robolectric. It starts the local backend and registers
 * the app's key, then boots the SDK's provider and the example screen. It delivers one push to the
 * SDK's messaging service. Last it prints what the backend received, which notifications the
 * notification manager holds and which callbacks ExampleReceiver recorded.
 */
package com.beltara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beltara.backend.BeltaraBackend;
import com.beltara.hoood.BeltaraInitProvider;
import com.beltara.hoood.notifications.BeltaraFcmReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app with Robolectric as its host, against the backend stand-in:
 * mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The key is registered before the screen starts, because the screen's init call sends
        // this key.
        BeltaraBackend backend = BeltaraBackend.start();
        backend.addApiKey("example-api-key");
        try {
            // The host starts the app: the SDK's provider, then the app's screen.
            Robolectric.setupContentProvider(BeltaraInitProvider.class);
            Robolectric.buildActivity(ExampleActivity.class).setup();
            // Runs the work the SDK posted to the main looper. The push below is idled the same
            // way.
            shadowOf(Looper.getMainLooper()).idle();
            // Blocks until one POST to /v1/users has arrived, so the push is not delivered before
            // that.
            backend.await("POST", "/v1/users", 1);

            // A push arrives.
            Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("notification",
                    "{\"title\":\"Hello from the example\",\"n\":{\"body\":\"A push through the SDK\"}}");
            // Creates the service and hands it the intent as a start command, as the platform
            // would for an incoming message.
            Robolectric.buildService(BeltaraFcmReceiver.class, push).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("The backend received:");
            for (BeltaraBackend.Request request : backend.requests()) {
                System.out.println("  " + request);
            }
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            System.out.println("Notifications shown:");
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("  " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " on channel " + notification.getChannelId());
            }
            System.out.println("The app was called back with:");
            for (String event : ExampleReceiver.EVENTS) {
                System.out.println("  " + event);
            }
        } finally {
            // Stopped in finally, so the backend shuts down even when a step throws.
            backend.stop();
        }
    }
}
