/*
 * Single-method contract: given a context, URL and int type, return a bitmap.
 */
package com.beltara.hoood.images;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Image Loading interface
 */
public interface IBeltaraImageLoader {
    Bitmap getBitmapFromUrl(Context context, String url, int type);
}
