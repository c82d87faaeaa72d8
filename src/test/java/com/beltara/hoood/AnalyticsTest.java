/*
 * Checks the launch and crash reports posted to /v1/activity. It covers which codes a first and a
 * later launch send, that analytics off sends none, and that launches failing offline are counted
 * and replayed. It also checks that an uncaught exception is reported, or not, before it reaches
 * the previous handler.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.beltara.backend.BeltaraBackend;
import com.beltara.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalyticsTest extends SdkTestBase {

    /**
     * Gathers the codes of the awaited activity posts as a set, so the check ignores their order
     * and any repeats.
     */
    private Set<Integer> codes(int count) throws Exception {
        Set<Integer> codes = new HashSet<>();
        for (BeltaraBackend.Request request : backend.await("POST", "/v1/activity", count)) {
            codes.add(request.json().getInt("code"));
        }
        return codes;
    }

    @Test
    public void theFirstLaunchSendsInstallAndOpenLaterLaunchesOpen() throws Exception {
        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        // A first launch posts two codes, 201 and 205.
        assertEquals(Set.of(201, 205), codes(2));
        // Waits for the first-launch flag to clear before the app goes to the background.
        waitFor(() -> !BeltaraPrefManager.isAppFirstLaunch());
        // The app goes to the background and comes back.
        first.pause().stop().restart().start().resume();
        List<BeltaraBackend.Request> posts = backend.await("POST", "/v1/activity", 3);
        assertEquals(3, posts.size());
        // The return from the background adds just one post, with code 205.
        assertEquals(205, posts.get(2).json().getInt("code"));
        // After a pause there are still three posts, so the resume sent no duplicate.
        Thread.sleep(300);
        assertEquals(3, backend.await("POST", "/v1/activity", 3).size());
    }

    @Test
    public void analyticsOffSendsNothing() throws Exception {
        BeltaraHoood.analytics(false);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        backend.await("POST", "/v1/users", 1);
        assertTrue(backend.await("POST", "/v1/activity", 1).isEmpty());
    }

    @Test
    public void opensFailedOfflineAreCountedAndReplayed() throws Exception {
        BeltaraPrefManager.setAppFirstLaunch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The JDK resolves host names from the file named by jdk.net.hosts.file. Emptying it makes
        // every lookup fail, and its bytes are written back in finally so later requests resolve
        // again.
        Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
        byte[] entries = Files.readAllBytes(hosts);
        try {
            shadowOf(connectivity).setDefaultNetworkActive(false);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Files.write(hosts, new byte[0]);
            BeltaraHoood.sendAnalytics();
            BeltaraHoood.sendAnalytics();
            // Both offline sends end up in the stored request count, 2.
            waitFor(() -> BeltaraPrefManager.getCountRequests() >= 2);
            assertEquals(2, BeltaraPrefManager.getCountRequests());
        } finally {
            Files.write(hosts, entries);
        }
        BeltaraHoood.sendAnalytics();
        // Back online, one send posts three: the two counted ones replayed plus the new one. The
        // count then returns to 0.
        assertEquals(3, backend.await("POST", "/v1/activity", 3).size());
        assertEquals(0, BeltaraPrefManager.getCountRequests());
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before init, so the SDK's handler wraps it and the test can see what is handed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        // The data directory reports 100 blocks in all, 20 free and 10 available. At 4096 bytes a
        // block, the crash carries tm 409600 and am 40960.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        BeltaraHoood.crash().init(KEY);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        JSONObject crash = backend.await("POST", "/v1/activity", 1).get(0).json();
        assertTrue(crash.getString("msg").contains("IllegalStateException: boom"));
        assertEquals(100 * 4096, crash.getLong("tm"));
        assertEquals(10 * 4096, crash.getLong("am"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    @Test
    public void withoutCrashAnUncaughtExceptionIsNotReported() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        // Without crash(), the exception still reaches the previous handler, but no activity post
        // is made.
        BeltaraHoood.analytics(false).init(KEY);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        assertEquals(1, handedOn.size());
        assertTrue(backend.await("POST", "/v1/activity", 1).isEmpty());
    }
}
