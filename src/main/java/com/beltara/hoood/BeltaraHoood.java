/*
 * Static entry point of an Android push and analytics SDK that keeps all its state in static
 * fields. setContextProvider must run first: its private constructor sets the context,
 * preferences, image loader and media session, and init returns at once without a context. init
 * then stores the api key, registers activity lifecycle callbacks, registers the push token
 * through initPush and sendUser, optionally installs the crash handler, and makes sure a unique ID
 * is stored. The track methods fill a shared key/value map that sendTrack and trackLocation post
 * with the token. Notification holds incoming messages while push is off and replays them on
 * customLayout.
 */
package com.beltara.hoood;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.images.BeltaraLruImageLoader;
import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationRenderer;
import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.beltara.hoood.transport.BeltaraSendRequest;
import com.beltara.hoood.util.BeltaraAnalytics;
import com.beltara.hoood.util.BeltaraExceptionHandler;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BeltaraHoood {
    /**
     * Public and mutable, so code outside this class can also stop or re-enable user registration.
     * It starts true, so the first sendUser in a process can post.
     */
    public static boolean mSendUser = true;
    /**
     * Shared builder. getBuilder creates a default one lazily, and init replaces it with the
     * builder passed in.
     */
    private static Builder mBeltaraBuilder;
    private static Notification mBeltaraNotification;
    private static MediaSessionCompat sMediaSessionCompat;
    private static BeltaraLruImageLoader sBeltaraLruImageLoader;
    private static BeltaraResponseCallback iBeltaraResponseCallback;
    /**
     * Cached push token. It is loaded from BeltaraPrefManager in init and getFcmToken, and
     * replaced when Firebase or pushToken supplies one. sendAnalytics calls equals on it directly,
     * so it relies on init having loaded it; an exception there is only printed.
     */
    private static String mToken;
    private static Context mContext;
    private BeltaraHoood mBeltaraHoood;
    private static final String TAG = BeltaraHoood.class.getSimpleName();
    /**
     * Pairs gathered by the track methods and sent as one JSON object by sendTrack and
     * trackLocation. ConcurrentHashMap rejects null keys and values, so such a put throws and the
     * track methods only print the exception.
     */
    private static ConcurrentHashMap<String, Object> mTrackMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unused")
    public static MediaSessionCompat getMediaSessionCompat() {
        return sMediaSessionCompat;
    }

    public BeltaraHoood() {
    }

    /**
     * The check-then-create is not double-checked inside the lock. Each BeltaraHoood instance still
     * overwrites the shared static context and loaders when its private constructor runs.
     */
    void setContextProvider(Context context) {
        // A null context leaves all static state untouched.
        if (context == null)
            return;
        if (mBeltaraHoood == null) {
            synchronized (BeltaraHoood.class) {
                BeltaraLogUtils.i(TAG, "init new");
                // The private constructor fills the static context, preference store, image loader
                // and media session that init and the getters read.
                mBeltaraHoood = new BeltaraHoood(context);
            }
        } else {
            BeltaraLogUtils.i(TAG, "init exist");
        }
    }

    @SuppressWarnings("unused")
    private BeltaraHoood(Context context) {
        try {
            mContext = context;
            if (mContext == null)
                return;
            // Preferences are set up here, before init, sendUser or the send paths read the token,
            // version or flags through BeltaraPrefManager.
            BeltaraPrefManager.setSharedPreferences(context);
            sBeltaraLruImageLoader = new BeltaraLruImageLoader(context);
            // The media session is created only when BeltaraUtils reports support, so
            // getMediaSessionCompat can return null.
            if (BeltaraUtils.hasMediaSessionCompat()) {
                sMediaSessionCompat = new MediaSessionCompat(context, TAG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void init(@NonNull Builder builder, @Nullable String apiKey) {
        try {
            // Until setContextProvider has supplied a context, init does nothing, and the builder
            // passed in is not stored. Each call that gets past this check registers another
            // BeltaraAnalytics listener.
            if (mContext == null)
                return;
            ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(new BeltaraAnalytics());
            // The token is loaded before initPush, which compares it with the empty string to
            // choose between fetching a token and using the stored one.
            mToken = BeltaraPrefManager.getToken();
            mBeltaraBuilder = builder;
            // Order is api key, then push (which may post the user), then crash handling, then the
            // unique ID. An exception in any step skips the steps after it.
            initApiKey(apiKey);
            initPush(mBeltaraBuilder.mPush);
            if (mBeltaraBuilder.mCrash) {
                initCrash();
            }
            setUniqueId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initApiKey(String apiKey) {
        // An empty or null argument falls back to the key from BeltaraUtils.getApiKey. If that is
        // also empty, nothing is stored.
        if (apiKey == null || apiKey.equals(""))
            apiKey = BeltaraUtils.getApiKey(BeltaraHoood.getContext());
        // Only whether a key is present is logged, never the key itself.
        BeltaraLogUtils.i(TAG, "Api Key set: " + (apiKey != null && !apiKey.equals("")));
        if (apiKey == null || apiKey.equals(""))
            return;
        // The key is persisted through setUtm. A later call with a key overwrites it, and one with
        // no key keeps the earlier one.
        BeltaraPrefManager.setUtm(apiKey);
    }

    /**
     * Posts activity events. On the first app launch it posts an install event followed by an open
     * event, otherwise only an open event, and nothing at all when analytics is turned off.
     * Example: a fresh install with an empty stored token posts CODE_INSTALL and then CODE_OPEN
     * inside the success listener, after persisting the fetched token. A second launch posts
     * CODE_OPEN right away.
     */
    @SuppressWarnings("unused")
    public static void sendAnalytics() {
        try {
            if (!getBuilder().isAnalyticDisabled()) {
                if (BeltaraPrefManager.isAppFirstLaunch()) {
                    if (mToken.equals("")) {
                        // Only a success listener is attached, so if the fetch fails neither event
                        // is posted.
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        mToken = instanceIdResult.getToken();
                                        BeltaraPrefManager.setToken(mToken);
                                        BeltaraRequest.postActivity(BeltaraSendRequest.CODE_INSTALL);
                                        BeltaraRequest.postActivity(BeltaraSendRequest.CODE_OPEN);
                                    }
                                });
                    } else {
                        BeltaraRequest.postActivity(BeltaraSendRequest.CODE_INSTALL);
                        BeltaraRequest.postActivity(BeltaraSendRequest.CODE_OPEN);
                    }
                } else {
                    BeltaraRequest.postActivity(BeltaraSendRequest.CODE_OPEN);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the user for push once. When push is enabled and not yet marked initialized, it
     * posts the user with the stored token or, if none is stored, with one fetched from Firebase.
     * Once push has been initialized, it only reports an app update. The notification check at the
     * top just logs and does not stop registration.
     */
    private static void initPush(final boolean initializePush) {
        if (!BeltaraNotificationRenderer.canShowNotifications(BeltaraHoood.getContext())) {
            BeltaraLogUtils.e(TAG, "Notifications are disabled or channel 'Beltara Push'!");
        }
        boolean isPushInitializedBefore = BeltaraPrefManager.isPushInitialized();
        if (initializePush) {
            if (!isPushInitializedBefore) {
                if (mToken.equals("")) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    mToken = instanceIdResult.getToken();
                                    BeltaraPrefManager.setToken(mToken);
                                    sendUser(mToken);
                                }
                            });
                } else
                    sendUser(mToken);
            } else {
                // Example: stored version 1.2, running version 1.3 and a known token, so
                // patchUserAppUpdate runs. An empty stored version, meaning no user was posted
                // yet, skips it.
                if (mContext != null && !BeltaraPrefManager.getAppVersion().equals("") && !BeltaraPrefManager.getAppVersion().equals(BeltaraUtils.getAppVersion(mContext)) && !mToken.equals("")) {
                    BeltaraRequest.patchUserAppUpdate(mToken);
                }
            }
        }
    }

    /**
     * Called from init only when the builder has crash reporting enabled.
     */
    private static void initCrash() {
        BeltaraLogUtils.d(TAG, "initCrash() called");
        BeltaraExceptionHandler.init();
    }

    /**
     * An empty stored ID is replaced by a random UUID, and an existing stored ID is kept across
     * launches.
     */
    private static void setUniqueId() {
        if (BeltaraPrefManager.getUniqueId().equals("")) {
            String uniqueID = UUID.randomUUID().toString();
            BeltaraLogUtils.i(TAG, "New unique ID is: [" + uniqueID + "]");
            BeltaraPrefManager.setUniqueId(uniqueID);
        } else {
            BeltaraLogUtils.d(TAG, "Unique ID is: [" + BeltaraPrefManager.getUniqueId() + "]");
        }
    }

    /**
     * Adds or overwrites one pair in the shared map, which is sent only by sendTrack or
     * trackLocation. While push is disabled in the builder the call is ignored, so tracking before
     * push() stores nothing.
     */
    @SuppressWarnings("unused")
    public static void track(@NonNull String key, @NonNull String value) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + key + ", value: " + value);
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            mTrackMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the string overload, but the int is boxed to an Integer, so it reaches the JSON as a
     * number.
     */
    @SuppressWarnings("unused")
    public static void track(@NonNull String key, int value) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + key + ", value: " + value);
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            mTrackMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every entry. A null key or value makes putAll throw part way, which keeps the entries
     * already copied, and the exception is only printed.
     */
    @SuppressWarnings("unused")
    public static void track(@NonNull HashMap<String, Object> hashMap) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + hashMap.size());
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            mTrackMap.putAll(hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is stored as its String.valueOf text, so 5 becomes "5" and a nested object
     * becomes its JSON text. Keys already present are overwritten.
     */
    @SuppressWarnings("unused")
    public static void track(@NonNull JSONObject jsonObject) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + jsonObject.length());
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = String.valueOf(jsonObject.get(key));
                mTrackMap.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local only: the map is emptied, and nothing is sent.
     */
    @SuppressWarnings("unused")
    public static void removeTrack() {
        if (mTrackMap != null) {
            mTrackMap.clear();
        }

    }

    /**
     * Removes one key. A key that is absent only logs a warning.
     */
    @SuppressWarnings("unused")
    public static void removeTrack(@NonNull String key) {
        if (mTrackMap != null && mTrackMap.containsKey(key))
            mTrackMap.remove(key);
        else
            BeltaraLogUtils.w(TAG, "This key not exist!");
    }

    /**
     * Sends the whole map as one JSON object to patchUserExtraTrack. Nothing happens while push is
     * disabled or before a non-empty token is known. The map is kept after sending, so the next
     * call sends earlier pairs again. A failure is reported through postCrash with its message.
     */
    @SuppressWarnings("unused")
    public static void sendTrack() {
        if (getBuilder().isPushDisabled()) {
            BeltaraLogUtils.w(TAG, "Push is disabled!");
            return;
        }
        if (mToken != null && !mToken.equals(""))
            try {
                BeltaraRequest.patchUserExtraTrack(mToken, new JSONObject(mTrackMap));
            } catch (Exception e) {
                BeltaraRequest.postCrash(e.getMessage());
                e.printStackTrace();
            }
    }

    /**
     * String form from ConcurrentHashMap.toString, for example {lat=1.0, plan=gold}. The order of
     * entries is not fixed.
     */
    @SuppressWarnings("unused")
    public static String getTrack() {
        if (mTrackMap != null)
            return mTrackMap.toString();
        return "";
    }

    /**
     * Returns the stored value as text. A missing key or any exception gives an empty string, so
     * this method never returns null.
     */
    @SuppressWarnings("unused")
    @Nullable
    public static String getTrack(@NonNull String key) {
        try {
            if (mTrackMap != null && mTrackMap.containsKey(key))
                return mTrackMap.get(key).toString();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the coordinates under lat and lng, replacing earlier ones. When a token is known it
     * sends the whole map, not only the location, through patchUserLocationTrack. Without a token
     * the coordinates stay in the map and go out with the next sendTrack.
     */
    public static void trackLocation(@NonNull Location location) {
        try {
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            mTrackMap.put("lat", location.getLatitude());
            mTrackMap.put("lng", location.getLongitude());
            if (mToken != null && !mToken.equals("")) {
                BeltaraLogUtils.i(TAG, "SendLocationUpdate: " + location);
                BeltaraRequest.patchUserLocationTrack(mToken, new JSONObject(mTrackMap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public static int countNotifications() {
        return BeltaraPrefManager.getNotificationCount();
    }

    /**
     * Shows the stored count plus count on the launcher badge but leaves the stored count itself
     * unchanged. Example: with 3 stored, two calls with 1 both show 4.
     */
    public static void setCountNotifications(int count) {
        BeltaraUtils.setBadgeCount(getContext(), BeltaraPrefManager.getNotificationCount() + count);
    }

    /**
     * Posts the user registration with the token. Because the method is static synchronized,
     * concurrent calls from the initPush listener and pushToken run one at a time, and only one of
     * them finds mSendUser still true. It returns without posting when notifications cannot be
     * shown, push is disabled, or the token is null or empty.
     */
    private synchronized static void sendUser(final String token) {
        try {
            if (!BeltaraNotificationRenderer.canShowNotifications(BeltaraHoood.getContext())) {
                BeltaraLogUtils.e(TAG, "Notifications are disabled or channel 'Beltara Push'!");
                return;
            }
            if (!mSendUser || token == null)
                return;
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.e(TAG, "Push is disabled!");
                return;
            }
            // A different token replaces the cached one, even an empty token, which is copied in
            // before the empty check below rejects it.
            if (!token.equals(mToken)) {
                mToken = token;
            }
            if (mToken.equals("")) {
                BeltaraLogUtils.e(TAG, "Token cannot be empty String!");
                return;
            }
            // The flag is cleared before the request is posted, so sendUser posts once per process
            // unless the request fails or pushToken brings a new token. Every earlier check
            // returns without clearing it, so those calls can be retried.
            mSendUser = false;
            BeltaraLogUtils.d(TAG, "FCM token received");
            if (mContext != null) {
                // The running version is stored before posting, so initPush can later detect an
                // update by comparing against it.
                BeltaraPrefManager.setAppVersion(BeltaraUtils.getAppVersion(mContext));
            }
            // Passes the callback set by setPushResponse, which is null if that was never called.
            BeltaraRequest.postUser(mToken, iBeltaraResponseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until setContextProvider has run with a non-null context.
     */
    @Nullable
    public static Context getContext() {
        return mContext;
    }

    /**
     * Returns the stored token, a message text in place of a token when push is disabled or
     * notifications cannot be shown, or an empty string on an exception. When nothing is stored
     * and a Firebase app exists, it starts a fetch but returns the empty value at once. The
     * fetched token updates only mToken and is not persisted here, so the next call rereads an
     * empty store.
     */
    @SuppressWarnings("unused")
    @Nullable
    public static String getFcmToken() {
        try {
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.e(TAG, "Push is disabled!");
                return "Push is disabled!";
            }
            if (!BeltaraNotificationRenderer.canShowNotifications(BeltaraHoood.getContext())) {
                BeltaraLogUtils.e(TAG, "Notifications are disabled or channel 'Beltara Push'!");
                return "Notifications are disabled or channel 'Beltara Push'!";
            }
            mToken = BeltaraPrefManager.getToken();
            if (mToken.equals("")) {
                if (!FirebaseApp.getApps(getContext()).isEmpty()) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                    if (!task.isSuccessful()) {
                                        BeltaraLogUtils.w(TAG, "getInstanceId failed: " + task.getException());
                                        return;
                                    }
                                    if (task.getResult() != null) {
                                        mToken = task.getResult().getToken();
                                        BeltaraLogUtils.d(TAG, "getInstanceId token received");
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return mToken;
    }

    /**
     * Null until the private constructor has run.
     */
    @SuppressWarnings("unused")
    @Nullable
    public static BeltaraLruImageLoader getBeltaraLruImageLoader() {
        return sBeltaraLruImageLoader;
    }

    /**
     * Lazily creates a builder with the defaults, so flag checks work before init. The static
     * shortcuts below all go through it and so configure the same shared builder.
     */
    @SuppressWarnings("unused")
    public static Builder getBuilder() {
        if (mBeltaraBuilder == null)
            mBeltaraBuilder = new Builder();
        return mBeltaraBuilder;
    }

    /**
     * One shared Notification, created on first use.
     */
    @SuppressWarnings("unused")
    public static Notification notification() {
        if (mBeltaraNotification == null)
            mBeltaraNotification = new Notification();
        return mBeltaraNotification;
    }

    @SuppressWarnings("unused")
    public static Builder analytics(boolean set) {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.analytics(set);
    }

    @SuppressWarnings("unused")
    public static Builder push() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.push();
    }

    @SuppressWarnings("unused")
    public static Builder push(boolean badge) {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.push(badge);
    }

    @SuppressWarnings("unused")
    public static Builder setPushResponse(BeltaraResponseCallback beltaraResponseCallback) {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.setPushResponse(beltaraResponseCallback);
    }

    @SuppressWarnings("unused")
    public static Builder crash() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.crash();
    }

    @SuppressWarnings("unused")
    public static Builder geofence() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.geofence();
    }

    @SuppressWarnings("unused")
    public static Builder trackLocation() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.trackLocation();
    }

    @SuppressWarnings("unused")
    public static void init() {
        mBeltaraBuilder = getBuilder();
        mBeltaraBuilder.init();
    }

    @SuppressWarnings("unused")
    public static void init(String apiKey) {
        mBeltaraBuilder = getBuilder();
        mBeltaraBuilder.init(apiKey);
    }

    /**
     * Feature flags read by the rest of the class, of which only analytics starts enabled. Setters
     * return the builder for chaining, and init hands it to the static init, which stores it as
     * the shared builder.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        private boolean mAnalytics;
        private boolean mCrash;
        private boolean mPush;
        private boolean mGeofence;
        private boolean mBadge;
        private boolean mTrackLocation;

        /**
         * Private, so instances come only from getBuilder.
         */
        private Builder() {
            mAnalytics = true;
            mCrash = false;
            mPush = false;
            mGeofence = false;
            mBadge = false;
            mTrackLocation = false;
        }

        public Builder analytics(boolean set) {
            mAnalytics = set;
            return this;
        }

        public Builder push() {
            mPush = true;
            return this;
        }

        /**
         * Also turns push on. Passing false clears an earlier badge request.
         */
        public Builder push(boolean badge) {
            this.mBadge = badge;
            mPush = true;
            return this;
        }

        public Builder crash() {
            mCrash = true;
            return this;
        }

        public Builder geofence() {
            mGeofence = true;
            return this;
        }

        public Builder trackLocation() {
            mTrackLocation = true;
            return this;
        }

        /**
         * Stores the callback that sendUser passes to postUser, then fetches the current Firebase
         * token. If push is already marked initialized and the stored token equals the fetched
         * one, the callback gets 201 and "Success" right away. A failed fetch or differing tokens
         * report nothing here.
         */
        public Builder setPushResponse(BeltaraResponseCallback beltaraResponseCallback) {
            try {
                iBeltaraResponseCallback = beltaraResponseCallback;
                BeltaraLogUtils.d(TAG, "setPushResponse() Is push initialized: " + BeltaraPrefManager.isPushInitialized());
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    BeltaraLogUtils.w(TAG, "getInstanceId failed: " + task.getException());
                                    return;
                                }
                                if (task.getResult() != null) {
                                    if (BeltaraPrefManager.isPushInitialized() && BeltaraPrefManager.getToken().equals(task.getResult().getToken())) {
                                        iBeltaraResponseCallback.onResponse(201, "Success");
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        @SuppressWarnings("unused")
        public void init() {
            BeltaraHoood.init(this, null);
        }

        @SuppressWarnings("unused")
        public void init(String apiKey) {
            BeltaraHoood.init(this, apiKey);
        }

        /**
         * The checks invert the flags, so true means the feature was not requested.
         */
        public boolean isAnalyticDisabled() {
            return !mAnalytics;
        }

        public boolean isPushDisabled() {
            return !mPush;
        }

        @SuppressWarnings("unused")
        public boolean isCrashDisabled() {
            return !mCrash;
        }

        @SuppressWarnings("unused")
        public boolean isGeofenceDisabled() {
            return !mGeofence;
        }

        public boolean isBadgeDisabled() {
            return !mBadge;
        }

        @SuppressWarnings("unused")
        public boolean isTrackLocationDisabled() {
            return !mTrackLocation;
        }
    }

    /**
     * Display options are static flags, so they hold for the whole process. Messages that arrive
     * while push is off are kept in a list that customLayout and customTrack release.
     */
    @SuppressWarnings("unused")
    public static class Notification {
        private static boolean mCustomLayout = false;
        private static boolean mCustomTrack = false;
        private static boolean mCustomActionButtons = false;
        /**
         * Filled by onMessageReceived while push is disabled and emptied by customLayout.
         */
        private static ArrayList<RemoteMessage> remoteMessageList = new ArrayList<>();

        private Notification() {
        }

        public void customLayout() {
            mCustomLayout = true;
            // The held messages are taken out first: one replayed while push is still disabled
            // is held again.
            ArrayList<RemoteMessage> messages = new ArrayList<>(remoteMessageList);
            remoteMessageList.clear();
            for (RemoteMessage m : messages)
                onMessageReceived(m);
        }

        /**
         * Sets its own flag and then the layout flag, replaying held messages through
         * customLayout.
         */
        public void customTrack() {
            mCustomTrack = true;
            customLayout();
        }

        public boolean isCustomLayout() {
            return mCustomLayout;
        }

        public boolean isCustomTrack() {
            return mCustomTrack;
        }

        public boolean isBeltaraMessage(RemoteMessage remoteMessage) {
            return BeltaraUtils.isBeltaraMessage(remoteMessage);
        }

        @SuppressWarnings("ConstantConditions")
        public void createCustomNotification(RemoteViews collapsedView, RemoteViews expandedView, BeltaraNotificationObject beltaraNotificationObject) {
            // Renders only when a context exists and customLayout has been called; otherwise the
            // call does nothing.
            if (BeltaraHoood.getContext() != null && mCustomLayout) {
                new BeltaraNotificationRenderer(BeltaraHoood.getContext()).createCustomUserNotification(collapsedView, expandedView, beltaraNotificationObject);
            }
        }

        @SuppressWarnings("unused")
        public void customActionButtons() {
            mCustomActionButtons = true;
        }

        @SuppressWarnings("unused")
        public boolean isCustomActionButtons() {
            return mCustomActionButtons;
        }

        /**
         * Handles a new token. It clears the initialized mark, stores the token, then registers
         * it. If sendUser returns early, the token stays stored and the mark stays cleared, so
         * initPush registers it on the next init.
         */
        public void pushToken(String token) {
            try {
                BeltaraLogUtils.d(TAG, "pushToken() called");
                BeltaraPrefManager.setPushInitialized(false);
                BeltaraPrefManager.setToken(token);
                // A new token is registered even when this process registered one before.
                mSendUser = true;
                sendUser(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onMessageReceived(RemoteMessage remoteMessage) {
            try {
                // Messages arriving while push is disabled are queued, not dropped, and are
                // replayed only by customLayout, not when push is enabled later.
                if (BeltaraHoood.getBuilder().isPushDisabled()) {
                    remoteMessageList.add(remoteMessage);
                } else {
                    BeltaraUtils.sentNotificationMessage(remoteMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
