/*
 * Installs itself as the process-wide default handler, wrapping the one already there. On an
 * uncaught exception it posts the stack trace as a crash, together with the builder's
 * crash-disabled flag, then passes the exception on.
 */
package com.beltara.hoood.util;

import android.util.Log;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraRequest;

/**
 * Reports an uncaught exception as a crash, then hands it to the handler that was there before.
 */
public class BeltaraExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mPrevious;

    private BeltaraExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    public static void init() {
        // Each call wraps whatever handler is the default at that moment.
        Thread.setDefaultUncaughtExceptionHandler(new BeltaraExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        BeltaraRequest.postCrash(Log.getStackTraceString(throwable), BeltaraHoood.getBuilder().isCrashDisabled());
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
