/*
 * Tests the session lifecycle that MainActivity drives. The SDK waits for the answer to the
 * permission request, then requests each module after its delay, and sends stats one second after
 * the last activity stops. The main looper's clock is moved forward with idleFor to step past each
 * delay. The short real sleeps let background web service work reach the stub.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milerix.example.MainActivity;
import com.milerix.stub.StubServer;
import com.milerix.util.APPrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class SessionTest extends SdkTestBase {

    @Test
    public void sessionStartsAfterThePermissionAnswerAndEndsOneSecondAfterTheLastStop() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The permission is requested at setup, and the session waits for the answer before it
        // starts.
        assertTrue(shadowOf(controller.get()).getLastRequestedPermission() != null);
        // The pause and idle give any early request time to arrive, so the zero launch count and
        // the empty configuration list are meaningful.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, APPrefUtils.readInteger(APConst.PREFS_COMPTEUR_LANCEMENT, 0));
        assertTrue(StubServer.requests(APConst.ACTION_CONFIGURATION).isEmpty());

        // Pausing and resuming stands for the user answering the permission dialog.
        controller.pause().resume();
        assertTrue(received(APConst.ACTION_CONFIGURATION));
        assertEquals(1, APPrefUtils.readInteger(APConst.PREFS_COMPTEUR_LANCEMENT, 0));
        // every active module starts after its delay
        assertTrue(received(APConst.ACTION_DEVICE));
        // The clock is moved forward in steps. Version and dialog are checked after 1 s, the ad
        // after 3 s in all, and the poll after 4 s. The poll's question then shows as a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(received(APConst.ACTION_VERSION));
        assertTrue(received(APConst.ACTION_DIALOG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(received(APConst.ACTION_AD));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(received(APConst.ACTION_POLL));
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Quelle rubrique préférez-vous ?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));

        controller.pause().stop();
        // At 999 ms after the stop no stat has been sent. One more millisecond triggers the post,
        // which contains an open entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Thread.sleep(200);
        assertTrue(StubServer.requests(APConst.ACTION_STAT).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(received(APConst.ACTION_STAT));
        assertTrue(StubServer.requests(APConst.ACTION_STAT).get(0).params.get("data").contains("\"open\":[["));
    }

    @Test
    public void withNothingToAskTheSdkStartsAtOnceAndAQuickRestartKeepsTheSession() throws Exception {
        // With a target SDK of 22 there is no runtime permission to ask for, so the configuration
        // request goes out at setup.
        app.getApplicationInfo().targetSdkVersion = 22;
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(received(APConst.ACTION_CONFIGURATION));

        // switching activities: the list is empty for a moment only
        first.pause().stop();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds pass with no stat and still only one configuration request. The stop and
        // restart were taken as one session, and the second activity is the current one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubServer.requests(APConst.ACTION_STAT).isEmpty());
        assertEquals(1, StubServer.requests(APConst.ACTION_CONFIGURATION).size());
        assertEquals(second.get(), current());
        assertFalse(second.get().isFinishing());
    }
}
