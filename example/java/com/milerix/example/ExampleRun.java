/*
 * Runs the example app under Robolectric against the stub web service and prints what the SDK
 * shows and sends. It starts the stub and builds MainActivity, then pauses and resumes it to
 * answer the SDK's permission request. It steps the clock second by second, with a simulated
 * location at second 4, and delivers a push and replays its tap. It then reads texts and records
 * stats, stops the activity, and opens it again. The two counters are shared by printDialogs and
 * printRequests so each call prints only what appeared since the last one.
 */
package com.milerix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.milerix.manager.location.APLocationManager;
import com.milerix.manager.push.APPushManager;
import com.milerix.manager.push.services.APPushActionsService;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.manager.text.APTextManager;
import com.milerix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The start command (README): the example app under Robolectric against the stub web service,
 * printing what the SDK shows its user and what the stub received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Index in ShadowDialog.getShownDialogs of the first dialog not printed yet; it only grows.
     */
    private int dialogsPrinted;
    /**
     * Index in StubServer.requests of the first request not printed yet; it only grows.
     */
    private int requestsPrinted;

    @Test
    public void run() throws Exception {
        // Started before the activity exists, so the requests the SDK sends once it starts are
        // recorded for printRequests.
        StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("== " + app.getClass().getSimpleName() + " created (MileRixApplication.onCreate)");
        // Granted before MainActivity is built, so the permission is already held when the SDK
        // asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // setup drives the activity through create, start and resume; the printed list is the
        // permission request it recorded.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== MainActivity started; the SDK asked its permissions: "
                + String.join(", ", shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
        // Pausing and resuming stands in for the user coming back from the permission prompt.
        main.pause().resume();
        System.out.println("== permissions answered: the SDK starts");
        // Each step advances the main looper by one second and also waits real time for the web
        // service threads, then prints only what is new.
        for (int second = 1; second <= 8; second++) {
            run(1000);
            if (second == 4) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(48.8566);
                fix.setLongitude(2.3522);
                // Delivered after the fourth step's run, so anything the SDK does with it shows up
                // from the "after 4 s" prints onward.
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            }
            System.out.println("== after " + second + " s");
            printDialogs();
            printRequests();
        }

        System.out.println("== a push arrives (as the host's GCM receiver hands it on)");
        // The extras mirror APPushBean's JSON names; aps and datas carry JSON text.
        Intent push = new Intent();
        push.putExtra("idPush", "12");
        push.putExtra("message", "Nouvel article");
        push.putExtra("url", "https://demo.apnl.ws/news/");
        push.putExtra("aps", "{\"alert\": \"Un nouvel article est en ligne\"}");
        push.putExtra("datas", "[]");
        APPushManager.processPush(app, push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification posted so far is printed, and its tap is replayed.
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
            System.out.println("== the user taps it");
            // The saved intent is the one the notification's PendingIntent wraps, which is what a
            // tap would deliver.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // Starting the service directly with that intent runs onStartCommand, which passes it
            // to APPushManager.processPushActions.
            Robolectric.buildService(APPushActionsService.class, tap).create().startCommand(0, 1);
        }
        run(500);
        printDialogs();

        System.out.println("== texts from the web service");
        APTextManager.setTextHashMap("fr", null);
        // The 500 ms run lets work started by the call above complete before the keys are read.
        run(500);
        System.out.println("  welcome = " + APTextManager.stringForKey("welcome") + " (" + APTextManager.numberOfKey() + " keys)");
        APStatsManager.registerEventInMileRix("share");
        APStatsManager.registerPathInMileRix("Home", "open");
        System.out.println("  last location: " + APLocationManager.getCurrentLocation());

        System.out.println("== MainActivity stops: one second later the session ends");
        // After stop, idling one second of looper time lets the delayed session end run, and
        // run(1000) gives its request time to reach the stub.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(1000);
        printRequests();

        System.out.println("== the app is opened again: the SDK's next start sends the push registration");
        // A new controller builds a fresh MainActivity; the earlier one stays stopped.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run(3000);
        printDialogs();
        printRequests();
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(1000);
        printRequests();
    }

    /** Lets the clock and the web service calls advance. */
    private static void run(long millis) throws Exception {
        // The real-time budget is a fixed 600 ms whatever millis is. idleFor advances the looper's
        // fake clock and runs due tasks at once, but the web calls run on real threads. Idling
        // every 20 ms for 600 ms picks up the callbacks they post. For example, run(3000) moves
        // the fake clock 3 s but waits only about 0.6 s of wall time.
        long end = System.currentTimeMillis() + 600;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Alert dialogs print as title, message, any list items and their visible buttons; any other
     * dialog prints as a full-screen ad described by its content view tree. The latest toast is
     * printed on every call, not only when it is new.
     */
    private void printDialogs() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsPrinted < dialogs.size(); dialogsPrinted++) {
            Dialog dialog = dialogs.get(dialogsPrinted);
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder buttons = new StringBuilder();
                // Buttons are listed in positive, neutral, negative order.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    // A button the builder never set is null or not visible, so only set buttons
                    // are listed.
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        buttons.append(" [").append(button.getText()).append("]");
                    }
                }
                // getListView is null unless the dialog was built with items, so the items part
                // appears only for list dialogs.
                System.out.println("  dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage()
                        + (alert.getListView() == null ? "" : " | items " + String.join(", ", toStrings(shadowOf(alert).getItems()))) + buttons);
            } else {
                System.out.println("  full-screen ad: " + describe(dialog.findViewById(android.R.id.content)));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String[] toStrings(CharSequence[] items) {
        String[] strings = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = items[i].toString();
        }
        return strings;
    }

    /**
     * Walks the view tree depth first. A WebView, which is itself a ViewGroup and so is checked
     * first, becomes its last loaded URL. A group becomes its children's descriptions joined by
     * spaces, and any other view becomes its simple class name. For example, a FrameLayout holding
     * a WebView and an ImageButton gives "web view of <url> ImageButton".
     */
    private static String describe(View view) {
        if (view instanceof WebView) {
            return "web view of " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (view instanceof ViewGroup) {
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.append(describe(((ViewGroup) view).getChildAt(i))).append(' ');
            }
            // trim drops the trailing space; a group with no children gives an empty string.
            return children.toString().trim();
        }
        return view.getClass().getSimpleName();
    }

    private void printRequests() {
        List<StubServer.Request> requests = StubServer.requests();
        for (; requestsPrinted < requests.size(); requestsPrinted++) {
            System.out.println("  stub received: " + requests.get(requestsPrinted));
        }
    }
}
