package com.beltara.hoood.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Disk Image Cache Class
 */
class BeltaraDiskCache {

    private static final String TAG = BeltaraDiskCache.class.getSimpleName();
    private final DiskLruCache diskLruCache;

    /**
     * @param diskCacheDir        directory for Disk Cache files
     * @param appVersion          App Version
     * @param valueCount          number of allowed values to be stored for one key
     * @param diskCacheSize       disc cache size
     * @throws IOException
     */
    BeltaraDiskCache(File diskCacheDir, int appVersion, int valueCount, long diskCacheSize) throws IOException {
        diskLruCache = DiskLruCache.open(diskCacheDir, appVersion, valueCount, diskCacheSize);
    }


    /**
     * Retrieve image from disk cache
     * @param key key to find image
     * @return Bitmap
     */
    Bitmap getBitmapFromDiskCache(String key) {
        // Cache keys are the decimal hashCode of the URL, so they can be negative. All three
        // methods apply the same mapping, so their keys always match.
        key = getIntegerValue(key);
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskLruCache.get(key);
            if (snapshot != null) {
                // Index 0 is the only value slot, because the loader opens this cache with one
                // value per key. Undecodable data yields a null bitmap, which is returned without
                // logging.
                return BitmapFactory.decodeStream(snapshot.getInputStream(0));
            }
        } catch (Throwable e) {
            BeltaraLogUtils.e(TAG, "Failed to get bitmap from disk cache for key " + key);
            BeltaraRequest.postCrash(e.getMessage());
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        // Reached on a cache miss or after a failure, since any Throwable above is logged and
        // reported rather than thrown.
        BeltaraLogUtils.w(TAG, "Failed to load image from disk cache: " + key);
        return null;
    }

    /**
     * Add image to Disk Cache
     * @param key key to save the image with
     * @param bitmap
     */
    void addBitmapToDiskCache(String key, Bitmap bitmap) {
        key = getIntegerValue(key);
        OutputStream out = null;
        try {
            DiskLruCache.Editor editor = diskLruCache.edit(key);
            out = editor.newOutputStream(0);
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // Commit comes after the stream is closed, so the entry is published only once it has
            // been fully written.
            editor.commit();
        } catch (Throwable e) {
            BeltaraLogUtils.e(TAG, "Error while producing output stream or compressing bitmap for key " + key);
            BeltaraRequest.postCrash(e.getMessage());
        } finally {
            // This second close covers the path where compress or flush threw before the close in
            // the try block.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                BeltaraLogUtils.e(TAG, "Exception while closing disk cache output stream for key" + key, e);
                BeltaraRequest.postCrash(e.getMessage());
            }
        }

    }

    /**
     * Check if the image exists in the cache
     * @param key
     * @return
     */
    boolean doesDiskCacheForKeyExist(String key) {
        key = getIntegerValue(key);
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskLruCache.get(key);
            // A cache error falls through to false, so callers treat it as "not cached".
            return snapshot != null;
        } catch (Throwable e) {
            BeltaraLogUtils.e(TAG, "Error while retrieving disk for key " + key);
            BeltaraRequest.postCrash(e.getMessage());
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return false;
    }

    /**
     * Generate calculated unique key that we save to Disk cache
     * @param s
     * @return String
     */
    private String getIntegerValue(String s) {
        return Integer.toString(s.hashCode());
    }

}
