package com.milerix.manager.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.util.APLog;
import com.milerix.util.APPrefUtils;

/**
 * Asks the user to rate the app on its store page. Once rated, PREFS_A_NOTE keeps the module from
 * starting again.
 */
public class APNoteManager extends MileRixModuleManagerBase {

    /**
     * delay is in seconds. The Handler binds to the calling thread's Looper.
     */
    public static void start(final int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                APLog.printAPLog(APNoteManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
                runManager();
            }
        }, delay * 1000);
    }

    protected static void runManager() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Vous aimez cette application ?");
        builder.setMessage("Prenez un instant pour la noter.");
        builder.setPositiveButton("Noter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                APPrefUtils.writeBoolean(APConst.PREFS_A_NOTE, true);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        builder.setNegativeButton("Plus tard", null);
        builder.show();
    }
}
