/*
 * Tests what ExampleApplication.onCreate sets up. The manager is bound to the app, the local
 * configuration is stored as JSON in preferences, a default online configuration is saved on first
 * run, and Flurry starts with the online key when there is one, otherwise with the local key. It
 * also tests rebuilding the local configuration from the stored JSON.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.conf.bean.APOnlineConfiguration;
import com.milerix.util.APPrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class StartTest extends SdkTestBase {

    /**
     * Returns the message of the latest log under the FlurryAgent tag. It throws if nothing was
     * logged under that tag.
     */
    private static String lastFlurryLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void onCreateKeepsConfigurationsRegistersCallbacksAndStartsFlurry() throws Exception {
        MileRixManager manager = MileRixManager.getInstance();
        assertSame(app, manager.getApplication());
        assertEquals("demo-app-key", manager.getLocalConfiguration().getAppKey());
        assertTrue(APPrefUtils.readString(APConst.PREFS_LOCAL_CONF, "").contains("\"appKey\":\"demo-app-key\""));
        // first run: a default online configuration is created and saved
        assertNotNull(APOnlineConfiguration.load());
        assertNull(manager.getOnlineConfiguration().getFlurryKey());
        // no online key: the local one
        assertEquals("init local-flurry-key", lastFlurryLog());
        // the activity callbacks are registered
        startSession();
        assertNotNull(current());
    }

    @Test
    public void onlineFlurryKeyWinsOverTheLocalOne() throws Exception {
        APOnlineConfiguration online = new APOnlineConfiguration();
        online.setFlurryKey("online-flurry-key");
        online.save();
        app.onCreate();
        assertEquals("init online-flurry-key", lastFlurryLog());
    }

    @Test
    public void reinitIfNeededRebuildsTheLocalConfigurationFromItsJson() throws Exception {
        MileRixManager manager = MileRixManager.getInstance();
        // Setting the field to null by reflection leaves the manager without a local configuration
        // in memory.
        java.lang.reflect.Field local = MileRixManager.class.getDeclaredField("mLocalConfiguration");
        local.setAccessible(true);
        local.set(manager, null);

        // a host that is a plain Application: the configuration comes from the stored JSON
        manager.reinitIfNeeded(attach(new android.app.Application()));
        APLocalConfiguration rebuilt = manager.getLocalConfiguration();
        assertEquals("demo", rebuilt.getAppName());
        assertEquals("123456789", rebuilt.getGoogleProjectID());
        assertEquals("1.0", rebuilt.getAppVersion());
        assertTrue(rebuilt.isBadgeShowed());
    }
}
