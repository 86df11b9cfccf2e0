/*
 * Fetches a list of polls from the server after a delay, picks one at random and shows it as a
 * single-choice dialog. The answer or a cancellation is then posted back to the same poll
 * endpoint. The chosen poll and the selected answer id are held in two static fields, which the
 * dialog's button listeners read when they are clicked.
 */
package com.milerix.manager.sondage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.sondage.bean.APSondage;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSJSONArrayRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPollManager extends MileRixModuleManagerBase {

    /**
     * Set in onResponse just before launchSondage. The button listeners read it at click time, so
     * a later fetch that replaces it changes which poll id they post.
     */
    private static APSondage mSondage;
    /**
     * -1 means no answer has been tapped yet. It is reset for each newly chosen poll.
     */
    private static int id_rep = -1;

    /**
     * The delay is in seconds, so a delay of 5 posts the run after 5000 ms. Handler() binds to the
     * calling thread's Looper, so this must be called on a thread that has one.
     */
    public final static void start(final int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                APLog.printAPLog(APLog.Type.WARN, APPollManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
                runManager();
            }
        }, delay * 1000);
    }

    protected static void runManager() {
        APWSJSONArrayRequest request = new APWSJSONArrayRequest(APWSManager.HttpMethod.GET, APConst.ACTION_POLL);
        request.setIsSdkRequest(true);
        request.setOnAPWSCallListener(mOnPollResult);
        APWSManager.doRequest(request);
    }

    /**
     * Every element of the response is parsed into a poll; exactly one of them is picked and
     * shown.
     */
    private static OnAPWSCallListener<JSONArray> mOnPollResult = new OnAPWSCallListener<JSONArray>() {

        @Override
        public void onResponse(APWSRequest request, JSONArray response) {

            List<APSondage> listeSondage = new ArrayList<APSondage>();
            // A JSONException stops the loop at the failing element, but polls parsed before it
            // stay in the list and can still be shown.
            try {

                if (response.length() > 0) {
                    for (int i = 0; i < response.length(); i++) {
                        APSondage sondage = new APSondage((JSONObject) response.get(i));
                        listeSondage.add(sondage);
                    }
                }
            } catch (JSONException e) {
                APLog.printError(APPollManager.class, e);
            }

            // With no parsed polls nothing is shown and the previous poll and answer fields stay
            // as they were.
            if (listeSondage.isEmpty()) {
                return;

            } else {
                Random randomGenerator = new Random();
                // nextInt(size) returns 0 to size-1, so with three polls any of indices 0, 1 or 2
                // can be chosen.
                int i = randomGenerator.nextInt(listeSondage.size());
                mSondage = listeSondage.get(i);
                // Cleared so an answer tapped on an earlier poll is not posted for this one.
                id_rep = -1;
                APLog.printAPLog(APPollManager.class, "Sondage choisi aleatoirement = "+mSondage.getQuestion());
                launchSondage(getActivity());
            }
        }
    };

    /**
     * Answer texts and their ids go into two parallel arrays in the map's iteration order, so
     * dialog row i stands for answer id key[i]. For example, a map iterating {7:"Yes", 9:"No"}
     * gives rows "Yes","No" and keys 7,9, and tapping row 1 sets id_rep to 9.
     */
    private static void launchSondage(final Context context) {

        if (mSondage != null) {
            Map<Integer, String> mapRep = mSondage.getMapRep();
            CharSequence[] items = new CharSequence[mapRep.size()];
            final int[] key = new int[mapRep.size()];
            int i = 0;
            for (Map.Entry<Integer, String> e : mapRep.entrySet()) {
                items[i] = e.getValue();
                key[i] = e.getKey();
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(mSondage.getQuestion());
            // Index 0 only pre-checks the first row; it does not call the listener, which is why
            // the OK handler falls back to key[0].
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    id_rep = key[item];
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // No item clicked: the pre-selected first answer applies
                    if (id_rep < 0 && key.length > 0) {
                        id_rep = key[0];
                    }
                    envoiReponseSondage(mSondage.getId_sondage(), id_rep);
                    Toast.makeText(context, "Merci d'avoir répondu au sondage !", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Cancel posts cancel=1 in place of an answer. Dismissing the dialog any other
                    // way posts nothing.
                    envoiAnnuleSondage(mSondage.getId_sondage());
                }
            });

            builder.show();
        }
    }

    /**
     * No listener is set, so the server's reply to the answer is ignored.
     */
    private static void envoiReponseSondage(int id_sondage, int id_rep) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, APConst.ACTION_POLL);
        request.addPostParam("id_sondage", id_sondage);
        request.addPostParam("id_sondage_answer", id_rep);
        request.setIsSdkRequest(true);
        APWSManager.doRequest(request);
    }

    /**
     * Shares the answer endpoint; the server tells the two apart by the cancel parameter.
     */
    private static void envoiAnnuleSondage(int id_sondage) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, APConst.ACTION_POLL);
        request.addPostParam("id_sondage", id_sondage);
        request.addPostParam("cancel", 1);
        request.setIsSdkRequest(true);
        APWSManager.doRequest(request);
    }
}
