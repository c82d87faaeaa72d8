/*
 * Checks how the SDK turns pushes into notifications and callbacks. It covers a full single push
 * with images, tracking, buttons and badge, and multi messages fetched from a URL and paged
 * through their views or media actions. It also covers one-item and split lists, silent pushes and
 * tag replacement, custom data and foreign messages, and messages held while push is off. Last
 * come layouts the app draws itself and which messages the SDK claims as its own.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

public class NotificationTest extends SdkTestBase {

    /**
     * Encodes a blank, fully transparent ARGB image of the given size as PNG bytes, for the
     * backend to serve.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void aPushIsShownTrackedAndHandedToTheApp() throws Exception {
        backend.put("/img/icon.png", "image/png", png(300, 300));
        backend.put("/img/banner.png", "image/png", png(1800, 900));
        BeltaraHoood.push(true);
        initPush();
        push(json("{\"title\":\"Sale\",\"t\":[\"https://t.analytics.example/t/imp\"],\"v\":\"https://t.analytics.example/t/view\","
                + "\"n\":{\"body\":\"Half price\",\"icon\":\"https://t.analytics.example/img/icon.png\","
                + "\"image\":\"https://t.analytics.example/img/banner.png\",\"tc\":\"#FF0000\",\"cl\":1,\"el\":3,\"tag\":\"sale\","
                + "\"actions\":[{\"title\":\"Open\",\"action\":\"open\",\"url\":\"https://example.org/a\"},{\"title\":\"Later\"}],"
                + "\"data\":{\"url\":\"https://example.org/sale\",\"t\":[\"https://t.analytics.example/t/click\"]}}}"));
        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel id is the app's package followed by the SDK's suffix.
        assertEquals("com.beltara.example.beltara.notification.channel.id", notification.getChannelId());
        assertEquals(R.layout.single_notify_collapsed_1, notification.contentView.getLayoutId());
        assertEquals(R.layout.single_notify_expanded_3, notification.bigContentView.getLayoutId());
        // Both buttons become actions, even "Later", which has no action or URL.
        assertEquals(2, notification.actions.length);
        assertEquals("Later", notification.actions[1].title.toString());
        // Each tracking URL, the view URL and both images are fetched exactly once.
        assertEquals(1, backend.await("GET", "/t/imp", 1).size());
        assertEquals(1, backend.await("GET", "/t/view", 1).size());
        assertEquals(1, backend.await("GET", "/img/icon.png", 1).size());
        assertEquals(1, backend.await("GET", "/img/banner.png", 1).size());
        assertTrue(events(1).contains("received Sale"));
        assertEquals(1, BeltaraHoood.countNotifications());
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        // The badge carries the new count of 1 and names the example's activity as the launcher
        // component.
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        assertEquals("com.beltara.example.ExampleActivity", badge.getStringExtra("badge_count_class_name"));
    }

    /**
     * Waits until at least count notifications are shown, then requires exactly count and returns
     * the last one in shown()'s order.
     */
    private Notification awaitShown(int count) throws Exception {
        waitFor(() -> shown().size() >= count);
        List<Notification> shown = shown();
        assertEquals(count, shown.size());
        return shown.get(count - 1);
    }

    private static String text(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aMultiMessageIsFetchedAndPagedThroughItsButtons() throws Exception {
        backend.put("/mm", "application/json", ("{\"p\":[{\"t\":\"One\",\"o\":{\"body\":\"1\"}},"
                + "{\"t\":\"Two\",\"o\":{\"body\":\"2\"}},{\"t\":\"Three\",\"o\":{\"body\":\"3\"}}]}").getBytes());
        initPush();
        push(json("{\"e\":\"https://t.analytics.example/mm?id=7\"}"));
        // The fetch keeps the push URL's query and adds ver=1.0.3 after it.
        assertEquals("id=7&ver=1.0.3", backend.await("GET", "/mm", 1).get(0).query);
        Notification notification = awaitShown(1);
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        // The fetched list shows as one notification and also fires the multi-message callback.
        assertTrue(events(1).contains("multi"));
        // Paging wraps round three items. Next goes from One to Two, previous goes back to One,
        // previous from One wraps to Three, and next from Three wraps to One.
        for (String[] step : new String[][]{{"next", "Two"}, {"previous", "One"}, {"previous", "Three"}, {"next", "One"}}) {
            // Inflates the current expanded view and clicks its button. idle() then lets the work
            // from the click run.
            android.view.View expanded = shown().get(0).bigContentView.apply(app, new android.widget.FrameLayout(app));
            expanded.findViewById(step[0].equals("next") ? R.id.next_message : R.id.previous_message).performClick();
            idle();
            // Paging updates the one notification in place and does not add a second.
            assertEquals(1, shown().size());
            assertEquals(step[1], shown().get(0).extras.getString(Notification.EXTRA_TITLE));
            // Both the title extra and the expanded view's title text change.
            assertEquals(step[1], text(shown().get(0).bigContentView.apply(app, new android.widget.FrameLayout(app)), R.id.message_title));
        }
    }

    @Test
    public void aMultiMessageOfOneItemOrWithSIsShownAsSingleMessages() throws Exception {
        backend.put("/one", "application/json", "{\"p\":[{\"t\":\"Only\",\"o\":{\"body\":\"1\"}}]}".getBytes());
        backend.put("/each", "application/json", ("{\"s\":1,\"p\":[{\"t\":\"A\",\"o\":{\"tag\":\"a\"}},"
                + "{\"t\":\"B\",\"o\":{\"tag\":\"b\"}}]}").getBytes());
        initPush();
        push(json("{\"e\":\"https://t.analytics.example/one?x=1\"}"));
        assertEquals("Only", awaitShown(1).extras.getString(Notification.EXTRA_TITLE));
        // A one-item list gets the plain single-message expanded layout 0.
        assertEquals(R.layout.single_notify_expanded_0, shown().get(0).bigContentView.getLayoutId());
        // With "s" set, each item is shown on its own. The distinct tags a and b keep them apart,
        // so three notifications exist and B is the last.
        push(json("{\"e\":\"https://t.analytics.example/each?x=1\"}"));
        assertTrue(events(3).containsAll(List.of("received Only", "received A", "received B")));
        assertEquals("B", awaitShown(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void silentPushesGoToTheSilentChannelAndATagReplacesItsNotification() throws Exception {
        BeltaraHoood.push(true);
        initPush();
        // This push goes to the silent channel. Second later replaces it by sharing the tag
        // "news", so Other and Second are shown and First is not.
        push(json("{\"title\":\"First\",\"n\":{\"tag\":\"news\",\"silent\":true}}"));
        push(json("{\"title\":\"Other\",\"n\":{\"tag\":\"other\"}}"));
        push(json("{\"title\":\"Second\",\"n\":{\"tag\":\"news\"}}"));
        List<Notification> shown = shown();
        assertEquals(2, shown.size());
        // The count is 2, although three pushes arrived.
        assertEquals(2, BeltaraHoood.countNotifications());
        assertTrue(shown.stream().noneMatch(n -> "First".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertEquals("com.beltara.example.beltara.notification.channel.id.silent",
                notifications().getNotificationChannel("com.beltara.example.beltara.notification.channel.id.silent").getId());
        // The silent channel has no sound.
        assertEquals(null, notifications().getNotificationChannel("com.beltara.example.beltara.notification.channel.id.silent").getSound());
    }

    @Test
    public void customDataAndForeignMessagesReachTheApp() throws Exception {
        initPush();
        // Custom data fires the custom callback with its value, and also the user callback with
        // the raw data.
        push(json("{\"c\":\"promo-42\"}"));
        android.os.Bundle foreign = new android.os.Bundle();
        foreign.putString("from", "another-sdk");
        // A bundle without the SDK's key reaches only the user callback. Neither push shows
        // anything.
        push(foreign);
        List<String> events = events(3);
        assertTrue(events.contains("custom promo-42"));
        assertTrue(events.contains("user {notification={\"c\":\"promo-42\"}}"));
        assertTrue(events.contains("user {from=another-sdk}"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void whilePushIsOffMessagesWaitAndCustomLayoutReplaysThemToTheApp() throws Exception {
        // Push is not on yet, so the message is neither shown nor reported and is held instead.
        push(json("{\"title\":\"Early\",\"n\":{}}"));
        assertTrue(shown().isEmpty());
        assertTrue(events(1).isEmpty());
        // Replayed while push is still off, it waits again.
        BeltaraHoood.notification().customLayout();
        idle();
        assertTrue(events(1).isEmpty());
        // Once push() is on, customLayout() replays the held message to the app as received, and
        // the SDK shows nothing itself.
        BeltaraHoood.push();
        BeltaraHoood.notification().customLayout();
        idle();
        assertTrue(events(1).contains("received Early"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void withCustomLayoutTheAppShowsItsOwnViews() throws Exception {
        initPush();
        BeltaraHoood.notification().customLayout();
        push(json("{\"title\":\"Mine\",\"n\":{}}"));
        assertTrue(shown().isEmpty());
        // Parses the same payload, so the app can supply its own collapsed and expanded views for
        // it.
        com.beltara.hoood.notifications.BeltaraNotificationObject object =
                BeltaraNotificationParser.createNotificationObject("n", json("{\"title\":\"Mine\",\"n\":{}}"));
        android.widget.RemoteViews collapsed = new android.widget.RemoteViews(app.getPackageName(), R.layout.single_notify_collapsed_2);
        android.widget.RemoteViews expanded = new android.widget.RemoteViews(app.getPackageName(), R.layout.single_notify_expanded_2);
        BeltaraHoood.notification().createCustomNotification(collapsed, expanded, object);
        // The SDK shows it with the app's views and the push's title.
        assertEquals(1, shown().size());
        assertEquals(R.layout.single_notify_collapsed_2, shown().get(0).contentView.getLayoutId());
        assertEquals("Mine", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aMediaStyleMultiMessagePagesThroughItsActions() throws Exception {
        backend.put("/mm", "application/json", ("{\"p\":[{\"t\":\"One\",\"o\":{\"st\":\"media\"}},"
                + "{\"t\":\"Two\",\"o\":{\"st\":\"media\"}}]}").getBytes());
        initPush();
        push(json("{\"e\":\"https://t.analytics.example/mm?id=8\"}"));
        Notification notification = awaitShown(1);
        // A media-style item gets two actions, the second labelled Next. Sending it shows Two in
        // the same notification.
        assertEquals(2, notification.actions.length);
        assertEquals("Next", notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals("Two", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void onlyMessagesWithAKnownKeyAreTheSdks() {
        android.os.Bundle data = new android.os.Bundle();
        data.putString("notification", "{\"gl\":[]}");
        // A notification extra whose JSON has the key gl counts as the SDK's.
        assertTrue(BeltaraHoood.notification().isBeltaraMessage(new RemoteMessage(data)));
        // Unknown keys, text that is not JSON and a message without the extra are all rejected
        // rather than throwing.
        data.putString("notification", "{\"x\":1}");
        assertFalse(BeltaraHoood.notification().isBeltaraMessage(new RemoteMessage(data)));
        data.putString("notification", "not json");
        assertFalse(BeltaraHoood.notification().isBeltaraMessage(new RemoteMessage(data)));
        assertFalse(BeltaraHoood.notification().isBeltaraMessage(new RemoteMessage(new android.os.Bundle())));
    }
}
