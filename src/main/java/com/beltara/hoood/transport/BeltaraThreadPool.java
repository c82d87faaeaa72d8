/*
 * Shares one lazily created executor with a fixed thread count equal to the processor count, for
 * background work. Runnables are queued with execute, and Bitmap-producing Callables with submit,
 * which returns a Future.
 */
package com.beltara.hoood.transport;

import android.graphics.Bitmap;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BeltaraThreadPool {
    private static final String TAG = BeltaraThreadPool.class.getSimpleName();
    private static BeltaraThreadPool mPool;
    private ExecutorService mPoolExecutor;

    /**
     * Synchronized, so two threads calling at once share one pool.
     */
    public static synchronized BeltaraThreadPool getInstance() {
        if (mPool == null) {
            mPool = new BeltaraThreadPool();
            return mPool;
        }
        return mPool;
    }

    public BeltaraThreadPool() {
        BeltaraLogUtils.i(TAG, "pool size: " + Runtime.getRuntime().availableProcessors());
        mPoolExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    public synchronized void add(Runnable runnable) {
        try {
            // Checks the static instance, so add on a pool made directly with new does nothing
            // until getInstance has created the shared one.
            if (mPool != null) {
                mPoolExecutor.execute(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If execute throws, the task is dropped and BeltaraHoood.mSendUser is set to true.
            if (!BeltaraHoood.mSendUser) {
                BeltaraHoood.mSendUser = true;
            }
        }
    }

    public synchronized Future<Bitmap> add(Callable<Bitmap> callable) {
        try {
            if (mPool != null) {
                // Callers get null when no shared pool exists or submit throws, so they must check
                // before calling get.
                return mPoolExecutor.submit(callable);
            } else return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
