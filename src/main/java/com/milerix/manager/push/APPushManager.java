/*
 * Registers the device for GCM push, reports the push settings, and turns received pushes into
 * notifications and dialogs with stat tracking. runManager either requests a GCM registration or
 * sends the stored id through sendRegistrationToServer. processPush parses an intent in the
 * id-based or legacy "##" format, and showPush puts the push JSON into the notification's tap
 * PendingIntent. processPushActions handles taps and dismissals, showing a dialog in the running
 * activity or launching the app with the payload, which showDialogOnStart later reads.
 */
package com.milerix.manager.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.milerix.APConst;
import com.milerix.MileRixManager;
import com.milerix.MileRixApplication;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.device.APDeviceManager;
import com.milerix.manager.device.bean.APDevice;
import com.milerix.manager.push.bean.APPushApsBean;
import com.milerix.manager.push.bean.APPushBean;
import com.milerix.manager.push.services.APPushActionsService;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APBadgeUtils;
import com.milerix.util.APLangUtils;
import com.milerix.util.APLog;
import com.milerix.util.APNotificationsUtils;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class APPushManager extends MileRixModuleManagerBase {

    /**
     * delay is in seconds, so 3 gives 3000 ms; the Handler uses the calling thread's looper.
     */
    public static final void start(final int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                APLog.printAPLog(APLog.Type.WARN, APPushManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
                runManager();
            }
        }, delay * 1000);
    }

    protected static void runManager() {
        // The GCM checks and calls run on a new thread; any exception, including a failed device
        // or manifest check, is only logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    GCMRegistrar.checkDevice(getContext());
                    GCMRegistrar.checkManifest(getContext());

                    String regId = GCMRegistrar.getRegistrationId(getContext());
                    APLog.printAPLog(APPushManager.class, "regId > " + regId);

                    // With no stored registration id a registration is requested; in that branch
                    // no id is sent to the server.
                    if (regId.equals("")) {
                        GCMRegistrar.register(getContext(), getLocalConfiguration().getGoogleProjectID());
                    } else {

                        sendRegistrationToServer(regId);
                    }
                } catch (Exception e) {
                    APLog.printError(APPushManager.class, e);
                }

            }
        }).start();
    }

    /**
     * Gives an empty string when no local configuration is loaded.
     */
    public static String getGoogleProjectID() {

        APLocalConfiguration configuration = getLocalConfiguration();
        if (configuration == null) {
            return "";
        }
        return configuration.getGoogleProjectID();
    }

    /**
     * Sends the device's push settings as one JSON string under the "push" key, through a PATCH of
     * the device information.
     */
    public static void sendRegistrationToServer(final String regid) {

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        APDevice device = APDevice.getCurrent(getContext());

        ObjectMapper mapper = new ObjectMapper();
        String token = null;
        try {

            // A null or empty id marks push disabled with display level 0 instead of storing a
            // token.
            if (regid != null && regid.length() > 0) {

                device.getPush().setToken(regid);
            } else {
                device.getPush().setEnabled(false);
                device.getPush().setDisplayLevel(0);
            }

            // System-level disabled notifications override a valid token: the token is kept, but
            // push is reported disabled.
            boolean isEnabled = APNotificationsUtils.isNotificationEnabled(getContext());
            if (!isEnabled) {
                device.getPush().setEnabled(false);
                device.getPush().setDisplayLevel(0);
            }

            token = mapper.writeValueAsString(device.getPush());
            params.put("push", token);
        } catch (JsonProcessingException e) {
            APLog.printError(APPushManager.class, e);
        }

        APDeviceManager.sendDeviceInformations(APWSManager.HttpMethod.PATCH, params);
    }

    /**
     * Stores the choice that setNotificationOptions reads when the next notification is built;
     * ctxt is not read.
     */
    public static void changeNotificationOption(Context ctxt,
            APNotificationType typeNotif, String sonNotif) {
        APPrefUtils.writeString(APConst.PREFS_PUSH_TYPE_NOTIF, typeNotif.name());
        APPrefUtils.writeString(APConst.PREFS_PUSH_SON_NOTIF, sonNotif);
    }

    public static void sendTrackPush(Context ctx, final String typeTrack, final int idPush) {
        sendTrackPush(ctx, typeTrack, String.valueOf(idPush));
    }

    /**
     * Sends type=push as a query parameter, and the push id and action in the POST body, with
     * every local-cache fallback switched off.
     */
    public static void sendTrackPush(Context ctx, final String typeTrack, final String idPush) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, APConst.ACTION_STAT);
        request.addGetParam("type", "push");
        request.addPostParam("id", idPush);
        request.addPostParam("action", typeTrack);
        request.setIsSdkRequest(true);

        request.setUseLocalOnError(false);
        request.setUseLocalIfNoChange(false);
        request.setUseLocalCache(false);
        APWSManager.doRequest(request);
    }

    /**
     * payload is the JSON written by showPush; a payload that can't be parsed is logged and
     * nothing is shown.
     */
    private static void prepareAndShowDialog(final String payload) {

        APPushBean push = null;

        try {

            ObjectMapper mapper = new ObjectMapper();
            push = mapper.readValue(payload, APPushBean.class);

        } catch (IOException e) {

            APLog.printError(APPushManager.class, e);

            return;
        }

        // A push dialog is shown only once
        if(APPrefUtils.readBoolean(APConst.PREFS_PUSH_OPENED + "_" + push.getIdPush(),false)) {
            return;
        }

        final String pushUrl = push.getUrl();
        String message = push.getAps().getAlert();

        // The open stat is sent every time a dialog is about to show; the extra OPENAPPOPEN stat
        // needs a registered activity.
        sendTrackPush(getContext(), APConst.ACTION_STAT_TYPE_PUSH_OPEN, push.getIdPush());

        if (getActivity() != null) {
            sendTrackPush(getContext(), APConst.ACTION_STAT_TYPE_PUSH_OPENAPPOPEN, push.getIdPush());
        }

        final int idPush = push.getIdPush();

        // The dialog is built on getActivity(), so this must run on the UI thread while an
        // activity is registered.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
        builder.setMessage(message);
        builder.setNegativeButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.CLOSE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // The link button is added only for a non-empty url; tapping it tracks URLOAD and opens
        // the url with ACTION_VIEW.
        if (pushUrl != null && pushUrl.length() > 0) {

            final Uri uri = Uri.parse(pushUrl);

            if (uri != null) {
                builder.setNeutralButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.OPEN_LINK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                sendTrackPush(getContext(), APConst.ACTION_STAT_TYPE_PUSH_URLOAD, idPush);

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);


                                getActivity().startActivity(browserIntent);
                            }
                        });
            }
        }

        builder.create().show();

        // The flag is written after show(), so a later tap or app start with the same id returns
        // early at the check above.
        APPrefUtils.writeBoolean(APConst.PREFS_PUSH_OPENED + "_" + push.getIdPush(), true);
    }

    /**
     * Returns the package's launcher intent, which PackageManager gives as null when the package
     * has no launcher activity.
     */
    public static Intent getMainActivityIntent() {
        String packageName = getContext().getPackageName();
        return getContext().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * The APPOPEN stat is sent only when an activity is registered, that is, while the app is
     * running.
     */
    public static void checkAppOpen(int idPush) {
        if (getActivity() == null) {
            APLog.printAPLog(APPushManager.class, "receive push app not open or in the foreground");

        } else {
            APLog.printAPLog(APPushManager.class, "receive push app open");

            sendTrackPush(getContext(), APConst.ACTION_STAT_TYPE_PUSH_APPOPEN, idPush);
        }
    }

    /**
     * Reinitialises the manager from the application context first; then the application's
     * onPushReceived may return true to suppress the default notification.
     */
    public static void processPush(Context context, Intent intent) {
        
        
        MileRixManager.getInstance().reinitIfNeeded((Application) context.getApplicationContext());
            
        boolean preventDefault = false;
         
        // The application may handle the push itself
        if (context instanceof MileRixApplication) {
            preventDefault = ((MileRixApplication) context).onPushReceived(context, intent); 
        }

        // The APPOPEN check runs even when the application handles the push itself; idPush must be
        // a decimal string, or Integer.valueOf throws.
        if (intent.hasExtra("idPush")) {
            checkAppOpen(Integer.valueOf(intent.getStringExtra("idPush")));
        }

        if (preventDefault) {
            return;
        }

        // The presence of idPush selects the format: V4 reads separate extras, while V3 splits a
        // single message string.
        if (intent.hasExtra("idPush")) {
            showPushV4(context, intent);
        } else {
            showPushV3(context, intent);
        }

    }

    /**
     * aps must be a JSON object; datas is a JSON object of strings, skipped when absent or "[]".
     * Any IOException drops the push without a notification.
     */
    private static void showPushV4(Context context, Intent intent) {

        APLog.printAPLog(APPushManager.class, "Un push a été reçu !");

        String originalPushMessage = intent.getStringExtra("message");

        APLog.printAPLog(APPushManager.class, " le message brut = " + originalPushMessage);

        APPushBean push = null;

        try {
            push = new APPushBean();

            push.setMessage(intent.getStringExtra("message"));
            push.setUrl(intent.getStringExtra("url"));
            push.setIdPush(Integer.valueOf(intent.getStringExtra("idPush")));

            ObjectMapper mapper = new ObjectMapper();

            APPushApsBean aps = mapper.readValue(intent.getStringExtra("aps"), APPushApsBean.class);

            push.setAps(aps);
            String datas = intent.getStringExtra("datas");
            if (datas != null && !datas.equals("[]")) {
                HashMap<String, String> datasHashMap = mapper.readValue(intent.getStringExtra("datas"),
                        new TypeReference<HashMap<String, String>>() {
                        });
                push.setDatas(datasHashMap);
            }
        }
        catch (IOException e) {
            return;
        }

        showPush(context, push);

    }

    private static void showPushV3(Context context, Intent intent) {
        // Legacy format: message##url##persistant
        String originalPushMessage = intent.getStringExtra("message");
        // The message needs at least three "##" parts, or the indexing throws; e.g.
        // "Hello##page##1" gives message "Hello" and url "page".
        String[] tab = originalPushMessage.split("##");
        String pushMessage = tab[0];
        String urlWebView = tab[1];
        String persistant = tab[2];
        // Kept for the legacy fr.caldano.push.APPushWebview, which shows and tracks this url
        APPrefUtils.writeString("appush_url", urlWebView);
        APPrefUtils.writeString("appush_msg", pushMessage);
        APPrefUtils.writeString("appush_original", originalPushMessage);

        APPushBean push = new APPushBean();
        push.setMessage(pushMessage);
        push.setUrl(urlWebView);
        // Every legacy push uses id -1. Each new one replaces the previous notification, and its
        // dialog-opened flag is reset so that the new one's dialog shows.
        push.setIdPush(-1);
        APPrefUtils.remove(APConst.PREFS_PUSH_OPENED + "_-1");

        APPushApsBean aps = new APPushApsBean();
        aps.setAlert(pushMessage);

        push.setAps(aps);

        showPush(context, push);
    }

    /**
     * Serialises the push for the tap intent, leaving payload null on failure. A notification is
     * posted only for a non-empty alert, while the badge count rises either way when badges are
     * enabled.
     */
    @SuppressWarnings("unused")
    private static void showPush(Context context, APPushBean push) {


        ObjectMapper mapper = new ObjectMapper();
        String payload = null;
        try {
            payload = mapper.writeValueAsString(push);
        }
        catch (Exception e) {
            payload = null;
        }

        if (push.getAps().getAlert() != null && !push.getAps().getAlert().equals("")) {

            String notificationTitle = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            int icon = getLocalConfiguration().getPushIcon();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext());

            notificationBuilder.setSmallIcon(icon)
                    .setContentTitle(notificationTitle)
                    .setContentText(push.getAps().getAlert());

            // The colour is applied only when it is enabled and non-zero, so 0 means no colour.
            if (getLocalConfiguration().isDisplayPushBackgroundColor() &&
                    getLocalConfiguration().getPushBackgroundColor() != 0) {
                notificationBuilder.setColor(getLocalConfiguration().getPushBackgroundColor());
            }

            Intent notifIntent = getMainActivityIntent();

            notifIntent.putExtra(APConst.EXTRA_PUSH_PAYLOAD, payload);

            // A tap goes through APPushActionsService. The request code is the push id, so pushes
            // with different ids keep separate PendingIntents. An existing PendingIntent for the
            // same id gets this push's payload.
            notifIntent = new Intent(getContext(), APPushActionsService.class);
            notifIntent.putExtra(APConst.EXTRA_PUSH_PAYLOAD, payload);

            PendingIntent contentIntent = PendingIntent.getService(context, push.getIdPush(), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(contentIntent);

            Intent notifIntentCancel = new Intent(getContext(), APPushActionsService.class);
            notifIntent.putExtra(APConst.EXTRA_PUSH_PAYLOAD, payload);
            notifIntentCancel.putExtra(APConst.EXTRA_PUSH_CANCELED, true);

            // The delete intent's request code is the hash of a string such as "42cancel",
            // separate from the tap PendingIntent's code 42. It carries only the canceled flag.
            PendingIntent contentIntentCancel = PendingIntent.getService(context, (push.getIdPush() + "cancel").hashCode(), notifIntentCancel, 0);
            notificationBuilder.setDeleteIntent(contentIntentCancel);

            setNotificationOptions(context, notificationBuilder);

            // The push id is also the notification id, so a new push with the same id replaces the
            // one on screen; legacy pushes all share -1.
            notificationManager.notify(push.getIdPush(), notificationBuilder.build());

        }

        if (getLocalConfiguration().isBadgeShowed()) {
            APBadgeUtils.addOneBadge(context.getApplicationContext());
        }


    }

    /**
     * Falls back to SOUNDVIBRATE when no type is stored. A stored sound name is used as a raw
     * resource of the app; otherwise the default sound is used. Every type gets auto-cancel and
     * green lights, on 300 ms and off 1000 ms.
     */
    private static void setNotificationOptions(Context context, NotificationCompat.Builder notificationBuilder) {

        String typeNotif = APPrefUtils.readString(APConst.PREFS_PUSH_TYPE_NOTIF, APNotificationType.SOUNDVIBRATE.name());
        String sonNotif = APPrefUtils.readString(APConst.PREFS_PUSH_SON_NOTIF, null);

        notificationBuilder.setAutoCancel(true).setLights(Color.GREEN, 300, 1000);


        if (APNotificationType.SOUNDVIBRATE.name().equals(typeNotif)) {

            // Wait 200 ms, vibrate 300 ms, pause 400 ms, vibrate 500 ms.
            long[] pattern = { 200, 300, 400, 500 };

            notificationBuilder.setVibrate(pattern);

            if (sonNotif != null) {
                Uri uriSon = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sonNotif);
                notificationBuilder.setSound(uriSon);
            } else {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }

            APLog.printAPLog(APPushManager.class, "NOTIF TYPE = Son + Vibreur");

        } else if (APNotificationType.VIBRATE.name().equals(typeNotif)) {
            long[] pattern = { 200, 300, 400, 500 };

            notificationBuilder.setVibrate(pattern);



            APLog.printAPLog(APPushManager.class, "NOTIF TYPE = Vibreur");
        } else if (APNotificationType.SOUND.name().equals(typeNotif)) {

            if (sonNotif != null) {
                Uri uriSon = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sonNotif);
                notificationBuilder.setSound(uriSon);
            } else {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }
            APLog.printAPLog(APPushManager.class, "NOTIF TYPE = Son");
        } else if (APNotificationType.SILENCE.name().equals(typeNotif)) {
            APLog.printAPLog(APPushManager.class, "NOTIF TYPE = Silencieux");
        }
    }

    /**
     * Returns true when the intent was a dismissal or carried a payload, and false otherwise; a
     * dismissal only removes one badge when badges are enabled.
     */
    public static boolean processPushActions(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey(APConst.EXTRA_PUSH_CANCELED)
                && intent.getExtras().getBoolean(APConst.EXTRA_PUSH_CANCELED)) {
            if (getLocalConfiguration().isBadgeShowed()) {
                APBadgeUtils.removeOneBadge(getContext());
            }
            Log.d("PUSH", "cancel");

            return true;
        }

        if (intent.getExtras() != null && intent.getExtras().containsKey(APConst.EXTRA_PUSH_PAYLOAD)) {

            // With an activity registered, the dialog is shown over it on the UI thread.
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareAndShowDialog(intent.getExtras().getString(APConst.EXTRA_PUSH_PAYLOAD));
                    }
                });

                Log.d("PUSH", "prepareandshow");

            } else {
                // No activity running: launch the application with the push payload
                Log.d("PUSH", "activity");
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setPackage(getContext().getPackageName());

                PackageManager pm = getContext().getPackageManager();
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(i, 0);

                // The query matches the launcher activities of this package. The first one by
                // display label is launched.
                Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));

                if (resolveInfos.size() > 0) {
                    ResolveInfo launchable = resolveInfos.get(0);
                    ActivityInfo activity = launchable.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    i = new Intent(Intent.ACTION_MAIN);

                    // NEW_TASK is required when starting an activity from a non-activity context.
                    // The original extras, payload included, are copied so that showDialogOnStart
                    // finds them in the launched activity's intent.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.setComponent(name);
                    i.putExtras(intent.getExtras());


                    getContext().startActivity(i);
                }

            }

            return true;
        }

        return false;
    }

    /**
     * Clears the badge when badges are enabled, then on the UI thread shows the dialog for a
     * payload in the current activity's intent; any exception is only logged.
     */
    public static final void showDialogOnStart() {

        try {

            if (getLocalConfiguration().isBadgeShowed()) {
                APBadgeUtils.clearBadge(getContext());
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Activity activity = getActivity();

                        if (activity != null && activity.getIntent().getExtras() != null &&
                                activity.getIntent().getExtras().containsKey(APConst.EXTRA_PUSH_PAYLOAD)) {
                            prepareAndShowDialog(activity.getIntent().getExtras().getString(APConst.EXTRA_PUSH_PAYLOAD));

                            // Removing the extra stops the same intent from showing the dialog
                            // again on a later call.
                            activity.getIntent().removeExtra(APConst.EXTRA_PUSH_PAYLOAD);
                        }
                    }
                    catch (Exception e) {
                        APLog.printError(APPushManager.class, e);
                    }
                }

            });

        }
        catch (Exception e) {
            APLog.printError(APPushManager.class, e);
        }
    }

}
