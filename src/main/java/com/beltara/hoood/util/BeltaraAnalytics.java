/*
 * Counts the app's started activities. Only the step from none to one sends the launch analytics,
 * so moving between screens sends nothing and each return from the background sends once.
 */
package com.beltara.hoood.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.beltara.hoood.BeltaraHoood;

/**
 * Counts the app's started activities; the app coming to the foreground (none started before)
 * sends the launch analytics.
 */
public class BeltaraAnalytics implements Application.ActivityLifecycleCallbacks {

    private int mStarted = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old value: 0 sends and leaves 1, while 1 just becomes 2.
        if (mStarted++ == 0) {
            BeltaraHoood.sendAnalytics();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Kept at zero or above, so a stop with no matching start cannot make the next start skip
        // sending.
        if (mStarted > 0) {
            mStarted--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
