/*
 * Tests the rating prompt from APNoteManager. After the start delay, in seconds, an alert asks
 * whether the user likes the app. The positive button opens the store page for the app's package
 * and stores PREFS_A_NOTE as true, after which a new launch does not ask again. The negative
 * button only closes the alert.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.milerix.example.MainActivity;
import com.milerix.manager.note.APNoteManager;
import com.milerix.util.APPrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class NoteTest extends SdkTestBase {

    @Test
    public void ratingOpensTheStorePageAndTheNextSessionAsksNoMore() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        APNoteManager.start(2);
        // With start(2), the prompt is shown once two seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = alertTitled("Vous aimez cette application ?");
        assertEquals("Plus tard", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store link uses the market scheme with the example app's package.
        assertEquals("market://details?id=com.milerix.example", shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(APPrefUtils.readBoolean(APConst.PREFS_A_NOTE, false));

        // The activity is paused and stopped, and a second passes before a new one is built; that
        // new one then fetches the configuration again.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        // Clears recorded dialogs, so the last check sees only what the second launch showed.
        org.robolectric.shadows.ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(received(APConst.ACTION_CONFIGURATION));
        settle();
        // Six seconds are long enough for a prompt from this launch to appear if it were still
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertNull(alertTitled("Vous aimez cette application ?"));
    }

    @Test
    public void laterOnlyCloses() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        APNoteManager.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = alertTitled("Vous aimez cette application ?");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Unlike rating, Later leaves PREFS_A_NOTE reading false.
        assertFalse(APPrefUtils.readBoolean(APConst.PREFS_A_NOTE, false));
        shadowOf(app).getNextStartedActivity(); // the SDK's permission request
        // After that one intent nothing else was started, so no store page was opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
