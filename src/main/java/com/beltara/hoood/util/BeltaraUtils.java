/*
 * Android helpers for a push-notification SDK: they read the API key and the host app's receiver
 * class from manifest meta-data, relay notification events to that receiver as explicit
 * broadcasts, and probe device state such as network, storage, permissions and Play services. Each
 * send method looks up the receiver name, builds an action string from the receiver's package plus
 * a fixed suffix, targets the receiver class and broadcasts. notification() strips that prefix
 * back off an incoming intent's action. countRequests and sendRequests share a failed-request
 * counter kept in BeltaraPrefManager, and setBadgeCount keeps a stored count in step with the
 * launcher badge set through BeltaraBadger.
 */
package com.beltara.hoood.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraNotificationParser;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.notifications.BeltaraNotificationObject;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * All members are static and the class keeps no state of its own; shared state lives in
 * BeltaraPrefManager and in the context and builder reached through BeltaraHoood.
 */
public class BeltaraUtils {

    private static final String TAG = BeltaraUtils.class.getSimpleName();

    /**
     * Get package name app.
     *
     * @param context the context
     * @return the String
     */
    @Nullable
    public static String getAppPackageName(Context context) {
        // A null context yields an empty string rather than null, so callers can concatenate the
        // result without a null check.
        if (context != null)
            return context.getPackageName();
        else return "";
    }

    /**
     * Get version app.
     *
     * @param context the context
     * @return the String
     */
    public static String getAppVersion(Context context) {
        // A null context throws NullPointerException inside the try, which the generic catch also
        // turns into an empty string, so "" means the version could not be read for any reason.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the key from the "com.beltara.ApiKey" manifest meta-data; returns "" whenever it cannot
     * be read.
     */
    public static String getApiKey(Context context) {
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; the getString call
            // then throws NullPointerException, which the generic catch below handles.
            Bundle bundle = ai.metaData;
            String apiKey = bundle.getString("com.beltara.ApiKey");
            // A missing key is turned into NameNotFoundException so it takes the same print,
            // report and return-empty path as a missing package.
            if (apiKey == null)
                throw new PackageManager.NameNotFoundException("No api key provided.");
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Each failure is both printed and sent through BeltaraRequest.postCrash before the
            // empty string is returned.
            BeltaraRequest.postCrash(e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        }
    }

    /**
     * Reads the receiver class name from the "com.beltara.BeltaraReceiver" manifest meta-data; every
     * broadcast sender below depends on this value being present.
     */
    public static String getNotificationReceiver(Context context) {
        BeltaraLogUtils.d(TAG, "getNotificationReceiver() called.");
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String notificationReceiver = bundle.getString("com.beltara.BeltaraReceiver");
            // Unlike getApiKey, a missing receiver is only logged, not reported as a crash; the
            // empty string is the signal every send method checks before broadcasting.
            if (notificationReceiver == null){
                BeltaraLogUtils.e(TAG, "No receiver provided.");
                return "";
            }
            BeltaraLogUtils.d(TAG, "getNotificationReceiver() returned: " + notificationReceiver);
            return notificationReceiver;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        }
    }

