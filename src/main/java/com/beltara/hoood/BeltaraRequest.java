/*
 * Builds and queues the SDK's server calls: user registration and user patches, activity, geofence
 * and beacon events, tracker and notification fetches, and crash reports. Most methods wrap their
 * arguments in a BeltaraSendRequest, add it to the BeltaraThreadPool singleton, and react to the
 * result in an anonymous BeltaraResponseCallback. State passes between calls through
 * BeltaraPrefManager. The tracker map is saved when an extra-track patch fails or gets a non-2xx
 * reply, and cleared on 2xx. postActivity re-reads that map after every reply and resends it if it
 * is not empty. Errors while parsing notifications are reported back through postCrash.
 */
package com.beltara.hoood;

import android.content.Context;
import android.webkit.URLUtil;

import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.beltara.hoood.transport.BeltaraSendRequest;
import com.beltara.hoood.transport.BeltaraThreadPool;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues each server call on BeltaraThreadPool as a BeltaraSendRequest; the int passed after the
 * context selects the request kind, and every callback here runs when that request finishes.
 */
public class BeltaraRequest {
    // TAGs
    private final static String TAG = BeltaraRequest.class.getSimpleName();

    // Server URLs
    private static String URL_USERS = "https://t.analytics.example/v1/users?type=mobile";
    /**
     * Activity events go to the same path as crash reports; only this URL adds the mobile type
     * query.
     */
    private static String URL_ACTIVITY = "https://t.analytics.example/v1/activity?type=mobile";
    private static String URL_CRASH = "https://t.analytics.example/v1/activity";

