/*
 * After a delay in seconds, fetches a message from the dialog web service and shows it over the
 * current activity. start schedules runManager on a Handler, runManager sends the GET, and the
 * response callback passes title, message and url to showDialog. showDialog builds the AlertDialog
 * only when there is a message and an activity.
 */
package com.milerix.manager.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APLangUtils;
import com.milerix.util.APLog;

import org.json.JSONObject;

/**
 * Shows the server's message in a dialog on the current activity, with a link to open when the
 * server gives one.
 */
public class APDialogManager extends MileRixModuleManagerBase {

    /**
     * delay is in seconds. The Handler binds to the calling thread's Looper.
     */
    public static void start(final int delay) {
        // The Handler needs a Looper on the calling thread, and the runnable later runs on that
        // thread. The delay becomes milliseconds, so 5 gives 5000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                APLog.printAPLog(APDialogManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
                runManager();
            }
        }, delay * 1000);
    }

    protected static void runManager() {
        APWSObjectRequest<JSONObject> request = new APWSObjectRequest<JSONObject>(APWSManager.HttpMethod.GET, APConst.ACTION_DIALOG, JSONObject.class);
        request.setIsSdkRequest(true);
        request.setUseLocalOnError(false);
        request.setOnAPWSCallListener(new OnAPWSCallListener<JSONObject>() {
            @Override
            public void onResponse(APWSRequest wsrequest, JSONObject response) {
                // optString returns an empty string for a missing key. With no message showDialog
                // returns, and with no url the link button is left out.
                showDialog(response.optString("title"), response.optString("message"), response.optString("url"));
            }
        });
        APWSManager.doRequest(request);
    }

    /**
     * Nothing is shown without a message or without a current activity.
     */
    private static void showDialog(String title, String message, final String url) {
        // getActivity is null when no activity is tracked, and the builder needs one.
        if (message.length() == 0 || getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener makes Close just dismiss the dialog.
        builder.setNegativeButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.CLOSE), null);
        if (url.length() > 0) {
            builder.setNeutralButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.OPEN_LINK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The activity is looked up when the button is tapped, not when the
                            // dialog was built.
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
        }
        builder.show();
    }
}
