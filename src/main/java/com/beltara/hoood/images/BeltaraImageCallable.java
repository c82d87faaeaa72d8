/*
 * Wraps one scaled image load as a Callable, so a thread pool can run it off the caller's thread
 * and return the bitmap through a Future.
 */
package com.beltara.hoood.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltara.hoood.BeltaraRequest;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Image Callable
 */
public class BeltaraImageCallable implements Callable<Bitmap> {

    private int destinationType;
    private String imageUrl;
    private Context mContext;

    public BeltaraImageCallable(Context context, String imageUrl, int destinationType) {
        this.imageUrl = imageUrl;
        this.destinationType = destinationType;
        mContext = context;
    }

    @Override
    public Bitmap call() {
        // An IOException is reported and turned into a null result, so callers must treat null as
        // a failed load.
        try {
            return BeltaraImageHelper.getScaledBitmapFromUrl(mContext, imageUrl, destinationType, 900);
        } catch (IOException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
        }
        return null;
    }
}
