package com.beltara.hoood.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

/**
 * Dispatches SDK broadcasts to the abstract callbacks; subclasses implement each event.
 */
public abstract class BeltaraNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = BeltaraNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is resolved by BeltaraUtils.notification; a null result is logged and the
        // broadcast is dropped.
        String action = BeltaraUtils.notification(context, intent);

        if(action == null) {
            BeltaraLogUtils.e(TAG, "Intent action not defined");
            return;
        }

        BeltaraLogUtils.d(TAG, String.format("Received intent with action %s", action));

        // Case labels start with a dot, so the resolved action must be in that suffix form for a
        // match.
        switch(action){
            case ".BELTARA_NOTIFICATION_TOKEN":
                String token = intent.getStringExtra("token");
                beltaraNewToken(token, context);
                break;

            case ".BELTARA_NOTIFICATION_USER":
                // The RemoteMessage extra may be null if the intent lacks it; the subclass
                // receives it as is.
                RemoteMessage remoteMessage = intent.getParcelableExtra("beltara_user_notification_object");
                beltaraNotificationUser(remoteMessage, context);
                break;

            case ".BELTARA_NOTIFICATION_RECEIVED":
                // Received and click events share the "beltara_object" extra key.
                BeltaraNotificationObject beltaraNotificationObject = intent.getParcelableExtra("beltara_object");
                beltaraNotificationReceived(beltaraNotificationObject, context);
                break;

            case ".BELTARA_NOTIFICATION_CLICK":
                BeltaraNotificationObject beltaraNotificationClickObject = intent.getParcelableExtra("beltara_object");
                beltaraNotificationClick(beltaraNotificationClickObject, context);
                break;

            case ".BELTARA_NOTIFICATION_ACTION_BUTTONS":
                String actionButtons = intent.getStringExtra("beltara_action_buttons");
                beltaraNotificationActionButtons(actionButtons, context);
                break;

            case ".BELTARA_NOTIFICATION_DISMISSED":
                // Dismissal carries no payload, only the context.
                beltaraNotificationDismissed(context);
                break;

            case ".BELTARA_NOTIFICATION_MULTI_MESSAGE_RECEIVED":
                // No context or payload is passed for multi message events.
                beltaraNotificationMultiMessageReceived();
                break;

            case ".BELTARA_NOTIFICATION_CUSTOM_ACTION":
                String customAction = intent.getStringExtra("beltara_custom_action");
                beltaraNotificationCustomAction(customAction, context);
                break;

            default:
                // Unknown actions are logged and ignored rather than treated as errors.
                BeltaraLogUtils.w(TAG, String.format("Ignoring intent with unsupported action %s", action));
                return;
        }
    }

    /**
     * This method is called when a new push token is obtained.
     * @param token the new token.
     * @param context
     */
    public abstract void beltaraNewToken(String token, Context context);

    /**
     * This method is called when a user notification message is received
     * @param remoteMessage
     * @param context
     */
    public abstract void beltaraNotificationUser(RemoteMessage remoteMessage, Context context);

    /**
     * This method is called when a notification is received
     * @param notificationObject
     * @param context
     */
    public abstract void beltaraNotificationReceived(BeltaraNotificationObject notificationObject, Context context);

    /**
     * This method is called when the user clicks a notification
     * @param notificationObject
     * @param context
     */
    public abstract void beltaraNotificationClick(BeltaraNotificationObject notificationObject, Context context);

    /**
     * This method is called when the user clicks action buttons
     * @param actionButtons
     * @param context
     */
    public abstract void beltaraNotificationActionButtons(String actionButtons, Context context);

    /**
     * This method is called when the notification is dismissed by the user
     * @param context
     */
    public abstract void beltaraNotificationDismissed(Context context);

    /**
     * This method is called when a new multi message notification is received
     */
    public abstract void beltaraNotificationMultiMessageReceived();

    /**
     * This method is called when a custom action of the notification is triggered
     * @param action
     * @param context
     */
    public abstract void beltaraNotificationCustomAction(String action, Context context);

}
