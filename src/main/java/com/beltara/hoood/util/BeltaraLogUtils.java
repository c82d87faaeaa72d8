/*
 * Static pass-throughs to android.util.Log at debug, info, warn and error levels, with no
 * filtering or formatting. The overloads of d and e that take no tag use the fixed tag.
 */
package com.beltara.hoood.util;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log; the calls without a tag log under "BeltaraHoood".
 */
public class BeltaraLogUtils {

    private static final String TAG = "BeltaraHoood";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
