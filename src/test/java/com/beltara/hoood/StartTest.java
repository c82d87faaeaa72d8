/*
 * Checks start-up: the host's content provider sets the SDK's context, init stores the key and a
 * unique id, and without that context init does nothing.
 */
package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void theHostsProviderStartsTheSdkAndInitStoresKeyAndUniqueId() {
        assertTrue(BeltaraHoood.getContext() != null);
        BeltaraHoood.push().init("some-key");
        assertEquals("some-key", BeltaraPrefManager.getUtm());
        String id = BeltaraPrefManager.getUniqueId();
        // The id is 36 characters long, and a second init with the same key keeps it rather than
        // making a new one.
        assertEquals(36, id.length());
        BeltaraHoood.init("some-key");
        assertEquals("the unique id is kept", id, BeltaraPrefManager.getUniqueId());
    }

    @Test
    public void initWithoutKeyTakesTheManifestsMetaData() {
        BeltaraHoood.init();
        assertEquals("example-api-key", BeltaraPrefManager.getUtm());
    }

    @Test
    public void nothingHappensBeforeTheProviderHasRun() throws Exception {
        java.lang.reflect.Field context = BeltaraHoood.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // Clearing mContext returns the SDK to its state before the provider ran.
        context.set(null, null);
        BeltaraHoood.push().init("some-key");
        assertNotEquals("some-key", BeltaraPrefManager.getUtm());
    }
}
