package com.beltara.hoood.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads notification images and scales them for where they are shown.
 */
public class BeltaraImageHelper {

    /** The notification's main (banner) image. */
    public static final int MAIN = 0;
    /** The notification's icon, shown at the large-icon size. */
    public static final int ICON = 1;

    /**
     * The memory cache's budget in bytes: an eighth of what the VM may use.
     */
    public static int getImageLoaderCacheSize() {
        // Computed as a long, then capped to fit an int. For example, a 256 MiB heap gives 32 MiB.
        return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
    }

    /**
     * Downloads and decodes the image; it is scaled down, keeping its shape, so that its longer
     * side is at most maxSize pixels for MAIN, or the notification large-icon size for ICON.
     */
    public static Bitmap getScaledBitmapFromUrl(Context context, String url, int type, int maxSize) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode; throwing makes the caller see a
            // failure instead of a null bitmap.
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            // Without a context, an icon falls back to maxSize.
            int limit = type == ICON && context != null
                    ? context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
                    : maxSize;
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Images are never scaled up.
            if (longer <= limit) {
                return bitmap;
            }
            // For example, 1800x600 with a limit of 900 gives a factor of 0.5 and 900x300.
            float factor = (float) limit / longer;
            // max(1, ...) keeps a very thin image from rounding a side down to 0.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                    Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        } finally {
            // Runs after try-with-resources has closed the stream.
            connection.disconnect();
        }
    }
}
