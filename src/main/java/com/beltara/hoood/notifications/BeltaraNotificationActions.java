/*
 * Handles broadcasts from notification interactions. Each intent is resolved to an action string,
 * the badge count is lowered, and a switch picks the handling. A click fires click trackers and
 * reports the click, opening the notification's URL unless custom action buttons are on. The yes
 * and no/custom buttons close the notification, then either open a URL and report a click or
 * dismissal, or in custom mode hand on the raw actions string. A swipe-away reports dismissal, and
 * a multi-message intent re-renders the notification at its stored page. Exceptions are printed
 * and swallowed.
 */
package com.beltara.hoood.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.webkit.URLUtil;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

/**
 * BeltaraNotificationActions
 */

public class BeltaraNotificationActions extends BroadcastReceiver {

    public static final String TAG = BeltaraNotificationActions.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The try covers the whole handler, so a bad extra or a failed activity start is printed
        // rather than crashing the receiver.
        try {
            String action = BeltaraUtils.notification(context, intent);

            // A null action stops here, before the badge is changed.
            if (action == null) {
                BeltaraLogUtils.w(TAG, "Intent action not defined");
                return;
            }
            // Defaults to 0 when the extra is absent; only the button branches use it.
            int notificationId = intent.getIntExtra(".BELTARA_NOTIFICATION_ID", 0);
            // Update badge count
            // The badge is decremented by one for every recognised action, including dismissals
            // and multi-message paging.
            BeltaraUtils.setBadgeCount(context, BeltaraPrefManager.getNotificationCount() - 1);

            BeltaraLogUtils.d(TAG, String.format("Received intent with action %s", action));

            // Unrecognised actions hit default and do nothing further, though the badge was
            // already lowered.
            switch (action) {
                case ".BELTARA_NOTIFICATION_ACTION_CLICK": // Notification Click
                    getClickTracker(intent);
                    // In custom-button mode no browser opens, but the click is still reported.
                    if (!BeltaraHoood.notification().isCustomActionButtons()) {
                        openBrowser(context, intent);
                    }
                    BeltaraUtils.sendNotificationClicked(context, intent.getParcelableExtra("beltara_object"));
                    break;
                case ".BELTARA_NOTIFICATION_ACTION_DELETE": // Notification Dismissal
                    BeltaraUtils.sendNotificationDismissed(context);
                    break;
                case ".BELTARA_NOTIFICATION_BUTTON_ACTION_YES": // Action Button Click
                    closeNotification(context, notificationId);
                    getClickTracker(intent);
                    if (!BeltaraHoood.notification().isCustomActionButtons()) {
                        String url = intent.getStringExtra("url");
                        // The button's own url extra takes precedence; without a valid one, the
                        // URL in the parcelled notification object is tried.
                        if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
                            openBrowser(context, url);
                        } else {
                            openBrowser(context, intent);
                        }
                        BeltaraUtils.sendNotificationClicked(context, intent.getParcelableExtra("beltara_object"));
                    } else {
                        // Custom mode passes the raw actions string on and reports neither click
                        // nor dismissal.
                        BeltaraUtils.sendBeltaraActionButtons(context, intent.getStringExtra("actions"));
                    }
                    break;
                case ".BELTARA_NOTIFICATION_BUTTON_ACTION_NO": // Action Button Dismissal
                case ".BELTARA_NOTIFICATION_BUTTON_ACTION_CUSTOM": // Custom
                    // The no and custom buttons share this branch: a valid url extra is opened
                    // before the dismissal is reported.
                    closeNotification(context, notificationId);
                    if (!BeltaraHoood.notification().isCustomActionButtons()) {
                        String url = intent.getStringExtra("url");
                        if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
                            openBrowser(context, url);
                        }
                        BeltaraUtils.sendNotificationDismissed(context);
                    } else {
                        BeltaraUtils.sendBeltaraActionButtons(context, intent.getStringExtra("actions"));
                    }
                    break;
                case ".BELTARA_NOTIFICATION_ACTION_MULTI_MESSAGE": // Multi Message
                    if (intent.getExtras() != null) {
                        Bundle multiMessageExtras = intent.getExtras().getBundle("beltara_m_m_extras");
                        if (multiMessageExtras != null) {
                            // Bundle.getInt yields 0 when the index key is missing, so the first
                            // page is rendered.
                            int index = multiMessageExtras.getInt("beltara_m_m_index");
                            new BeltaraNotificationRenderer(context).renderMultiMessageNotification(multiMessageExtras, index);
                        } else {
                            BeltaraLogUtils.e(TAG, "Received intent doesn't have set [beltara_m_m_extras] value");
                        }
                    } else {
                        BeltaraLogUtils.e(TAG, "Received intent doesn't have extras!");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the notification url on browser
     *
     * @param context
     * @param intent
     */
    private void openBrowser(Context context, Intent intent) {
        // A missing object, or an empty or invalid URL in it, opens nothing.
        BeltaraNotificationObject notificationObject = intent.getParcelableExtra("beltara_object");
        if (notificationObject == null) {
            BeltaraLogUtils.e(TAG, "openBrowser notificationObject is NULL!");
            return;
        }
        String browserUrl = notificationObject.getUrl();
        BeltaraLogUtils.d(TAG, "browserUrl: " + browserUrl);
        if (browserUrl != null && browserUrl.length() > 0 && URLUtil.isValidUrl(browserUrl)) {
            openBrowser(context, browserUrl);
        }
    }

    /**
     * Open url on browser
     *
     * @param context
     * @param url
     */
    private void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Android requires this flag when an activity is started from a non-Activity context such
        // as this receiver's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Send get request to click tracker
     *
     * @param intent
     */
    private void getClickTracker(Intent intent) {
        // Click trackers come from the parcelled notification object; without the object or its
        // list, no request is sent.
        BeltaraNotificationObject notificationObject = intent.getParcelableExtra("beltara_object");
        if (notificationObject == null || notificationObject.getClickTrackerArray() == null) {
            BeltaraLogUtils.e(TAG, "getTrackerObj notificationObject is NULL!");
            return;
        }

        // Each non-empty, valid tracker URL gets one request; other entries are skipped.
        for (int i = 0; i < notificationObject.getClickTrackerArray().size(); i++) {
            String url = notificationObject.getClickTrackerArray().get(i);
            BeltaraLogUtils.i(TAG, "Click tracker: " + url);
            if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
                BeltaraRequest.getTracker(url);
            }
        }
    }

    /**
     * Close Beltara action buttons notification
     *
     * @param context
     * @param notificationId
     */
    private void closeNotification(Context context, int notificationId) {

        BeltaraLogUtils.d(TAG, "closeNotification() called with: context = [" + context + "], notificationId = [" + notificationId + "]");

        // 0 is the default for a missing id extra and is never cancelled.
        if (notificationId != 0) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
    }
}
