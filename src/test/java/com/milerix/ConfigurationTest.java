/*
 * Tests that APConfManager.start fetches the online configuration from the stub service, stores it
 * in the SDK preferences and reports through its callback. load drives one such fetch and returns
 * which callback ran. The tests check the values read back after a save and that a failed fetch
 * leaves the earlier save untouched.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milerix.manager.conf.APConfManager;
import com.milerix.manager.conf.bean.APOnlineConfiguration;
import com.milerix.util.APPrefUtils;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class ConfigurationTest extends SdkTestBase {

    /**
     * Returns "loaded" or "failed". It returns null if idleUntil gives up before either callback,
     * since that result is not asserted here.
     */
    private static String load() throws Exception {
        // The anonymous callback writes here and the method reads it back after waiting.
        final AtomicReference<String> result = new AtomicReference<String>();
        APConfManager.start(new APConfManager.OnConfigurationLoaded() {
            @Override
            public void onConfigurationLoaded() {
                result.set("loaded");
            }

            @Override
            public void onConfigurationFailed() {
                result.set("failed");
            }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theServersConfigurationIsSavedAndReadBack() throws Exception {
        assertEquals("loaded", load());
        APOnlineConfiguration saved = APOnlineConfiguration.load();
        assertEquals("online-flurry-key", saved.getFlurryKey());
        assertTrue(saved.getComponents().getAd().getActive());
        assertEquals(2, (int) saved.getComponents().getAd().getDelay());
        assertEquals(60L, (long) saved.getComponents().getDevice().getTimeoutPatch());
        assertEquals(300L, (long) saved.getComponents().getCache().getMaxAge());
        // a saved configuration loads again with the same values
        saved.save();
        // Saving again writes no "max_timeout" key, yet the cache max age of 300 survives the
        // round trip.
        assertFalse(APPrefUtils.readString("PREFS_CONFIGURATION", "").contains("max_timeout"));
        assertEquals(300L, (long) APOnlineConfiguration.load().getComponents().getCache().getMaxAge());
    }

    @Test
    public void anErrorKeepsTheSavedConfiguration() throws Exception {
        assertEquals("loaded", load());
        // an app name the service does not know: no answer
        MileRixManager.getInstance().getLocalConfiguration().setAppName("unknown");
        // The second fetch fails. The check below then shows the key from the first load is still
        // what load() reads back.
        assertEquals("failed", load());
        assertEquals("online-flurry-key", APOnlineConfiguration.load().getFlurryKey());
    }
}
