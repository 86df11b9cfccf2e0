/*
 * Robolectric tests of the full-screen ad. showAd queries the stub service with the current
 * location and the HOME tag, and the ad then appears as a Dialog whose content holds an image or a
 * WebView. The helpers wait for the latest dialog and reach its layout. The tests check the
 * click-through, the timed close, the HTML close control, and that disabling the ad on launch
 * keeps a session start from asking for one.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.milerix.example.MainActivity;
import com.milerix.manager.location.APLocationManager;
import com.milerix.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AdTest extends SdkTestBase {

    /**
     * The test fails here if no dialog appears while idleUntil runs. Otherwise it returns the most
     * recent dialog.
     */
    private static Dialog shownAd() throws Exception {
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The ad's layout is the first child of the window's content frame. Its child 0 is the image
     * or page, and in the HTML case child 1 is the close control.
     */
    private static ViewGroup container(Dialog ad) {
        return (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void anImageAdIsShownFullScreenOpensItsLinkAndClosesAfterItsDuration() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MileRixManager.getInstance().showAd();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = shownAd();
        StubServer.Request request = StubServer.requests(APConst.ACTION_AD).get(0);
        // No location fix is set in this test, so the latitude goes out as "0".
        assertEquals("0", request.params.get("lat"));
        assertEquals("HOME", request.params.get("tag"));
        // The picture was fetched exactly once from the stub before the image had a drawable.
        assertEquals(1, StubServer.requests("/files/ad.png").size());
        ImageView image = (ImageView) container(ad).getChildAt(0);
        assertTrue(image.getDrawable() != null);
        image.performClick();
        // Tapping the image starts an activity whose data is the ad's link.
        assertEquals("https://demo.apnl.ws/promo/", shadowOf(main.get()).getNextStartedActivity().getDataString());

        // The close falls at 5000 ms on the looper clock. At 4900 ms the dialog still shows, and
        // after 100 ms more it has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(ad.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ad.isShowing());
    }

    @Test
    public void anHtmlAdLoadsItsPageAtTheLastFixAndItsIconClosesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        // Puts a fix straight into the manager's static field by reflection, so the ad request
        // reads it without any provider update.
        setStatic(APLocationManager.class, "maLocation", fix);
        // For this test only, the ads answer becomes one HTML ad under HOME with an empty picture
        // and a duration of "0".
        StubServer.override("ads.json", "{\"HOME\": [{\"httporimg\": \"HTML\", \"url\": \"https://demo.apnl.ws/promo/\", \"picture\": \"\", \"duration\": \"0\"}]}");
        Robolectric.buildActivity(MainActivity.class).setup();
        MileRixManager.getInstance().showAd();
        Dialog ad = shownAd();
        assertEquals("48.5", StubServer.requests(APConst.ACTION_AD).get(0).params.get("lat"));
        assertEquals("2.25", StubServer.requests(APConst.ACTION_AD).get(0).params.get("lng"));
        WebView page = (WebView) container(ad).getChildAt(0);
        assertEquals("https://demo.apnl.ws/promo/", shadowOf(page).getLastLoadedUrl());
        // A single click on the second child dismisses the dialog.
        container(ad).getChildAt(1).performClick();
        assertFalse(ad.isShowing());
    }

    @Test
    public void disableAdOnLaunchingKeepsItFromTheSessionStart() throws Exception {
        // Set before startSession so that the session start already sees it.
        MileRixManager.getInstance().disableAdOnLaunching(true);
        startSession();
        assertTrue(received(APConst.ACTION_CONFIGURATION));
        // Once the configuration has arrived and three more seconds of looper time pass, the poll
        // request is made. That shows the launch flow ran, yet it sent no ad request.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(received(APConst.ACTION_POLL));
        assertTrue(StubServer.requests(APConst.ACTION_AD).isEmpty());
    }
}
