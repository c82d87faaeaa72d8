/*
 * Checks what tapping, swiping and pressing buttons on a shown notification do, by firing the
 * notification's own PendingIntents. It looks at tracking requests to the backend, the browser
 * intent that gets started, the callbacks ExampleReceiver records and the notification count.
 * Every test shows the same three-button push, with or without custom action buttons.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

import java.util.List;

/**
 * A tap, a swipe or a button reaches the SDK through the PendingIntent its notification carries.
 */
public class ActionsTest extends SdkTestBase {

    /**
     * Shows one push with three buttons, two of them with URLs, and returns it. By then it counts
     * as one notification and one callback has been recorded.
     */
    private Notification show() throws Exception {
        BeltaraHoood.push(true);
        initPush();
        push(json("{\"title\":\"Sale\",\"n\":{\"actions\":[{\"title\":\"Open\",\"action\":\"open\",\"url\":\"https://example.org/a\"},"
                + "{\"title\":\"No\",\"action\":\"no\"},{\"title\":\"More\",\"action\":\"more\",\"url\":\"https://example.org/more\"}],"
                + "\"data\":{\"url\":\"https://example.org/sale\",\"t\":[\"https://t.analytics.example/t/click\"]}}}"));
        assertEquals(1, BeltaraHoood.countNotifications());
        events(1);
        return shown().get(0);
    }

    private String browsed() {
        // Takes the next started activity off Robolectric's queue. Each call therefore sees a new
        // one, and null means nothing was started since the last call.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }

    @Test
    public void aTapTracksOpensTheUrlAndTellsTheApp() throws Exception {
        show().contentIntent.send();
        idle();
        assertEquals(1, backend.await("GET", "/t/click", 1).size());
        assertEquals(Intent.ACTION_VIEW + " https://example.org/sale", browsed());
        assertTrue(events(2).contains("click Sale"));
        assertEquals(0, BeltaraHoood.countNotifications());
    }

    @Test
    public void withCustomActionButtonsATapOpensNothing() throws Exception {
        BeltaraHoood.notification().customActionButtons();
        show().contentIntent.send();
        idle();
        assertTrue(events(2).contains("click Sale"));
        assertNull(browsed());
    }

    @Test
    public void aSwipeIsDismissed() throws Exception {
        show().deleteIntent.send();
        assertTrue(events(2).contains("dismissed"));
        assertEquals(0, BeltaraHoood.countNotifications());
    }

    @Test
    public void theButtonsYesNoAndCustom() throws Exception {
        Notification notification = show();
        // The first button has a URL. The assertions show it removes the notification, hits the
        // click tracking URL, opens the button's URL and reports a click.
        notification.actions[0].actionIntent.send();
        idle();
        assertTrue(shown().isEmpty());
        assertEquals(1, backend.await("GET", "/t/click", 1).size());
        assertEquals(Intent.ACTION_VIEW + " https://example.org/a", browsed());
        assertTrue(events(2).contains("click Sale"));
        // The second button has no URL, so nothing is browsed.
        notification.actions[1].actionIntent.send();
        idle();
        assertNull(browsed());
        notification.actions[2].actionIntent.send();
        idle();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/more", browsed());
        // Buttons two and three each report dismissed, not a click.
        assertEquals(List.of("received Sale", "click Sale", "dismissed", "dismissed"), events(4));
    }

    @Test
    public void withCustomActionButtonsTheButtonsGoToTheApp() throws Exception {
        BeltaraHoood.notification().customActionButtons();
        Notification notification = show();
        notification.actions[0].actionIntent.send();
        notification.actions[1].actionIntent.send();
        idle();
        // With custom action buttons, each press reaches the app as its action string and no URL
        // is opened.
        assertEquals(List.of("received Sale", "buttons open", "buttons no"), events(3));
        assertNull(browsed());
    }
}
