package com.beltara.hoood.images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;

import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.transport.BeltaraThreadPool;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * BeltaraLruImageLoader class manages all image retrieval from disc, memory, web
 */
public class BeltaraLruImageLoader implements IBeltaraImageLoader {

    private static final String TAG = BeltaraLruImageLoader.class.getSimpleName();

    private LruCache<String, Bitmap> memoryCache;
    private BeltaraDiskCache beltaraDiskCache;
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;
    /**
     * 1024 * 1024 * 5 = 5,242,880 bytes.
     */
    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
    private static final String DISK_CACHE_SUBDIR = "beltara.imageloader.disk.cache";

    /**
     * Constructor
     *
     * @param context
     */
    public BeltaraLruImageLoader(Context context) {

        // With a null context, neither cache is created. Every lookup then misses, and every
        // request downloads.
        if (context == null) {
            return;
        }
        try {
            // This value is a byte budget, because sizeOf below counts bytes.
            int cacheSize = BeltaraImageHelper.getImageLoaderCacheSize();

            // Set up memory cache sized by byte count of the stored bitmaps
            memoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // For example, a 100x100 ARGB_8888 bitmap counts as 40,000 bytes against the
                    // budget.
                    return bitmap.getByteCount();
                }
            };
            File diskCacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
            // The disk cache opens in the background. Until it finishes, diskCacheStarting stays
            // true and disk lookups return null instead of blocking.
            new InitDiskCacheTask().execute(diskCacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieve local image from caches
     * @param url The core url of the image
     * @return Bitmap
     */
    private Bitmap getLocalBitmap(String url) {

        // Without a memory cache, the disk cache is not consulted either.
        if (memoryCache != null) {
            Bitmap bitmap = getBitmapFromMemoryCache(url);
            if (bitmap != null) {
                return bitmap;
            } else {
                bitmap = getBitmapFromDiskCache(url);
                if (bitmap != null) {
                    // Promoting a disk hit into memory lets the next lookup skip disk decoding.
                    putBitmapToMemoryCache(url, bitmap);
                    return bitmap;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Get image from memory cache
     * @param url The core url of the image
     * @return Bitmap
     */
    private Bitmap getBitmapFromMemoryCache(String url) {

        if (memoryCache != null) {
            return memoryCache.get(url);
        }
        return null;
    }

    /**
     * Save image to memory cache
     * @param url Key to find / store the image
     * @param bitmap
     */
    private void putBitmapToMemoryCache(String url, Bitmap bitmap) {
        if (memoryCache != null) {
            memoryCache.put(url, bitmap);
        }
    }

    /**
     * Retrieve image from disk cache if it exists
     * @param url Key to find image
     * @return
     */
    private Bitmap getBitmapFromDiskCache(String url) {

        // The lock orders these reads after InitDiskCacheTask has assigned beltaraDiskCache.
        synchronized (diskCacheLock) {
            if (diskCacheStarting) {
                return null;
            }

            // The existence check and the read happen under one lock, so no other put through this
            // loader can run between them.
            if (beltaraDiskCache != null && beltaraDiskCache.doesDiskCacheForKeyExist(url)) {
                return beltaraDiskCache.getBitmapFromDiskCache(url);
            }
        }
        return null;
    }

    /**
     * Download image if no local cache for the image
     * @param context
     * @param imageUri
     * @param destinationType
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private Bitmap downloadBitmap(Context context, String imageUri, int destinationType) throws ExecutionException, InterruptedException {
        Callable<Bitmap> c = new BeltaraImageCallable(context, imageUri, destinationType);
        Future<Bitmap> task = BeltaraThreadPool.getInstance().add(c);
        // Blocks the calling thread until the download finishes.
        return task.get();
    }

    /**
     * Save / add image to cache
     * @param url Key to save the image
     * @param bitmap
     */
    private void addBitmapToCache(String url, Bitmap bitmap) {

        // An existing memory entry is not replaced.
        if (getBitmapFromMemoryCache(url) == null && memoryCache != null) {
            memoryCache.put(url, bitmap);
        }

        // Disk writes share the lock with initialisation and reads. If initialisation failed,
        // beltaraDiskCache stays null and only the memory copy is kept.
        synchronized (diskCacheLock) {
            // Add to disk cache
            if (beltaraDiskCache != null && !beltaraDiskCache.doesDiskCacheForKeyExist(url)) {
                beltaraDiskCache.addBitmapToDiskCache(url, bitmap);
            }
        }
    }

    @Override
    public Bitmap getBitmapFromUrl(Context context, String urlString, int destinationType) {
        try {

            // Retrieve image from local cache if one exists
            Bitmap bitmap = getLocalBitmap(urlString);

            if (bitmap != null) {
                return bitmap;
            }

            // Download image from Server
            bitmap = downloadBitmap(context, urlString, destinationType);

            // Add image to cache
            if (bitmap != null) {
                addBitmapToCache(urlString, bitmap);
            }
            return bitmap;
        } catch (Throwable e) {
            BeltaraLogUtils.e(TAG, "Failed to get bitmap from url. Url: " + urlString + "][" + e.getMessage() + "]");
            BeltaraRequest.postCrash(e.getMessage());
            return null;
        }
    }

    /**
     * Asynctask class to initialize the disk cache on a background thread
     */
    @SuppressLint("StaticFieldLeak")
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            synchronized (diskCacheLock) {

                File cacheDir = params[0];
                try {
                    // An app version of 1 and one value per key. The single value slot is why the
                    // disk cache always reads and writes index 0.
                    beltaraDiskCache = new BeltaraDiskCache(cacheDir, 1, 1, DISK_CACHE_SIZE);
                } catch (Exception e) {
                    BeltaraLogUtils.e(TAG, "Unable to create new disk cache. ", e);
                    BeltaraRequest.postCrash(e.getMessage());
                }
                // Cleared even when opening failed, so lookups proceed to the null check instead
                // of returning early forever.
                diskCacheStarting = false; // Finished initialization
                diskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }

    /**
     * Get the disk directory for caching, prefers external storage
     *
     * @param context
     * @param uniqueName
     * @return File
     */
    private static File getDiskCacheDir(Context context, String uniqueName) {

        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // Otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir().getPath() :
                        context.getCacheDir().getPath();

        // For example: "<cache dir>/beltara.imageloader.disk.cache".
        return new File(cachePath + File.separator + uniqueName);
    }
}
