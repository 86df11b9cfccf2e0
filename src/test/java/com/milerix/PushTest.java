/*
 * Tests push handling in the example host app under Robolectric, against the stub web service. It
 * covers GCM registration and the device PATCH that carries the token, turning an incoming push
 * intent into a notification, and the tap and dismiss intents that APPushActionsService runs. The
 * helpers build a push intent, read the stored badge count, collect push stats sent to the stub,
 * and deliver a notification's PendingIntent to the service. SdkTestBase clears the SDK statics,
 * the preferences and the stub's request list before each test, so the badge and the requests seen
 * come from the current test.
 */
package com.milerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;
import com.milerix.example.ExampleApplication;
import com.milerix.example.MainActivity;
import com.milerix.manager.push.APNotificationType;
import com.milerix.manager.push.APPushManager;
import com.milerix.manager.push.services.APPushActionsService;
import com.milerix.stub.StubServer;
import com.milerix.util.APPrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import fr.caldano.push.APPushWebview;

public class PushTest extends SdkTestBase {

    /**
     * The shadow of this manager lets tests read posted notifications by id and switch
     * notifications on or off.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The push id doubles as the notification id, so v4Push("12") is read back with
     * getNotification(12). The "aps" alert becomes the notification's content text and the dialog
     * message, and its badge of 1 raises the stored badge count from 0 to 1.
     */
    private static Intent v4Push(String id) {
        Intent push = new Intent();
        push.putExtra("idPush", id);
        push.putExtra("message", "Nouvel article");
        push.putExtra("url", "https://demo.apnl.ws/news/");
        push.putExtra("aps", "{\"alert\": \"Un article est en ligne\", \"badge\": 1}");
        push.putExtra("datas", "{\"rubrique\": \"news\"}");
        return push;
    }

    /**
     * Reads the badge count the SDK keeps in preferences, or 0 when nothing is stored.
     */
    private static int badge() {
        return APPrefUtils.readInteger("BADGE_PREF_KEY", 0);
    }

    /**
     * Stat requests of other types are skipped. Each push stat becomes "action:id", e.g.
     * "open:12". The order follows the stub's list, so tests check with contains or containsAll
     * rather than by position.
     */
    private static List<String> trackedActions() {
        List<String> actions = new java.util.ArrayList<String>();
        for (StubServer.Request request : StubServer.requests(APConst.ACTION_STAT)) {
            if ("push".equals(request.params.get("type"))) {
                actions.add(request.params.get("action") + ":" + request.params.get("id"));
            }
        }
        return actions;
    }

    /**
     * Acts as the system would on a tap or swipe: the intent saved in the PendingIntent is handed
     * to a newly created APPushActionsService through startCommand, on the test thread.
     */
    private static void tapOrDismiss(android.app.PendingIntent pendingIntent) {
        Robolectric.buildService(APPushActionsService.class, shadowOf(pendingIntent).getSavedIntent()).create().startCommand(0, 1);
    }

    /**
     * The first start only registers with GCM. The device request waits for a second start, once a
     * registration id is stored.
     */
    @Test
    public void registrationRegistersWithGcmThenSendsTheToken() throws Exception {
        APPushManager.start(0);
        assertTrue(idleUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty()));
        // The pause gives any request from the first start time to reach the stub, so the empty
        // check that follows means something.
        Thread.sleep(200);
        assertTrue(StubServer.requests(APConst.ACTION_DEVICE).isEmpty());