    /**
     * Registers the user with the given token. The caller's callback gets exactly one outcome:
     * onResponse for 2xx, otherwise onFailure. A non-2xx reply is turned into an Exception whose
     * message is the response body.
     */
    static void postUser(final String token, final BeltaraResponseCallback beltaraResponseCallback) {
        BeltaraLogUtils.d(TAG, "postUser() called with: token = [" + token + "]");

        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                BeltaraSendRequest.CODE_INIT_USER,
                token,
                URL_USERS,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        // The flag is set only when the request throws, not when the server
                        // answers with a non-2xx code.
                        BeltaraHoood.mSendUser = true;
                        BeltaraLogUtils.e(TAG, "User onFailure(): " + exception);
                        if (beltaraResponseCallback != null) {
                            beltaraResponseCallback.onFailure(exception);
                        }

                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int code, String data) {
                        BeltaraLogUtils.i(TAG, "USER response code: " + code + ", response: " + data);
                        if (code >= 200 && code < 300) {
                            if (beltaraResponseCallback != null) {
                                beltaraResponseCallback.onResponse(code, data);
                            }

                            // Push is marked initialized only after a 2xx reply, and after the
                            // caller's callback has run.
                            BeltaraPrefManager.setPushInitialized(true);
                        } else {
                            if (beltaraResponseCallback != null) {
                                beltaraResponseCallback.onFailure(new Exception(data));
                            }
                        }
                    }
                }));
    }

    /**
     * params must not be null, since both outcomes may store params.toString(). Storing it lets
     * postActivity retry the same tracker data after its next reply.
     */
    static void patchUserExtraTrack(final String token, final JSONObject params) {
        BeltaraLogUtils.d(TAG, "patchUserExtraTrack() called with: token = [" + token + "]");
        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                BeltaraSendRequest.CODE_PATCH_USER_EXTRA_TRACK,
                token,
                URL_USERS,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Patch user extra track onFailure(): " + exception);
                        exception.printStackTrace();

                        BeltaraPrefManager.setTrackerMap(params.toString());
                    }

                    @Override
                    public void onResponse(int code, String data) {
                        // A 2xx reply clears the stored tracker data; any other keeps the params
                        // for resending, as a failure does.
                        BeltaraPrefManager.setTrackerMap(code >= 200 && code < 300 ? "" : params.toString());

                        BeltaraLogUtils.i(TAG, "Patch user extra track response code: " + code + ", response: " + data);
                    }
                },
                params));
    }

    /**
     * Sends the location patch only when more than five minutes have passed since the stored
     * location time. For example, with a stored time of 1,000,000 ms, a call at 1,300,000 is
     * skipped and a call at 1,300,001 is queued.
     */
    static void patchUserLocationTrack(final String token, final JSONObject params) {
        BeltaraLogUtils.d(TAG, "patchUserLocationTrack() called with: token = [" + token + "]");
        // five minutes
        long locationSyncPeriod = 300000L;

        if (BeltaraPrefManager.getLocationTime() + locationSyncPeriod < System.currentTimeMillis()) {
            BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                    BeltaraSendRequest.CODE_PATCH_USER_LOCATION,
                    token,
                    URL_USERS,
                    new BeltaraResponseCallback() {
                        @Override
                        public void onFailure(Exception exception) {
                            BeltaraLogUtils.e(TAG, "Patch user location track onFailure(): " + exception);
                            exception.printStackTrace();
                        }

                        @Override
                        public void onResponse(int code, String data) {
                            BeltaraLogUtils.i(TAG, "Patch user location track response code: " + code + ", response: " + data);

                            // The time is stamped on any reply, including non-2xx codes. A failure
                            // leaves it unchanged, so the next call after a failure tries again at
                            // once.
                            BeltaraPrefManager.setLocationTime(System.currentTimeMillis());
                        }
                    },
                    params));
        }
    }

    /**
     * Sends a fixed kind of patch with only the token. Both outcomes are just logged.
     */
    static void patchUserAppUpdate(final String token) {
        BeltaraLogUtils.d(TAG, "patchUserAppUpdate() called with: token = [" + token + "]");
        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                BeltaraSendRequest.CODE_PATCH_USER_APP_UPDATE,
                token,
                URL_USERS,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Patch user app update onFailure(): " + exception);
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Patch user app update response code: " + statusCode + ", response: " + data);
                    }
                }));
    }

    /**
     * code selects both the request kind and what happens after the reply. The token is read from
     * preferences when the request is queued.
     */
    public static void postActivity(final int code) {
        BeltaraLogUtils.d(TAG, "postActivity() called with: code = [" + code + "]");
        // Captured so the failure path can hand the same context to countRequests.
        final Context context = BeltaraHoood.getContext();

        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(context,
                code,
                BeltaraPrefManager.getToken(),
                URL_ACTIVITY,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Activity onFailure(): " + exception);
                        exception.printStackTrace();
                        // Only code 205 counts failures through BeltaraUtils; other codes just log
                        // them.
                        if (code == BeltaraSendRequest.CODE_OPEN) {
                            BeltaraUtils.countRequests(exception, context);
                        }
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Activity response code: " + statusCode + ", response: " + data);
                        // 201 records the first launch, and 205 triggers BeltaraUtils.sendRequests
                        // after a reply.
                        if (code == BeltaraSendRequest.CODE_INSTALL) {
                            BeltaraPrefManager.setAppFirstLaunch();
                        } else if (code == BeltaraSendRequest.CODE_OPEN) {
                            BeltaraUtils.sendRequests(code);
                        }

                        // send tracker data
                        JSONObject params = BeltaraUtils.createJsonObject(BeltaraPrefManager.getTrackerMap());
                        // createJsonObject may return null, so both null and an empty map skip the
                        // patch. A non-empty map triggers a patch whose own outcome then clears or
                        // re-saves the map.
                        if (params != null && params.length() > 0) {
                            BeltaraRequest.patchUserExtraTrack(BeltaraPrefManager.getToken(), params);
                        }
                    }
                }));
    }

    /**
     * The geofence id travels in the argument slot that other calls use for the token. code
     * chooses the transition kind.
     */
    public static void geofenceTransition(final int code, final String geofenceUniqueId) {
        BeltaraLogUtils.d(TAG, "geofenceTransition() called with: code = [" + code + "], [" + geofenceUniqueId + "]");
        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                code,
                geofenceUniqueId,
                URL_ACTIVITY,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Geofence onFailure(): " + exception);
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Geofence response code: " + statusCode + ", response: " + data);
                    }
                }
        ));
    }

    /**
     * The beacon id is sent in the token slot under the fixed BEACON_PROXIMITY kind.
     * BeltaraBeaconUtils limits how often this runs per beacon.
     */
    public static void beaconProximity(final String beaconId) {
        BeltaraLogUtils.d(TAG, "beaconProximity() called with: beaconId = [" + beaconId + "]");
        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                BeltaraSendRequest.BEACON_PROXIMITY,
                beaconId,
                URL_ACTIVITY,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Beacon onFailure(): " + exception);
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Beacon response code: " + statusCode + ", response: " + data);
                    }
                }
        ));
    }

    /**
     * Queues a tracker fetch with no context and an empty token. The URL is not checked here, and
     * the reply is only logged.
     */
    public static void getTracker(final String url) {
        BeltaraLogUtils.d(TAG, "getTracker() called with: tracker = [" + url + "]");
        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(null,
                BeltaraSendRequest.CODE_TRACKER,
                "",
                url,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Tracker onFailure(): " + exception);
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Tracker response code: " + statusCode + ", response: " + data);
                    }
                }));
    }

    /**
     * A null, empty or invalid URL is dropped silently, so the caller's callback is never called
     * in that case.
     */
    public static void getTracker(final String url, BeltaraResponseCallback beltaraResponseCallback) {
        BeltaraLogUtils.d(TAG, "getTracker() called with: tracker = [" + url + "]");
        if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
            BeltaraLogUtils.d(TAG, "getTracker(): Tracker is valid!");
            BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(null,
                    BeltaraSendRequest.CODE_TRACKER,
                    "",
                    url,
                    beltaraResponseCallback));
        }
    }

    /**
     * url must not be null, because concat would throw. The version is appended with "&", which
     * assumes url already carries a query string.
     */
    static void getNotification(final String url) {
        String urlNotification = url.concat("&ver=1.0.3");
        BeltaraLogUtils.d(TAG, "getNotification() called with: url = [" + urlNotification + "]");
        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(null,
                BeltaraSendRequest.CODE_NOTIFICATION,
                "",
                urlNotification,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Notification onFailure(): " + exception);
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Notification response code: " + statusCode + ", response: " + data);
                        try {
                            // An empty body means there is nothing to parse. A null body throws
                            // here and lands in the generic catch below.
                            if (data.length() == 0) {
                                return;
                            }
                            JSONObject jsonObject = new JSONObject(data);
                            new BeltaraNotificationParser(BeltaraHoood.getContext()).parseMultiMessage(jsonObject);
                        } catch (JSONException e) {
                            BeltaraLogUtils.e(TAG, "JSONException: " + e.getMessage());
                            e.printStackTrace();
                            // Parse failures are reported by queueing a crash request from inside
                            // this callback.
                            postCrash(e.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            postCrash(e.toString());
                        }
                    }
                }));
    }

    /**
     * Reports with crash reporting treated as enabled.
     */
    public static void postCrash(String data) {
        postCrash(data, false);
    }

    /**
     * When isDisabled is true, the method returns before anything is queued. Otherwise the crash
     * text is sent in the token slot.
     */
    public static void postCrash(String data, boolean isDisabled) {

        BeltaraLogUtils.d(TAG, "postCrash() called with: [" + isDisabled + "][" + data + "]");
        if (isDisabled) {
            BeltaraLogUtils.w(TAG, "postCrash: Crash is not enabled!");
            return;
        }

        BeltaraThreadPool.getInstance().add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                BeltaraSendRequest.CODE_CRASH,
                data,
                URL_CRASH,
                new BeltaraResponseCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        BeltaraLogUtils.e(TAG, "Crash onFailure(): " + exception);
                        exception.printStackTrace();
                    }

                    @Override
                    public void onResponse(int statusCode, String data) {
                        BeltaraLogUtils.i(TAG, "Crash response code: " + statusCode + ", response: " + data);
                    }
                }));
    }
}
