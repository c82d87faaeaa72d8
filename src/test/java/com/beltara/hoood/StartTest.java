package com.beltara.hoood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initStoresKeyAndUniqueId() {
        System.out.println("context: " + BeltaraHoood.getContext());
        BeltaraHoood.push().init("some-key");
        assertEquals("some-key", BeltaraPrefManager.getUtm());
        assertFalse(BeltaraPrefManager.getUniqueId().isEmpty());
    }
}