        APPushManager.start(0);
        assertTrue(received(APConst.ACTION_DEVICE));
        StubServer.Request patch = StubServer.requests(APConst.ACTION_DEVICE).get(0);
        assertEquals("PATCH", patch.method);
        // The push parameter is a JSON string, so it is parsed before its fields are read.
        JsonNode push = new ObjectMapper().readTree(patch.params.get("push"));
        assertEquals(GCMRegistrar.getRegistrationId(app), push.get("token").asText());
        assertTrue(push.get("enabled").asBoolean());
    }

    /**
     * There are two ways to get enabled=false: notifications switched off (display_level 0 as
     * well), and an empty token with notifications on (no token field is sent).
     */
    @Test
    public void withNotificationsOffOrNoIdThePushIsSentDisabled() throws Exception {
        shadowOf(notifications()).setNotificationsEnabled(false);
        APPushManager.sendRegistrationToServer("token-1");
        assertTrue(received(APConst.ACTION_DEVICE));
        JsonNode push = new ObjectMapper().readTree(StubServer.requests(APConst.ACTION_DEVICE).get(0).params.get("push"));
        assertEquals(false, push.get("enabled").asBoolean());
        assertEquals(0, push.get("display_level").asInt());

        shadowOf(notifications()).setNotificationsEnabled(true);
        APPushManager.sendRegistrationToServer("");
        // The first request is still in the stub's list, so the test waits for a count of two and
        // reads index 1.
        assertTrue(idleUntil(() -> StubServer.requests(APConst.ACTION_DEVICE).size() == 2));
        push = new ObjectMapper().readTree(StubServer.requests(APConst.ACTION_DEVICE).get(1).params.get("push"));
        assertEquals(false, push.get("enabled").asBoolean());
        assertNull(push.get("token"));
    }

    @Test
    public void aPushShowsANotificationAndATapShowsItsDialogOnce() throws Exception {
        ActivityController<MainActivity> main = startSession();
        assertTrue(received(APConst.ACTION_CONFIGURATION));
        // Waits until the configuration request has finished and been stored, before the push
        // arrives.
        settle();
        APPushManager.processPush(app, v4Push("12"));
        Notification notification = shadowOf(notifications()).getNotification(12);
        assertEquals("MileRix Demo", shadowOf(notification).getContentTitle());
        assertEquals("Un article est en ligne", shadowOf(notification).getContentText());
        assertEquals(android.R.drawable.stat_notify_chat, notification.getSmallIcon().getResId());
        assertEquals(1, badge());

        // MainActivity is in front, so the tap shows the dialog in that activity instead of
        // starting one.
        tapOrDismiss(notification.contentIntent);
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MileRix Demo", shadowOf(dialog).getTitle().toString());
        assertEquals("Un article est en ligne", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The neutral button starts a view intent for the push URL from the activity. The push
        // then has four stats: appopen, open, openappopen and urload.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://demo.apnl.ws/news/", shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(idleUntil(() -> trackedActions().size() == 4));
        assertTrue(trackedActions().containsAll(java.util.Arrays.asList("appopen:12", "open:12", "openappopen:12", "urload:12")));

        // shown once per push id
        tapOrDismiss(notification.contentIntent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The latest dialog is still the first one, so the second tap created no new dialog for
        // push 12.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // dismissing a notification lowers the badge
        tapOrDismiss(notification.deleteIntent);
        // The delete intent brings the badge from 1 back to 0.
        assertEquals(0, badge());
    }

    /**
     * No activity is running, so the tap must start one. It is the launcher activity MainActivity,
     * carrying the push payload as an extra. The dialog appears when that activity starts, and the
     * badge is then reset.
     */
    @Test
    public void aTapWithNoActivityLaunchesTheAppWhichShowsTheDialogOnStart() throws Exception {
        // another activity of the app, whose label sorts first, is not the one launched
        ActivityInfo help = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, "com.milerix.example.HelpActivity"));
        help.nonLocalizedLabel = "Aide";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(help);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, help.name), new IntentFilter(Intent.ACTION_VIEW));
        APPushManager.processPush(app, v4Push("13"));
        assertEquals(1, badge());
        tapOrDismiss(shadowOf(notifications()).getNotification(13).contentIntent);
        // Read from the application's shadow, because the service starts the activity from a
        // non-activity context.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(launch.getStringExtra(APConst.EXTRA_PUSH_PAYLOAD));

        // Pausing and resuming after setup answers the permission request, as startSession does.
        // This lets the session start and show the pending push dialog.
        Robolectric.buildActivity(MainActivity.class, launch).setup().pause().resume();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Un article est en ligne", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, badge());
    }

    /**
     * With labelRes 0, the title has to come from the literal nonLocalizedLabel "Demo". The
     * finally block restores the shared ApplicationInfo for the tests that follow.
     */
    @Test
    public void aHostWithALiteralLabelGetsItsPushesAndEachLegacyPushItsDialog() throws Exception {
        ApplicationInfo info = app.getApplicationInfo();
        int labelRes = info.labelRes;
        info.labelRes = 0;
        info.nonLocalizedLabel = "Demo";
        try {
            startSession();
            settle();
            for (String text : new String[] {"Soldes", "Promo"}) {
                Intent push = new Intent();
                push.putExtra("message", text + "##https://demo.apnl.ws/promo/##0");
                APPushManager.processPush(app, push);
                // A legacy push has no id and is posted under id -1, so "Promo" replaces "Soldes".
                // Each round reads the notification it just posted.
                Notification notification = shadowOf(notifications()).getNotification(-1);
                assertEquals("Demo", shadowOf(notification).getContentTitle());
                tapOrDismiss(notification.contentIntent);
                assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Demo", shadowOf(dialog).getTitle().toString());
                assertEquals(text, shadowOf(dialog).getMessage().toString());
                // Clearing the dialogs makes the next round's wait see only a new dialog. Both
                // legacy pushes get one, unlike a push id that was already shown.
                ShadowAlertDialog.reset();
            }
        } finally {
            info.labelRes = labelRes;
            info.nonLocalizedLabel = null;
        }
    }

    @Test
    public void theAppCanHandleAPushItselfAndOpensAreStillTracked() throws Exception {
        startSession();
        // Returning true from onPushReceived means the host handled the push itself.
        ExampleApplication handling = new ExampleApplication() {
            @Override
            public boolean onPushReceived(Context context, Intent intent) {
                return true;
            }
        };
        // attach gives the anonymous application the example app's base context, so the SDK can
        // use it as a Context.
        APPushManager.processPush(attach(handling), v4Push("14"));
        // No notification is posted for a handled push, yet its appopen stat is still sent.
        assertNull(shadowOf(notifications()).getNotification(14));
        assertTrue(idleUntil(() -> trackedActions().contains("appopen:14")));
    }

    /**
     * With default options, a notification vibrates 200, 300, 400, 500 ms and has the default
     * sound. SILENCE removes both. SOUND with "ding" sets a raw resource URI inside the app's
     * package.
     */
    @Test
    public void notificationOptionsSetSoundAndVibration() throws Exception {
        APPushManager.processPush(app, v4Push("15"));
        Notification soundVibrate = shadowOf(notifications()).getNotification(15);
        assertArrayEquals(new long[] {200, 300, 400, 500}, soundVibrate.vibrate);
        assertEquals(Notification.DEFAULT_SOUND, soundVibrate.defaults & Notification.DEFAULT_SOUND);

        APPushManager.changeNotificationOption(app, APNotificationType.SILENCE, null);
        APPushManager.processPush(app, v4Push("16"));
        Notification silent = shadowOf(notifications()).getNotification(16);
        assertNull(silent.vibrate);
        assertEquals(0, silent.defaults & Notification.DEFAULT_SOUND);

        APPushManager.changeNotificationOption(app, APNotificationType.SOUND, "ding");
        APPushManager.processPush(app, v4Push("17"));
        assertEquals("android.resource://com.milerix.example/raw/ding", shadowOf(notifications()).getNotification(17).sound.toString());
    }

    /**
     * The legacy message format is text##url##0. The notification shows only the part before the
     * first ##.
     */
    @Test
    public void aLegacyPushIsShownAndItsUrlOpensInTheLegacyWebView() throws Exception {
        Intent push = new Intent();
        push.putExtra("message", "Soldes##https://demo.apnl.ws/promo/##0");
        APPushManager.processPush(app, push);
        assertEquals("Soldes", shadowOf(shadowOf(notifications()).getNotification(-1)).getContentText());

        // The activity is built without extras, yet it loads the URL of the last legacy push.
        ActivityController<APPushWebview> controller = Robolectric.buildActivity(APPushWebview.class).setup();
        // The WebView is the first child of the first child of the activity's content view.
        WebView webView = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://demo.apnl.ws/promo/", shadowOf(webView).getLastLoadedUrl());
        // Robolectric loads no page, so onPageFinished is called by hand. The tracked id is the
        // raw legacy message.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://demo.apnl.ws/promo/");
        assertTrue(idleUntil(() -> trackedActions().contains("trackpushurlload:Soldes##https://demo.apnl.ws/promo/##0")));

        // Going back from the web view starts MainActivity and finishes the web view.
        controller.get().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
