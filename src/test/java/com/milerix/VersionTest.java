/*
 * Drives APVersionManager against the stub's version.json: a newer version from the store opens
 * its URL, an equal version shows no dialog, and a forced update cannot be dismissed and its
 * downloaded package, not signed as the installed app, is deleted rather than installed.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.milerix.manager.version.APVersionManager;
import com.milerix.stub.StubServer;
import com.milerix.util.APLog;

import com.milerix.example.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class VersionTest extends SdkTestBase {

    /**
     * Starts a version check with no delay, waits until the stub has received it and the web
     * service client has settled, then returns the last alert dialog shown, or null if the check
     * showed none.
     */
    private AlertDialog check() throws Exception {
        // an activity is current; the permission request keeps the session's own modules away
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared here so a null result means this check showed no dialog, not that an older one
        // is found.
        ShadowAlertDialog.reset();
        APVersionManager.start(0);
        assertTrue(received(APConst.ACTION_VERSION));
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The main looper is idled after the click so the work the button posts runs before the test
     * goes on.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerVersionFromTheStoreOpensItsUrl() throws Exception {
        AlertDialog dialog = check();
        // The app's own version, 1.0, is sent as the "current" parameter that the service compares
        // with its latest.
        assertEquals("1.0", StubServer.requests(APConst.ACTION_VERSION).get(0).params.get("current"));
        assertEquals("Une nouvelle version est disponible.", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://demo.apnl.ws/files/update.apk", open.getDataString());
    }

    @Test
    public void noNewerVersionNoDialog() throws Exception {
        // The latest version equals the current 1.0, so no update is offered and no dialog is
        // shown.
        StubServer.override("version.json", "{\"latest\": \"1.0\", \"url\": \"\", \"from_store\": true, \"message\": \"\", \"forced\": false}");
        assertNull(check());
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndAPackageNotSignedAsTheAppIsDeleted() throws Exception {
        // Robolectric reads no archive's signatures, so it never matches the installed app here
        String forced = "{\"latest\": \"1.1\", \"url\": \"https://demo.apnl.ws/files/update.apk\", \"from_store\": false, \"message\": \"Mise a jour\", \"forced\": true}";
        StubServer.override("version.json", forced);
        AlertDialog dialog = check();
        assertFalse(shadowOf(dialog).isCancelable());
        // The download is expected in the external cache directory under the URL's last path
        // segment.
        File downloaded = new File(app.getExternalCacheDir(), "update.apk");
        // ALWAYS makes the refusal message reach the log whatever the debuggable state; AUTO is
        // put back just after.
        APLog.setAPLogType(APLog.Display.ALWAYS);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The dialog shown last after the click being dismissed marks the end of the download.
        assertTrue(idleUntil(() -> shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).hasBeenDismissed()));
        APLog.setAPLogType(APLog.Display.AUTO);
        // downloaded whole, but the installed app is not signed with the package's certificate:
        // deleted, not installed
        boolean refused = false;
        // Any log entry carrying the refusal text is enough; the loop scans all of them.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.msg.contains("downloaded package does not match the installed application");
        }
        assertTrue(refused);
        assertFalse(downloaded.exists());
        assertNull(installer());

    }

    /**
     * getNextStartedActivity consumes each intent, so the match found is kept here and returned
     * again on a later call.
     */
    private Intent installer;

    /** The installer's intent among the activities started, if any. */
    private Intent installer() {
        // Drains every started activity and keeps the last whose type is the APK mime type; null
        // when none was started.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if ("application/vnd.android.package-archive".equals(started.getType())) {
                installer = started;
            }
        }
        return installer;
    }
}
