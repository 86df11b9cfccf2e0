/*
 * Tests APDialogManager. After the delay given to start, in seconds, it asks the stub service for
 * a message and shows it as an AlertDialog with a title, the text, a Close button and a neutral
 * button that opens a link. An empty answer or a failed call shows no dialog at all.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.milerix.example.MainActivity;
import com.milerix.manager.dialog.APDialogManager;
import com.milerix.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class DialogTest extends SdkTestBase {

    @Test
    public void theServersMessageIsShownAfterTheDelayWithItsLink() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // start(1) waits one second. At 999 ms no request has gone out, and the final 1 ms
        // triggers it.
        APDialogManager.start(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(StubServer.requests(APConst.ACTION_DIALOG).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", shadowOf(dialog).getTitle().toString());
        assertEquals("Bienvenue dans l'application de démonstration.", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The neutral button opens the message's link through a started activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://demo.apnl.ws/news/", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEmptyOrFailedAnswerShowsNothing() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // An empty JSON object stands for an answer with no message in it.
        StubServer.override("dialog.json", "{}");
        APDialogManager.start(0);
        assertTrue(received(APConst.ACTION_DIALOG));
        settle();
        // The stub does not serve this app name, so the second call fails.
        MileRixManager.getInstance().getLocalConfiguration().setAppName("unknown");
        APDialogManager.start(0);
        settle();
        // Neither the empty answer nor the failure left an alert behind.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