    /**
     * Derives the receiver's package by cutting its class name at the last dot, e.g.
     * "com.example.app.PushReceiver" gives "com.example.app". That prefix starts every broadcast
     * action below and is what notification() removes. A name with no dot makes lastIndexOf return
     * -1, substring throws, and the generic catch posts a crash and returns "".
     */
    public static String getPackage(Context context) {
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String notificationReceiver = bundle.getString("com.beltara.BeltaraReceiver");
            if (notificationReceiver == null){
                BeltaraLogUtils.e(TAG, "No receiver provided.");
                return "";
            }
            BeltaraLogUtils.d(TAG, "getPackage() Receiver: " + notificationReceiver);
            return notificationReceiver.substring(0, notificationReceiver.lastIndexOf("."));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        }
    }

    /**
     * The SDK version.
     *
     * @return the SDK version name
     */

    public static String getSdkVersion() {
        // A fixed string; it is not read from the build or the manifest.
        return "1.0.9";
    }

    /**
     * Send beltara notification clicked.
     *
     * @param context the context
     * @param object  the Object
     */
    public static void sendNotificationClicked(Context context, BeltaraNotificationObject object) {
        BeltaraLogUtils.d(TAG, "sendNotificationClicked() called with: context = [" + context
                + "], object = [" + object + "]");
        // A null context skips the broadcast silently, without the error log used when the
        // receiver is missing.
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            if (!notificationReceiver.equals("")) {
                // The action is the receiver package plus a fixed suffix, e.g.
                // "com.example.app.BELTARA_NOTIFICATION_CLICK"; notification() later reduces it to
                // the suffix so the receiver can tell the events apart.
                Intent intent = new Intent(getBeltaraNotificationClick(context));
                intent.putExtra("beltara_object", object);
                BeltaraLogUtils.i(TAG, "sendNotificationClicked: [" + notificationReceiver + "]");
                // The explicit component sends the broadcast only to the named receiver class
                // inside the context's own package, instead of to every receiver whose filter
                // matches the action.
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }

    }

    /**
     * Send beltara notification dismissed.
     *
     * @param context the context
     */
    public static void sendNotificationDismissed(Context context) {
        BeltaraLogUtils.d(TAG, "sendNotificationDismissed() called with: context = [" + context + "]");
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            // Same lookup-then-broadcast sequence as sendNotificationClicked, but no extras are
            // attached: the action alone reports the dismissal.
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getBeltaraNotificationDismissed(context));
                BeltaraLogUtils.i(TAG, "sendNotificationDismissed: [" + notificationReceiver + "]");
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }

    }

    /**
     * Takes no context parameter; it uses the context held by BeltaraHoood, so nothing is sent
     * while that context is null. The new token travels in the "token" extra under the
     * BELTARA_NOTIFICATION_TOKEN action.
     */
    public static void sendEventTokenRefresh(String token) {
        BeltaraLogUtils.d(TAG, "sendEventTokenRefresh() called with: context = ["
                + BeltaraHoood.getContext() +
                "], token = [" + token + "]");
        Context context = BeltaraHoood.getContext();
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(BeltaraHoood.getContext());
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getTokenRefresh(context));
                intent.putExtra("token", token);
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }
    }


    /**
     * Send beltara notification received.
     *
     * @param context the context
     * @param object  the Object
     */
    public static void sendBeltaraMessageReceived(Context context, BeltaraNotificationObject object) {
        // The parsed object goes under the same "beltara_object" key that clicks use; only the
        // action suffix differs between the two events.
        BeltaraLogUtils.d(TAG, "sendBeltaraMessageReceived() called with: context = [" + context
                + "], object = [" + object + "]");
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getBeltaraNotificationReceived(context));
                intent.putExtra("beltara_object", object);
                BeltaraLogUtils.i(TAG, "sendBeltaraMessageReceived: [" + notificationReceiver + "]");
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }

    }

    /**
     * Send beltara custom actions.
     *
     * @param context the context
     * @param object  the beltara custom actions
     */
    public static void sendBeltaraCustomAction(Context context, String object) {
        // The payload is a plain string in the "beltara_custom_action" extra and is passed on as
        // given.
        BeltaraLogUtils.d(TAG, "sendBeltaraCustomAction() called with: context = [" + context
                + "], object = [" + object + "]");
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getBeltaraCustomAction(context));
                intent.putExtra("beltara_custom_action", object);
                BeltaraLogUtils.i(TAG, "sendBeltaraCustomAction:[" + notificationReceiver + "]");
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }
    }

    /**
     * Send beltara multi-message received.
     *
     * @param context the context
     */
    public static void sendBeltaraMultiMessageReceived(Context context) {
        // Like the dismiss event, this broadcast carries no extras; only its action suffix
        // identifies it.
        BeltaraLogUtils.d(TAG, "sendBeltaraMultiMessageReceived() called with: context = [" + context + "]");
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getBeltaraNotificationMultiMessageReceived(context));
                BeltaraLogUtils.i(TAG, "sendBeltaraMultiMessageReceived: [" + notificationReceiver + "]");
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }
    }

    /**
     * Send beltara custom notification received.
     *
     * @param context       the context
     * @param remoteMessage the remote message
     */
    public static void sendCustomMessageReceived(Context context, RemoteMessage remoteMessage) {
        // Forwards the RemoteMessage itself, not a parsed object, under
        // "beltara_user_notification_object", so the receiver gets the push data as it arrived.
        BeltaraLogUtils.d(TAG, "sendCustomMessageReceived() called with: context = [" + context
                + "], remoteMessage = [" + remoteMessage + "]");
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getCustomNotificationReceived(context));
                intent.putExtra("beltara_user_notification_object", remoteMessage);
                BeltaraLogUtils.i(TAG, "sendCustomMessageReceived: [" + notificationReceiver + "]");
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }
    }

    /**
     * Send beltara actions.
     *
     * @param context the context
     * @param object  the Object
     */
    public static void sendBeltaraActionButtons(Context context, String object) {
        // The payload is a string under "beltara_action_buttons"; the receiver lookup and
        // null-context handling match the other senders.
        BeltaraLogUtils.d(TAG, "sendBeltaraActions() called with: context = [" + context
                + "], object = [" + object + "]");
        if (context != null) {
            String notificationReceiver = getNotificationReceiver(context);
            if (!notificationReceiver.equals("")) {
                Intent intent = new Intent(getBeltaraActionButtons(context));
                intent.putExtra("beltara_action_buttons", object);
                BeltaraLogUtils.i(TAG, "sendBeltaraActionButtons: [" + notificationReceiver + "]");
                intent.setComponent(new ComponentName(context,
                        notificationReceiver));
                context.sendBroadcast(intent);
            } else
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
        }
    }

    /**
     * Get beltara notification click string.
     *
     * @param context the context
     * @return the string
     */
    private static String getBeltaraNotificationClick(Context context) {
        // Each action builder calls getPackage again, re-reading the manifest meta-data; if that
        // returns "" the action is just the suffix with its leading dot, e.g.
        // ".BELTARA_NOTIFICATION_CLICK".
        return getPackage(context) + ".BELTARA_NOTIFICATION_CLICK";
    }

    /**
     * Get beltara notification dismissed string.
     *
     * @param context the context
     * @return the string
     */
    private static String getBeltaraNotificationDismissed(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_DISMISSED";
    }

    /**
     * Get beltara user notification received string.
     *
     * @param context the context
     * @return the string
     */
    private static String getCustomNotificationReceived(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_USER";
    }

    /**
     * Get beltara notification received string.
     *
     * @param context the context
     * @return the string
     */
    private static String getBeltaraNotificationReceived(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_RECEIVED";
    }

    /**
     * Get beltara user custom actions string.
     *
     * @param context the context
     * @return the string
     */
    private static String getBeltaraCustomAction(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_CUSTOM_ACTION";
    }

    /**
     * Get beltara multi-message received string.
     *
     * @param context the context
     * @return the string
     */
    private static String getBeltaraNotificationMultiMessageReceived(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_MULTI_MESSAGE_RECEIVED";
    }

    private static String getTokenRefresh(Context context) {
        // This suffix is the action sendEventTokenRefresh broadcasts with the refreshed token.
        return getPackage(context) + ".BELTARA_NOTIFICATION_TOKEN";
    }

    /**
     * Get beltara show actions string.
     *
     * @param context the context
     * @return the string
     */
    private static String getBeltaraActionButtons(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_ACTION_BUTTONS";
    }

    public static String notification(Context context, Intent intent) {
        // Acts as the inverse of the action builders, turning an incoming intent back into its
        // event suffix; an intent without an action returns null.
        String packageName = getPackage(context);
        String action = intent.getAction();
        if (action == null) return null;
        // Strips the receiver package prefix so callers can compare against the bare suffix, e.g.
        // "com.example.app.BELTARA_NOTIFICATION_CLICK" becomes ".BELTARA_NOTIFICATION_CLICK" with
        // its leading dot kept. If getPackage returned "", the action comes back unchanged.
        return action.replace(packageName, "");
    }

    public static void sentNotificationMessage(RemoteMessage remoteMessage) {
        BeltaraLogUtils.d(TAG, "sentNotificationMessage() called with: context = ["
                + BeltaraHoood.getContext()
                + "], remoteMessage = [" + remoteMessage + "]");
        // The push-disabled check comes first, so a disabled builder drops the message before any
        // context lookup or parsing; BeltaraHoood.getBuilder() must be non-null whenever this
        // runs.
        if (BeltaraHoood.getBuilder().isPushDisabled()) {
            BeltaraLogUtils.w(TAG, "Push is not enabled!");
            return;
        }

        Context context = BeltaraHoood.getContext();
        if (context != null) {
            new BeltaraNotificationParser(context).parseRemoteMessage(remoteMessage);
        } else {
            BeltaraLogUtils.e(TAG, "Context is null!");
        }
    }

    /**
     * From Android P it inspects the active network's capabilities and counts only cellular, Wi-Fi
     * or VPN transports as available; earlier versions fall back to NetworkInfo.isConnected. A
     * null context, a missing service or any exception yields false.
     */
    private static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public static void countRequests(final Exception error, Context context) {
        // A failure is counted only when the device is offline and the error text names
        // UnknownHostException. The network check runs first, so error is read only when offline;
        // a null error at that point throws NullPointerException to the caller.
        if (!isNetworkAvailable(context) && error.toString().contains("java.net.UnknownHostException"))
            BeltaraPrefManager.setCountRequests(BeltaraPrefManager.getCountRequests() + 1);
    }

    public static void sendRequests(int code) {
        try {
            // Replays the counter filled by countRequests, posting one activity with the given
            // code per stored failure, e.g. a count of 3 posts three times. The counter is cleared
            // only after the loop, so an exception mid-loop leaves it unchanged for the next call.
            int count = BeltaraPrefManager.getCountRequests();
            BeltaraLogUtils.i(TAG, "Number: " + count + ", Code: " + code);
            // Replays at most nine stored failures; a larger count is reset all the same.
            if (count > 0) {
                for (int i = 0; i < Math.min(count, 9); i++) {
                    BeltaraRequest.postActivity(code);
                }
                BeltaraPrefManager.setCountRequests(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Free bytes on the data partition, computed as available blocks times block size, e.g.
     * 250,000 blocks of 4,096 bytes give 1,024,000,000. The long getters exist from
     * JELLY_BEAN_MR2; older releases use the int getters, widened to long before multiplying. Any
     * failure returns 0, so 0 can also mean the size could not be read.
     */
    public static long getAvailableInternalMemorySize() {
        long availableBlocks = 0;
        long blockSize = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return availableBlocks * blockSize;
    }

    /**
     * Same steps as getAvailableInternalMemorySize but with the total block count, giving the
     * partition's full capacity in bytes, and 0 on failure.
     */
    public static long getTotalInternalMemorySize() {
        long totalBlocks = 0;
        long blockSize = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return totalBlocks * blockSize;
    }

    public static boolean checkLocationPermissions(Context context) {
        if (context == null) return false;
        // Only fine location is checked, so a grant of coarse location alone returns false.
        int permissionState = ActivityCompat.checkSelfPermission(context,
                ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) return false;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            // Any result other than SUCCESS, such as a missing or outdated Play services install,
            // returns false after logging; an exception from the check also returns false.
            if (result != ConnectionResult.SUCCESS) {
                BeltaraLogUtils.e(TAG, "Google Play services is unavailable.");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shows a non-cancelable dialog, so the user must pick yes or no. Yes asks for fine location
     * with request code 0, whose answer arrives in the activity's onRequestPermissionsResult; no
     * only dismisses. The activity must be alive and the call made on the UI thread, since it
     * builds and shows a dialog.
     */
    public static void enableLocationPermission(final Activity activity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle("Enable location permission?");
        alertBuilder.setMessage("We need location permission to build up better experience for you.");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat
                        .requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION},
                                0);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Returns the component of this package's launcher activity, or null after logging when the
     * package declares none; the context is not null-checked here.
     */
    public static ComponentName getComponent(Context context) {
        Intent mainIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (mainIntent == null) {
            BeltaraLogUtils.e(TAG, "Unable to find launch intent for package "
                    + context.getPackageName());
            return null;
        } else {
            return mainIntent.getComponent();
        }
    }

    /**
     * Resolves the default home-screen app and returns its package name. If nothing resolves, or
     * the resolved activity's name contains "resolver", as the system chooser does, it returns
     * null instead.
     */
    public static String getResolverInfo(Context context) {
        if (context == null) return null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && !info.activityInfo.name.toLowerCase().contains("resolver")) {
            return info.activityInfo.packageName;
        } else {
            return null;
        }
    }





    /**
     * Sets badge count from integer
     *
     * @param context specific context
     * @param count   the number to set as the badge count
     */
    public static void setBadgeCount(Context context, int count) {
        try {
            BeltaraLogUtils.d(TAG, "setBadgeCount() Disble: " + BeltaraHoood.getBuilder().isBadgeDisabled()
                    + ", Pref: " + BeltaraPrefManager.getNotificationCount()
                    + ", Count: " + count);
            if (context == null) return;
            // With badges disabled, the stored count and the launcher badge are reset to zero
            // once; later calls see zero and return without touching the badge again.
            if (BeltaraHoood.getBuilder().isBadgeDisabled()) {
                if (BeltaraPrefManager.getNotificationCount() != 0) {
                    BeltaraPrefManager.setNotificationCount(0);
                    BeltaraBadger.setBadge(context, 0);
                }
                return;
            }
            // Only a changed, non-negative count is written, so the stored value mirrors the last
            // badge sent: stored 3 with count 3 does nothing, count 5 stores and shows 5, count -1
            // is ignored.
            if (BeltaraPrefManager.getNotificationCount() != count && count >= 0) {
                BeltaraPrefManager.setNotificationCount(count);
                BeltaraBadger.setBadge(context, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isBeltaraMessage(RemoteMessage remoteMessage) {
        BeltaraLogUtils.d(TAG, "isBeltaraMessage() called with: remoteMessage = [" + remoteMessage + "]");
        try {
            // The data map is wrapped as JSON, its "notification" entry must itself hold a JSON
            // object string, and that inner object must contain at least one of the six keys
            // checked below. A malformed inner string returns false after logging; any other
            // failure, such as a null message, posts a crash and returns false.
            JSONObject json = new JSONObject(remoteMessage.getData());
            if (!json.has("notification")) return false;
            try {
                JSONObject jsonCheck = new JSONObject(json.getString("notification"));
                BeltaraLogUtils.i(TAG, "isBeltaraMessage() JSON: " + jsonCheck);
                return jsonCheck.has("c") || jsonCheck.has("a")
                        || jsonCheck.has("n") || jsonCheck.has("e") || jsonCheck.has("gl")
                        || jsonCheck.has("bl");

            } catch (JSONException e) {
                BeltaraLogUtils.e(TAG, "isBeltaraMessage: Unable to parse remote message", e);
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            BeltaraRequest.postCrash(e.getMessage());
            return false;
        }

    }

    public static JSONObject createJsonObject(String data) {
        // Returns null both for an empty string and for text that is not a JSON object, so callers
        // cannot tell the two apart; a null argument throws NullPointerException.
        if (!data.equals("")) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static boolean hasMediaSessionCompat() {
        try {
            // Looks up the support library's MediaSessionCompat by name, so callers can check for
            // it before use and get false, not a crash, when the class is absent.
            Class.forName("android.support.v4.media.session.MediaSessionCompat");
            return true;
        } catch (ClassNotFoundException ex) {
            BeltaraLogUtils.e(TAG, "No MediaSessionCompat!" + ex);
            ex.printStackTrace();
            return false;
        }
    }
}
