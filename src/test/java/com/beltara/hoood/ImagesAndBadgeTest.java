/*
 * Checks the image loader's memory, disk and network layers and its scaling, the placeholder used
 * when a notification's image fails, and the launcher badge broadcast that follows the
 * notification count. Images are served by the backend. badges() reads back, in order, the badge
 * counts broadcast so far.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.beltara.hoood.images.BeltaraImageHelper;
import com.beltara.hoood.images.BeltaraLruImageLoader;
import com.beltara.hoood.util.BeltaraUtils;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class ImagesAndBadgeTest extends SdkTestBase {

    private static final String URL = "https://t.analytics.example/img/banner.png";

    /**
     * Keeps only badge broadcasts and reads their count, or -1 when the extra is missing.
     */
    private List<Integer> badges() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .map(i -> i.getIntExtra("badge_count", -1)).collect(Collectors.toList());
    }

    @Test
    public void imagesComeFromMemoryThenDiskThenTheNetwork() throws Exception {
        backend.put("/img/banner.png", "image/png", NotificationTest.png(1800, 600));
        BeltaraLruImageLoader loader = BeltaraHoood.getBeltaraLruImageLoader();
        Thread.sleep(300);
        Bitmap downloaded = loader.getBitmapFromUrl(app, URL, BeltaraImageHelper.MAIN);
        // MAIN's limit here works out to 900: the longer side of 1800 gives a factor of 0.5, so
        // 1800x600 becomes 900x300.
        assertEquals(900, downloaded.getWidth());
        assertEquals(300, downloaded.getHeight());
        // The same object comes back, so the second load is served from memory.
        assertSame(downloaded, loader.getBitmapFromUrl(app, URL, BeltaraImageHelper.MAIN));
        BeltaraLruImageLoader next = new BeltaraLruImageLoader(app);
        Thread.sleep(300);
        // A fresh loader starts with an empty memory cache. The width is still 900 and the backend
        // saw only one GET in all, so this load came from disk.
        assertEquals(900, next.getBitmapFromUrl(app, URL, BeltaraImageHelper.MAIN).getWidth());
        assertEquals(1, backend.await("GET", "/img/banner.png", 2).size());
    }

    @Test
    public void iconsAreScaledToTheLargeIconSizeAndAFailedLoadIsNull() throws Exception {
        backend.put("/img/icon.png", "image/png", NotificationTest.png(1000, 500));
        int size = app.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        Bitmap icon = BeltaraHoood.getBeltaraLruImageLoader()
                .getBitmapFromUrl(app, "https://t.analytics.example/img/icon.png", BeltaraImageHelper.ICON);
        // The 1000x500 image is scaled so that its longer side, the width, equals the large-icon
        // size.
        assertEquals(size, icon.getWidth());
        // A URL the backend does not serve gives null rather than an exception.
        assertNull(BeltaraHoood.getBeltaraLruImageLoader()
                .getBitmapFromUrl(app, "https://t.analytics.example/img/missing.png", BeltaraImageHelper.ICON));
    }

    @Test
    public void aNotificationWhoseImageFailsShowsThePlaceholder() throws Exception {
        initPush();
        push(json("{\"title\":\"T\",\"n\":{\"image\":\"https://t.analytics.example/img/missing.png\"}}"));
        android.view.View expanded = shown().get(0).bigContentView.apply(app, new android.widget.FrameLayout(app));
        android.widget.ImageView banner = expanded.findViewById(R.id.nc_banner);
        Bitmap placeholder = ((android.graphics.drawable.BitmapDrawable) banner.getDrawable()).getBitmap();
        // The banner holds a 64-pixel-wide bitmap in place of the failed image.
        assertEquals(64, placeholder.getWidth());
    }

    @Test
    public void theBadgeFollowsTheCountWhenEnabled() {
        BeltaraHoood.push(true);
        BeltaraUtils.setBadgeCount(app, 3);
        assertEquals(3, BeltaraHoood.countNotifications());
        BeltaraHoood.setCountNotifications(2);
        // setCountNotifications adds to the count, 3 + 2 = 5, and broadcasts no badge.
        assertEquals(5, BeltaraHoood.countNotifications());
        BeltaraUtils.setBadgeCount(app, 5);
        BeltaraUtils.setBadgeCount(app, -1);
        // A negative count is ignored: neither the count nor the broadcasts change, and the
        // broadcasts stay 3 and 5.
        assertEquals(5, BeltaraHoood.countNotifications());
        assertEquals(List.of(3, 5), badges());
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        // The extras name the app's launcher component, here in the example's package.
        assertEquals("com.beltara.example", badge.getStringExtra("badge_count_package_name"));
    }

    @Test
    public void withTheBadgeDisabledTheCountIsClearedOnce() {
        BeltaraPrefManager.setNotificationCount(4);
        BeltaraUtils.setBadgeCount(app, 7);
        BeltaraUtils.setBadgeCount(app, 8);
        // With the badge disabled, the stored 4 is cleared to 0 and a single badge of 0 is
        // broadcast. The second call sends nothing more.
        assertEquals(0, BeltaraHoood.countNotifications());
        assertEquals(List.of(0), badges());
        assertTrue(BeltaraHoood.getBuilder().isBadgeDisabled());
    }
}
