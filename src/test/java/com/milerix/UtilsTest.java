/*
 * Checks the SDK's utility classes inside the example host app: the log display modes and the
 * debuggable flag, the texts by locale, the stored device UID, the one-time SDK permission
 * request, and the dropping of runOnUiThread calls made with no activity. Each test starts from
 * the fresh SDK that SdkTestBase sets up, and the log mode is put back to AUTO after each one.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.milerix.example.MainActivity;
import com.milerix.util.APDeviceUtils;
import com.milerix.util.APLangUtils;
import com.milerix.util.APLog;
import com.milerix.util.APPermissionUtils;
import com.milerix.util.APPrefUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

public class UtilsTest extends SdkTestBase {

    /**
     * The display mode is static, so a test that leaves NEVER or ALWAYS set would change what the
     * following tests log.
     */
    @After
    public void restoreLogs() {
        APLog.setAPLogType(APLog.Display.AUTO);
    }

    /**
     * Counts the captured log entries whose message equals the text exactly, so a message printed
     * twice counts 2 and one never printed counts 0.
     */
    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void logsFollowTheDisplayModeAndTheDebuggableFlag() throws Exception {
        // NEVER drops the message and ALWAYS prints it, whatever the flag, so "never" is logged 0
        // times and "always" once.
        APLog.setAPLogType(APLog.Display.NEVER);
        APLog.printAPLog("TEST", "never");
        APLog.setAPLogType(APLog.Display.ALWAYS);
        APLog.printAPLog("TEST", "always");
        assertEquals(0, logged("never"));
        assertEquals(1, logged("always"));

        // AUTO: the manifest's flag (not debuggable), unless the preference says otherwise
        APLog.setAPLogType(APLog.Display.AUTO);
        APLog.printAPLog("TEST", "release");
        assertEquals(0, logged("release"));
        // The manager is cleared and onCreate runs again so the SDK initializes anew and reads the
        // debuggable flag set on the next line; without that the earlier state would still hold.
        setStatic(MileRixManager.class, "instance", null);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        APLog.printAPLog("TEST", "debuggable");
        assertEquals(1, logged("debuggable"));
        setStatic(MileRixManager.class, "instance", null);
        // The flag is still set here, yet the stored preference of false wins, so "preference" is
        // not logged.
        APPrefUtils.writeBoolean(APConst.PREF_DEBUGGABLE, false);
        app.onCreate();
        APLog.printAPLog("TEST", "preference");
        assertEquals(0, logged("preference"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void textsFollowTheLanguageWithEnglishForTheOthers() {
        assertEquals("Fermer", APLangUtils.getInstance().getString(app, APLangUtils.TextKey.CLOSE));
    }

    @Test
    @Config(qualifiers = "de")
    public void otherLanguagesFallBackToEnglish() {
        // CLOSE falls back to the English text under a German locale, while CRASH gives German
        // text, so the fallback is per key.
        assertEquals("Close", APLangUtils.getInstance().getString(app, APLangUtils.TextKey.CLOSE));
        assertTrue(APLangUtils.getInstance().getString(app, APLangUtils.TextKey.CRASH).startsWith("Ihre Anwendung"));
    }

    @Test
    public void theDeviceUidIsStoredOnceAndAnEmptyOneIsReplaced() {
        // The first call yields a UID; a stored one is returned as it is, and an empty stored
        // value gives the first UID again, which is not empty.
        String uid = APDeviceUtils.getDeviceUID();
        APPrefUtils.writeString(APConst.PREFS_DEVICEUID, "stored-uid");
        assertEquals("stored-uid", APDeviceUtils.getDeviceUID());
        APPrefUtils.writeString(APConst.PREFS_DEVICEUID, "");
        assertEquals(uid, APDeviceUtils.getDeviceUID());
        assertNotEquals("", uid);
    }

    @Test
    public void theSdkPermissionsAreAskedOncePerList() {
        // The activity is only built, with no lifecycle run; the second request is refused while
        // the first awaits its answer, and stopBeforeResponse lets it be asked again.
        Activity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertTrue(APPermissionUtils.requestSdkPermissions(activity));
        assertFalse(APPermissionUtils.requestSdkPermissions(activity));
        APPermissionUtils.stopBeforeResponse();
        assertTrue(APPermissionUtils.requestSdkPermissions(activity));
    }

    @Test
    public void runOnUiThreadIsDroppedWithNoActivity() {
        final AtomicInteger runs = new AtomicInteger();
        Runnable count = new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
        // No activity is tracked yet, so this call is dropped; after setup the second call runs
        // once the main looper idles, for a count of 1.
        MileRixManager.getInstance().runOnUiThread(count);
        Robolectric.buildActivity(MainActivity.class).setup();
        MileRixManager.getInstance().runOnUiThread(count);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
    }
}
