package com.beltara.hoood.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the count on the app's launcher icon through the launcher badge broadcast.
 */
public class BeltaraBadger {

    private static final String TAG = BeltaraBadger.class.getSimpleName();

    public static void setBadge(Context context, int count) {
        ComponentName component = BeltaraUtils.getComponent(context);
        // Without a launchable component there is nothing to badge, and nothing is sent.
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        // Addressed to the default launcher when there is one.
        String launcher = BeltaraUtils.getResolverInfo(context);
        // setPackage limits delivery to that launcher. Without a default launcher, the broadcast
        // goes to every receiver of the action.
        if (launcher != null) {
            intent.setPackage(launcher);
        }
        BeltaraLogUtils.d(TAG, "setBadge() count: " + count + ", launcher: " + launcher);
        context.sendBroadcast(intent);
    }
}
