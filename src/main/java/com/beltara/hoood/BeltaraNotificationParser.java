/*
 * Turns the data payload of a Firebase push message into rendered notifications, geofence updates
 * or saved beacons. parseRemoteMessage reads the "notification" entry as JSON and acts on the
 * first of the keys n, e, gl and bl that it finds. A payload without that entry, without any of
 * these keys, or that throws while parsing is forwarded to the app as a custom message.
 * Notification objects are built by createNotificationObject, which fires view and impression
 * trackers and copies fields from the JSON. Two static fields are shared by all instances: custom
 * data taken from "c", held until the next object built takes it, and the last notification id
 * issued.
 */
package com.beltara.hoood;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.beacon.BeltaraBeaconUtils;
import com.beltara.hoood.geo.BeltaraGeofenceUtils;
import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationRenderer;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeltaraNotificationParser {

    public static final String TAG = BeltaraNotificationParser.class.getSimpleName();

    /**
     * Filled from the payload's "c" key and reset to "" by the next notification object built, so
     * the value is attached to at most one object. If no object is built for that payload, as on
     * the "e", "gl" and "bl" paths, the value waits for a later payload's object.
     */
    private static String mCustomData = "";
    /**
     * Last id handed out, kept so that every new id is at least one above it even when uptime has
     * not moved on.
     */
    private static int mLastNotificationId;
    private Context mContext;

    public BeltaraNotificationParser(Context context) {
        mContext = context;
    }

    /**
     * Method for parsing notifications, geofences or beacons
     *
     * @param remoteMessage The RemoteMessage object received from Firebase Messaging
     */
    public void parseRemoteMessage(RemoteMessage remoteMessage) {

        try {
            // getData() is a map of string values, so the "notification" entry arrives as JSON
            // text and is parsed a second time below.
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            // A payload without this entry is not handled here and goes to the app unchanged.
            if (!jsonObject.has("notification")) {
                BeltaraUtils.sendCustomMessageReceived(mContext, remoteMessage);
                return;
            }
            JSONObject json = new JSONObject(jsonObject.getString("notification"));
            BeltaraLogUtils.d(TAG, "parseRemoteMessage() JSON: " + json);

            // Handled before and apart from the type keys, so the custom action is broadcast even
            // when a later branch returns early or throws.
            if (json.has("c")) {
                mCustomData = json.getString("c");
                BeltaraUtils.sendBeltaraCustomAction(BeltaraHoood.getContext(), mCustomData);
            }
            // Only the first key present in the order n, e, gl, bl is handled. For example, a
            // payload with both "n" and "gl" renders a notification and ignores the geofences.
            if (json.has("n")) {
                parse("n", json);
                return;
            }
            if (json.has("e")) {
                parse("e", json);
                return;
            }
            if (json.has("gl")) {
                // Geofences are dropped without a log when the builder disables them or Play
                // services are missing; only a missing location permission is logged.
                if (BeltaraHoood.getBuilder().isGeofenceDisabled()) {
                    return;
                }
                if (!BeltaraUtils.isGooglePlayServicesAvailable(mContext)) {
                    return;
                }
                // Location services are available
                // Check if application has the required Android permissions to be able to use location
                if (BeltaraUtils.checkLocationPermissions(mContext)) {
                    parseGeofence(json.getJSONArray("gl"));
                } else {
                    BeltaraLogUtils.w(TAG, "initGeofence: Please, enable location permission!");
                }
                return;
            }

            if (json.has("bl")) {
                parseBeacon(json.getJSONArray("bl"));
                return;
            }

            // None of the known keys is present, so the payload is treated as the app's own
            // message.
            BeltaraUtils.sendCustomMessageReceived(mContext, remoteMessage);
        } catch (Exception e) {
            // Any failure, JSON or rendering alike, is reported with its message and the payload
            // still reaches the app.
            BeltaraRequest.postCrash(e.getMessage());
            BeltaraUtils.sendCustomMessageReceived(mContext, remoteMessage);
        }
    }

    /**
     * Method for parsing geofences
     *
     * @param geofencesArray The JSONArray of geofences
     */
    private void parseGeofence(JSONArray geofencesArray) {

        BeltaraLogUtils.d(TAG, "parseGeofence() called with: geofencesArray = [" + geofencesArray + "]");

        // Runs once per geofence array, before any entry is read, even when the array is empty.
        BeltaraGeofenceUtils.init(mContext);

        try {
            for (int i = 0; i < geofencesArray.length(); i++) {

                JSONObject geofenceObject = geofencesArray.getJSONObject(i);

                // Each entry needs an "id". A missing one throws and ends the loop, and entries
                // already handled stay applied.
                String id = geofenceObject.getString("id");

                // A center key "c" means add or update; without it the entry only deletes the
                // geofence with this id.
                if (geofenceObject.has("c")) {
                    //then create or update geofence object
                    float radius = geofenceObject.getInt("r");
                    // The radius above comes from "r" through getInt, so a fractional value such
                    // as 150.7 becomes 150 before it is widened to float; "ed" is the expiry,
                    // passed on unchanged.
                    long expire = geofenceObject.getLong("ed");
                    JSONArray center = geofenceObject.getJSONArray("c");

                    // The first center element is a "lat,lng" string, and whitespace around the
                    // comma is dropped: "45.81 , 15.97" gives ["45.81", "15.97"]. A string without
                    // a comma yields one element, and the read of index 1 throws, which stops the
                    // remaining entries.
                    String[] coordinatesArray = center.getString(0).split("\\s*,\\s*");

                    String latitude = coordinatesArray[0];
                    String longitude = coordinatesArray[1];

                    // Polygon points are kept as the raw strings from "p" and handed to the
                    // overload that takes them.
                    if (geofenceObject.has("p")) {
                        JSONArray polygon = geofenceObject.getJSONArray("p");

                        ArrayList<String> polygonPoints = new ArrayList<>(polygon.length());

                        for (int j = 0; j < polygon.length(); j++) {
                            polygonPoints.add(polygon.getString(j));
                        }

                        // Double.valueOf throws NumberFormatException on a non-numeric coordinate;
                        // the general catch below takes it.
                        BeltaraGeofenceUtils.addGeofenceToList(id,
                                Double.valueOf(latitude),
                                Double.valueOf(longitude),
                                radius, expire, polygonPoints);
                    } else {
                        BeltaraGeofenceUtils.addGeofenceToList(id,
                                Double.valueOf(latitude),
                                Double.valueOf(longitude),
                                radius, expire);
                    }

                } else {
                    //then delete geofence
                    ArrayList<String> idsToRemove = new ArrayList<>();
                    // Deletion goes through the list-based remove call with a single id.
                    idsToRemove.add(id);
                    BeltaraGeofenceUtils.removeGeofences(idsToRemove);
                }
            }
        } catch (JSONException e) {
            // Errors are only printed here and not rethrown, so parseRemoteMessage does not report
            // them or forward the payload.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method for parsing beacons
     *
     * @param beaconArray The JSONArray of beacons
     */
    private void parseBeacon(JSONArray beaconArray) {

        BeltaraLogUtils.d(TAG, "parseBeacon() called with: beaconArray = [" + beaconArray + "]");

        try {
            // Each entry needs "id", "ed" and "distance". The first malformed one ends the loop,
            // and beacons saved before it remain.
            for (int i = 0; i < beaconArray.length(); i++) {
                JSONObject beaconObject = beaconArray.getJSONObject(i);

                String id = beaconObject.getString("id");
                // The namespace id is read from the "ed" key.
                String namespaceId = beaconObject.getString("ed");
                // getLong truncates a fractional distance toward zero.
                long distance = beaconObject.getLong("distance");


                BeltaraBeaconUtils.saveBeacon(id, namespaceId, distance);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method for parsing multi messages.
     * Single message, simple message, multi-message/carousel
     */
    void parseMultiMessage(JSONObject jsonObject) throws Exception {
        BeltaraLogUtils.d(TAG, "parseMultiMessage() called with: jsonObject = [" + jsonObject + "]");

        // Check for P key, for multi messages
        if (!jsonObject.has("p")) {
            // Without "p" nothing is rendered and no badge or broadcast follows.
            BeltaraLogUtils.e("JSON doesn't have ['p'] object!");
            return;
        }

        JSONArray jsonArray = jsonObject.getJSONArray("p");
        // The branch depends on the size of "p". An empty array renders nothing. One item gives a
        // single notification. Several items with an "s" key are each rendered on their own.
        // Several items without "s" give one combined notification built from the first item.
        if (jsonArray.length() == 0) {
            BeltaraLogUtils.e(TAG, "parseMultiMessage: Empty notification objects array! Not rendering notifications.");
        } else if (jsonArray.length() == 1) { // If multi-message array is sized 1 then render as single-message
            // Type "p" reads trackers from "i", title from "t" and the body from "o". Unlike type
            // "n", it sends no received broadcast, so the broadcast is sent here.
            BeltaraNotificationObject notificationObject = createNotificationObject("p", jsonArray.getJSONObject(0));
            // Rendered with flag false, while the per-item loop below passes true.
            new BeltaraNotificationRenderer(mContext).renderSingleNotification(notificationObject, false);
            BeltaraUtils.sendBeltaraMessageReceived(BeltaraHoood.getContext(), notificationObject);
            // The badge shows the stored count plus one; the stored count itself is not changed
            // here.
            BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
        } else if (jsonObject.has("s")){ // If multi-message array has more than one message render
            for (int i = 0; i < jsonArray.length(); i++) {
                BeltaraNotificationObject notificationObject = createNotificationObject("p", jsonArray.getJSONObject(i));
                new BeltaraNotificationRenderer(mContext).renderSingleNotification(notificationObject, true);
                BeltaraUtils.sendBeltaraMessageReceived(BeltaraHoood.getContext(), notificationObject);
            }
            // One increment for the whole batch, however many items were rendered.
            BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
        } else {
            // Get first object from array of multi-messages and send it with the notification
            BeltaraNotificationObject notificationObject = createNotificationObject("p", jsonArray.getJSONObject(0));
            new BeltaraNotificationRenderer(mContext).createMultiMessageNotification(jsonObject, notificationObject, jsonArray.length());
            // This broadcast carries no notification object, unlike the single-item paths.
            BeltaraUtils.sendBeltaraMultiMessageReceived(mContext);
            BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
        }
    }

    /**
     * Method for parsing notifications
     *
     * @param type       The notification type key
     * @param jsonObject The JSONObject that represents the notification object
     */
    private void parse(String type, JSONObject jsonObject) {

        BeltaraLogUtils.d("parse() called with: type = [" + type + "], jsonObject = [" + jsonObject + "]");

        // For "e" this only starts a fetch of the notification and returns null. For "n" the
        // received broadcast has already been sent inside the call.
        BeltaraNotificationObject beltaraNotificationObject =
                createNotificationObject(type, jsonObject);

        if (beltaraNotificationObject != null) {
            BeltaraLogUtils.i(TAG, "BeltaraNotificationObject is not NULL.");
            // Only type "n" is rendered here; the shown dispatcher calls this method with "n" or
            // "e" only.
            if (type.equals("n")) {
                BeltaraNotificationRenderer beltaraNotificationRenderer =
                        new BeltaraNotificationRenderer(mContext);
                beltaraNotificationRenderer.renderSingleNotification(beltaraNotificationObject, false);
                BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
            }
        }
    }

    /**
     * Picks the JSON key layout by type. "n" reads trackers from "t", title from "title" and body
     * from "n". "p" reads "i", "t" and "o". "e" requests the notification named by its "e" value
     * and returns null. Any other type returns null. Any exception, including one from the builder
     * below, is printed and reported, and null is returned.
     */
    public static BeltaraNotificationObject createNotificationObject(String type, JSONObject jsonObject) {
        BeltaraLogUtils.d(TAG, "createNotificationObject() json type: [" + type + "], Json object: " + jsonObject + "]");

        try {
            // Runs before the type switch, so a "v" tracker fires even for "e" and unknown types.
            viewTracker(jsonObject);
            switch (type) {
                case "n": {
                    BeltaraNotificationObject beltaraNotificationObject = createNotificationObject(jsonObject, "t", "title", "n");
                    BeltaraUtils.sendBeltaraMessageReceived(BeltaraHoood.getContext(), beltaraNotificationObject);
                    return beltaraNotificationObject;
                }
                case "e": {
                    if (jsonObject.has("e")) {
                        // On the parse path the object was chosen because it has "e", so this
                        // check only matters for other callers.
                        BeltaraRequest.getNotification(jsonObject.getString("e"));
                    }
                    return null;
                }
                case "p":
                    return createNotificationObject(jsonObject, "i", "t", "o");
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
        }
        return null;
    }

    private static void viewTracker(JSONObject jsonObject) throws Exception {
        if (jsonObject.has("v")) {
            String viewTracker = jsonObject.getString("v");
            BeltaraLogUtils.i(TAG, "View tracker: " + viewTracker);
            // The view tracker is requested only when URLUtil accepts it as a URL; anything else
            // is just logged.
            if (viewTracker != null && URLUtil.isValidUrl(viewTracker)) {
                BeltaraRequest.getTracker(viewTracker);
            }
        }
    }

    /**
     * Builds a notification object. Every getX call below throws when the value has the wrong
     * type, and the exception passes to the public method, which then returns null for the whole
     * object.
     */
    private static BeltaraNotificationObject createNotificationObject(JSONObject jsonObject, String keyImpTracker, String keyTitle, String keyNotification) throws Exception {
        BeltaraNotificationObject beltaraNotificationObject = new BeltaraNotificationObject();

        // Store json object
        beltaraNotificationObject.setObject(jsonObject.toString());

        // Store latest custom data
        beltaraNotificationObject.setCustomData(mCustomData);
        // The reset makes the custom data belong to this one object.
        mCustomData = "";

        // Uptime truncated to an int serves as the notification id. An item built within the
        // same millisecond as the last one takes the next id, so it does not replace it.
        int notificationId = mLastNotificationId = Math.max((int) SystemClock.uptimeMillis(), mLastNotificationId + 1);
        // For example, two objects built at uptime 5000 ms get ids 5000 and 5001, and a third
        // built at 5001 ms gets 5002.
        beltaraNotificationObject.setNotificationId(notificationId);

        // Impression trackers are always stored on the object. They are requested at once only
        // when custom tracking is off, and only for strings that pass URLUtil's URL check.
        if (jsonObject.has(keyImpTracker)) {
            JSONArray trackerArray = jsonObject.getJSONArray(keyImpTracker);
            ArrayList<String> tArray = new ArrayList<>();

            for (int i = 0; i < trackerArray.length(); i++) {
                String impTracker = trackerArray.getString(i);
                BeltaraLogUtils.i(TAG, "Imp tracker: " + impTracker);
                tArray.add(impTracker);

                if (!BeltaraHoood.notification().isCustomTrack()) {
                    if (URLUtil.isValidUrl(impTracker)) {
                        BeltaraRequest.getTracker(impTracker);
                    }
                }
            }
            beltaraNotificationObject.setImpTrackerArray(tArray);
        }

        // The title is optional and stays unset when its key is missing.
        if (jsonObject.has(keyTitle)) {
            beltaraNotificationObject.setTitle(jsonObject.getString(keyTitle));
        }

        // All display fields live in this nested object. Without it the result holds only the raw
        // JSON, custom data, id, trackers and title, and the three multi-message defaults below
        // are not set either.
        if (jsonObject.has(keyNotification)) {
            JSONObject n = jsonObject.getJSONObject(keyNotification);

            if (n.has("image")) {
                beltaraNotificationObject.setImage(n.getString("image"));
            }

            if (n.has("icon")) {
                beltaraNotificationObject.setIcon(n.getString("icon"));
            }

            if (n.has("body")) {
                beltaraNotificationObject.setDescription(n.getString("body"));
            }

            if (n.has("actions")) {
                // Actions are kept as serialized JSON text, not parsed.
                beltaraNotificationObject.setActions(n.getJSONArray("actions").toString());
            }

            if (n.has("silent")) {
                // Boolean flags are stored as 1 or 0, and stay unset when the key is missing.
                beltaraNotificationObject.setSilent(n.getBoolean("silent") ? 1 : 0);
            }

            if (n.has("ac")) {
                beltaraNotificationObject.setAppNameColor(n.getString("ac"));
            }

            if (n.has("tc")) {
                beltaraNotificationObject.setTitleColor(n.getString("tc"));
            }

            if (n.has("dc")) {
                beltaraNotificationObject.setDescriptionColor(n.getString("dc"));
            }

            if (n.has("cl")) {
                beltaraNotificationObject.setCLayout(n.getInt("cl"));
            }

            if (n.has("el")) {
                beltaraNotificationObject.setELayout(n.getInt("el"));
            }

            if (n.has("vibrate")) {
                JSONArray vibrationPattern = n.getJSONArray("vibrate");
                // Every element is read with getLong, so one non-numeric element makes the whole
                // object fail.
                long[] values = new long[vibrationPattern.length()];

                for (int i = 0; i < vibrationPattern.length(); i++) {
                    values[i] = vibrationPattern.getLong(i);
                }

                beltaraNotificationObject.setVibration(values);
            }

            if (n.has("sound")) {
                beltaraNotificationObject.setSound(n.getString("sound"));
            }

            if (n.has("tag")) {
                beltaraNotificationObject.setTag(n.getString("tag"));
            }

            if (n.has("renotify")) {
                beltaraNotificationObject.setRenotify(n.getBoolean("renotify") ? 1 : 0);
            }

            if (n.has("data")) {
                JSONObject data = n.getJSONObject("data");
                // Click trackers are collected here but, unlike impression trackers, never
                // requested.
                if (data.has("url")) {
                    beltaraNotificationObject.setUrl(data.getString("url"));
                }
                if (data.has("t")) {
                    JSONArray trackerArray = data.getJSONArray("t");
                    ArrayList<String> cArray = new ArrayList<>();
                    for (int i = 0; i < trackerArray.length(); i++) {
                        String clickTracker = trackerArray.getString(i);
                        BeltaraLogUtils.i(TAG, "Click tracker: " + clickTracker);
                        cArray.add(clickTracker);
                    }
                    beltaraNotificationObject.setClickTrackerArray(cArray);
                }
            }

            if (n.has("st")) {
                beltaraNotificationObject.setStyle(n.getString("st"));
            }

            // Indicator, next and previous are the only fields here that fall back to fixed names
            // when missing.
            if (n.has("in")) {
                beltaraNotificationObject.setMultiMessageIndicator(n.getString("in"));
            } else {
                beltaraNotificationObject.setMultiMessageIndicator("beltara_multimessage_indicator");
            }

            if (n.has("an")) {
                beltaraNotificationObject.setMultiMessageNext(n.getString("an"));
            } else {
                beltaraNotificationObject.setMultiMessageNext("beltara_multimessage_arrow_next");
            }

            if (n.has("ap")) {
                beltaraNotificationObject.setMultiMessagePrevious(n.getString("ap"));
            } else {
                beltaraNotificationObject.setMultiMessagePrevious("beltara_multimessage_arrow_previous");
            }

            if (n.has("tid")) {
                beltaraNotificationObject.setTaskId(n.getString("tid"));
            }

        }

        return beltaraNotificationObject;
    }
}
