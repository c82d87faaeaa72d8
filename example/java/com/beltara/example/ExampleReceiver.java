/*
 * Turns each SDK callback the example app gets into a one-line text record, logs it and adds it to
 * a shared static list. The run and the tests read that list afterwards to see which callbacks
 * came and in what order. Each override only formats its arguments after a word naming the event.
 */
package com.beltara.example;

import android.content.Context;
import android.util.Log;

import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationReceiver;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app's receiver of the SDK's events, named in its manifest's meta-data; it keeps
 * what it was called with.
 */
public class ExampleReceiver extends BeltaraNotificationReceiver {

    /**
     * A thread-safe list, so records can be added while another thread iterates it. It is static
     * and never cleared here, so it outlives each receiver instance.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private static void record(String event) {
        Log.i("ExampleReceiver", event);
        EVENTS.add(event);
    }

    @Override
    public void beltaraNewToken(String token, Context context) {
        record("token " + token);
    }

    @Override
    public void beltaraNotificationUser(RemoteMessage remoteMessage, Context context) {
        // A null message records "user null" instead of throwing.
        record("user " + (remoteMessage == null ? null : remoteMessage.getData()));
    }

    @Override
    public void beltaraNotificationReceived(BeltaraNotificationObject notificationObject, Context context) {
        record("received " + notificationObject.getTitle());
    }

    @Override
    public void beltaraNotificationClick(BeltaraNotificationObject notificationObject, Context context) {
        // The same guard for a click without an object records "click null".
        record("click " + (notificationObject == null ? null : notificationObject.getTitle()));
    }

    @Override
    public void beltaraNotificationActionButtons(String actionButtons, Context context) {
        record("buttons " + actionButtons);
    }

    @Override
    public void beltaraNotificationDismissed(Context context) {
        record("dismissed");
    }

    @Override
    public void beltaraNotificationMultiMessageReceived() {
        record("multi");
    }

    @Override
    public void beltaraNotificationCustomAction(String action, Context context) {
        record("custom " + action);
    }
}
