/*
 * Tests APPollManager. start asks the stub service for a poll and shows it as a single-choice
 * AlertDialog. The positive button posts the chosen answer's id with the poll id and thanks the
 * user with a toast, the negative button posts a cancel, and an answered poll is not shown again.
 * poll runs one fetch and returns the dialog shown or null, and lastPost waits for a second poll
 * request after the fetch.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.milerix.example.MainActivity;
import com.milerix.manager.sondage.APPollManager;
import com.milerix.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PollTest extends SdkTestBase {

    /**
     * Resets recorded dialogs first, so a null result means this fetch showed nothing.
     */
    private static AlertDialog poll() throws Exception {
        ShadowAlertDialog.reset();
        APPollManager.start(0);
        assertTrue(received(APConst.ACTION_POLL));
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static StubServer.Request lastPost() throws Exception {
        // Request one is the fetch, so a second request means the answer or the cancel was posted.
        assertTrue(idleUntil(() -> StubServer.requests(APConst.ACTION_POLL).size() >= 2));
        List<StubServer.Request> requests = StubServer.requests(APConst.ACTION_POLL);
        return requests.get(requests.size() - 1);
    }

    @Test
    public void anAnswerIsPostedAndThePollIsNotOfferedAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = poll();
        assertEquals("Quelle rubrique préférez-vous ?", shadowOf(dialog).getTitle().toString());
        // Item 1 is the second answer, sent as id 8 in the tapped-answer test.
        assertEquals("Agenda", shadowOf(dialog).getItems()[1].toString());
        // no answer tapped: the pre-selected first one
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StubServer.Request answer = lastPost();
        assertEquals("POST", answer.method);
        assertEquals("3", answer.params.get("id_sondage"));
        // The pre-selected first answer of poll 3 has id 7.
        assertEquals("7", answer.params.get("id_sondage_answer"));
        assertEquals("Merci d'avoir répondu au sondage !", ShadowToast.getTextOfLatestToast());

        // Once the poll is answered, a second fetch shows no dialog.
        assertNull(poll());
    }

    @Test
    public void aTappedAnswerIsTheOneSent() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = poll();
        // Tapping item 1 moves the selection away from the pre-selected first answer.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8", lastPost().params.get("id_sondage_answer"));
    }

    @Test
    public void cancellingPostsCancel() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        poll().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StubServer.Request cancel = lastPost();
        assertEquals("3", cancel.params.get("id_sondage"));
        assertEquals("1", cancel.params.get("cancel"));
        // The cancel post reaches the SDK's service host, not the app's own host seen in the
        // legacy client tests.
        assertEquals("sdk-demo.apnl.ws", cancel.host);
    }
}
