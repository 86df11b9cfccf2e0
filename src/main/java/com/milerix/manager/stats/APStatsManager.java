/*
 * Records three kinds of statistic lines in memory: session open/close time pairs, named events,
 * and view-to-view paths. Each line is a JSON array kept as a string, and the lines are saved in
 * preferences under one key per kind. The saved lines are posted to the server in a single
 * request; success clears them, and failure pulls them back into memory so they can be saved
 * again. A session is marked by start and stop timestamps in epoch seconds stored in preferences,
 * where 0 means unset. The expected order is processStartStats, then registration calls, then
 * processEndStats or sendStats.
 */
package com.milerix.manager.stats;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLog;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APStatsManager extends MileRixModuleManagerBase {

    /**
     * These keys serve both as the preference-key suffix and as the JSON object key in the posted
     * payload.
     */
    private final static String KEY_OPEN = "open";
    private final static String KEY_EVENT = "event";
    private final static String KEY_PARCOURS = "parcours";

    /**
     * Each entry is one JSON array serialised to a string. These lists hold the in-memory lines;
     * the stored copies live under APConst.PREFS_STATS_ARRAY + "_" + key.
     */
    public static List<String> eventArray = new ArrayList<String>();
    /**
     * saveArrays and processStartStats assign new list objects to these fields, so a reference
     * taken earlier can point to a list that is no longer saved.
     */
    public static List<String> openArray = new ArrayList<String>();
    public static List<String> parcoursArray = new ArrayList<String>();

    /**
     * An open session is closed first, so its open line and the in-memory lists reach preferences
     * before the post reads them. Without a connection nothing is sent and the lines stay stored.
     */
    public static void sendStats() {
        if (isStarted() && !isStopped()) {
            processEndStats();
        }

        if (APNetworkUtils.isConnected(getContext())) {
            sendSavedStats();
        }
    }

    /**
     * The payload is built from preferences, not from the in-memory lists, so lines not yet
     * written by saveArrays are not included.
     */
    private static void sendSavedStats() {

        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, APConst.ACTION_STAT);
        request.setIsSdkRequest(true);
        request.setOnAPWSCallListener(mOnStatsResultListener);
        request.addPostParam("data", makeSessionJSONArray());
        request.addPostParam("last_requests", APWSManager.getStackJSON(15));
        request.setUseLocalOnError(false);
        request.setUseLocalIfNoChange(false);
        request.setUseLocalCache(false);
        APWSManager.doRequest(request);
    }

    /**
     * loadArray resets each stored copy to "[]", which moves stored lines into memory. Open and
     * path lists are replaced, while events are appended to whatever is already in memory. Errors
     * from the Flurry call are only logged.
     */
    public static void processStartStats() {
        openArray = loadArray(KEY_OPEN);
        eventArray.addAll(loadArray(KEY_EVENT));
        parcoursArray = loadArray(KEY_PARCOURS);

        long startTime = System.currentTimeMillis() / 1000;
        APPrefUtils.writeLong(APConst.PREFS_STATS_START, startTime);

        try {
            FlurryAgent.onEndSession(getContext());
        } catch (Exception e) {
            APLog.printAPLog(APStatsManager.class, "Can't stop Flurry session: " + e.getMessage());
        }
    }

    /**
     * Without a start time no open line is added, but the lists are still saved.
     */
    public static void processEndStats() {

        if (isStarted()) {
            long stopTime = System.currentTimeMillis() / 1000;
            APPrefUtils.writeLong(APConst.PREFS_STATS_STOP, stopTime);

            // Reads both timestamps and then resets them to 0, so after a normal end isStarted()
            // is false.
            registerOpenInMileRix();

        } else {
            APLog.printAPLog(APStatsManager.class, "Can't stop stats before start it!");
        }

        saveArrays();

        try {
            FlurryAgent.onEndSession(getContext());
        } catch (Exception e) {
            APLog.printAPLog(APStatsManager.class, "Can't stop Flurry session: " + e.getMessage());
        }
    }

    /**
     * Timestamps are epoch seconds, so a recorded time is never 0 and 0 can safely mean unset.
     */
    private static boolean isStarted() {
        return APPrefUtils.readLong(APConst.PREFS_STATS_START, 0) != 0;
    }

    private static boolean isStopped() {
        return APPrefUtils.readLong(APConst.PREFS_STATS_STOP, 0) != 0;
    }

    public static long getStartTime() {
        return APPrefUtils.readLong(APConst.PREFS_STATS_START, 0);
    }

    /**
     * With a start of 1000 and a current time of 1300 this returns 300 seconds; with no session it
     * returns 0.
     */
    public static long getSessionDuration() {
        long now = System.currentTimeMillis() / 1000;
        long start = getStartTime();

        if (start == 0) {
            return 0;
        } else {
            return now - start;
        }

    }

    /**
     * Because both timestamps are zeroed, a second end without a new start logs an error and adds
     * no line.
     */
    private static void registerOpenInMileRix() {
        long fermeture = APPrefUtils.readLong(APConst.PREFS_STATS_STOP, 0);
        long ouverture = APPrefUtils.readLong(APConst.PREFS_STATS_START, 0);

        String statsTime = formatJSONOpenline(ouverture, fermeture);

        openArray.add(statsTime);

        APPrefUtils.writeLong(APConst.PREFS_STATS_STOP, 0);
        APPrefUtils.writeLong(APConst.PREFS_STATS_START, 0);
    }

    public static void registerEventInMileRix(String actionName) {
        String statsEvent = formatJSONEventline(actionName);
        eventArray.add(statsEvent);
    }

    public static void registerPathInMileRix(String viewName, String actionName) {

        // The first path has "" as its old view. For example, calls with views "A" and then "B"
        // produce lines [t,"","A",action] and [t,"A","B",action].
        String oldView = APPrefUtils.readString(APConst.PREFS_STATS_OLD_VIEW, "");
        String statsParcours = formatJSONParcoursline(actionName, viewName, oldView);
        parcoursArray.add(statsParcours);
        APPrefUtils.writeString(APConst.PREFS_STATS_OLD_VIEW, viewName);
    }

    private static String formatJSONOpenline(long ouverture, long fermeture) {

        JSONArray array = new JSONArray();
        // Stored as numbers, for example [1000,1300].
        array.put(ouverture);
        array.put(fermeture);

        APLog.printAPLog(APStatsManager.class, "nouvelle open stat : " + array.toString());
        return array.toString();
    }

    private static String formatJSONEventline(String actionName) {
        // The time is put in as a string, so event and path lines carry quoted timestamps, unlike
        // the numeric ones in open lines.
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        JSONArray array = new JSONArray();
        array.put(time);
        array.put(actionName);

        APLog.printAPLog(APStatsManager.class, "nouvelle event stat : " + array.toString());
        return array.toString();
    }

    private static String formatJSONParcoursline(String actionName, String viewName, String oldview) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        JSONArray array = new JSONArray();
        array.put(time);
        array.put(oldview);
        array.put(viewName);
        array.put(actionName);

        APLog.printAPLog(APStatsManager.class, "nouvelle parcours stat : " + array.toString());
        return array.toString();
    }

    /**
     * The result is [{"open":[...]},{"event":[...]},{"parcours":[...]}]. The stored lists stay as
     * they are: a failed post reloads them in onError.
     */
    public static String makeSessionJSONArray() {

        JSONArray array = new JSONArray();

        array.put(makeJSONObject(KEY_OPEN));
        array.put(makeJSONObject(KEY_EVENT));
        array.put(makeJSONObject(KEY_PARCOURS));

        APLog.printAPLog(APStatsManager.class, "MAKE JSONARRAY : " + array.toString());
        return array.toString();
    }

    public static JSONObject makeJSONObject(String key) {

        // loadArray resets the stored copy to "[]", so the lines are written straight back;
        // otherwise they would be lost before the post's outcome is known.
        List<String> array = loadArray(key);
        saveArray(key, array);
        JSONObject jObject = new JSONObject();

        try {
            JSONArray jArray = new JSONArray();
            for (String ligne : array) {

                // Each stored string is parsed back into an array so the payload nests arrays
                // rather than strings. A malformed line jumps to the catch before put, leaving an
                // empty object.
                JSONArray j2 = new JSONArray(ligne);
                jArray.put(j2);
            }
            jObject.put(key, jArray);

        } catch (JSONException e) {
            APLog.printAPLog(APStatsManager.class, "Impossible de faire JSONObject");
        }

        return jObject;
    }

    /**
     * Called only after a successful post. Lines still in memory are untouched and get saved
     * later.
     */
    public static void clearSavedArrays() {

        APLog.printAPLog(APStatsManager.class, "Réinitilisation des tableaux de stats");

        APPrefUtils.writeString(APConst.PREFS_STATS_ARRAY + "_" + KEY_OPEN, "[]");
        APPrefUtils.writeString(APConst.PREFS_STATS_ARRAY + "_" + KEY_EVENT, "[]");
        APPrefUtils.writeString(APConst.PREFS_STATS_ARRAY + "_" + KEY_PARCOURS, "[]");
    }

    /**
     * Each list overwrites its stored copy rather than merging with it. Stored lines survive only
     * if they were loaded into memory first, as processStartStats and onError do.
     */
    public static void saveArrays() {

        APLog.printAPLog(APStatsManager.class, "sauvegarde des tableaux de APStats");
        APLog.printAPLog(APStatsManager.class, "OPEN = " + openArray.size());
        APLog.printAPLog(APStatsManager.class, "EVENT = " + eventArray.size());
        APLog.printAPLog(APStatsManager.class, "PARCOURS = " + parcoursArray.size());

        synchronized (parcoursArray) {
            saveArray(KEY_PARCOURS, parcoursArray);
            parcoursArray = new ArrayList<String>();
        }
        synchronized (eventArray) {
            saveArray(KEY_EVENT, eventArray);
            eventArray = new ArrayList<String>();
        }
        synchronized (openArray) {
            saveArray(KEY_OPEN, openArray);
            openArray = new ArrayList<String>();
        }
    }

    /**
     * Take-and-clear: a successful read resets the stored value to "[]". A missing or unparsable
     * value (readValue of "" throws) yields an empty list and leaves the stored value as it is.
     */
    private static List<String> loadArray(String key) {

        List<String> array;
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = APPrefUtils.readString(APConst.PREFS_STATS_ARRAY + "_" + key, "");
            array = mapper.readValue(json, new TypeReference<List<String>>() {
            });
            APPrefUtils.writeString(APConst.PREFS_STATS_ARRAY + "_" + key, "[]");
        } catch (Exception e) {
            array = new ArrayList<String>();
        }
        return array;
    }

    /**
     * Overwrites the stored copy. Serialisation errors are only logged, and the previous stored
     * value remains.
     */
    public static void saveArray(String key, List<String> array) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(array);
            APPrefUtils.writeString(APConst.PREFS_STATS_ARRAY + "_" + key, json);
        } catch (Exception e) {
            APLog.printError(APStatsManager.class, e);
        }
    }

    private static OnAPWSCallListener<String> mOnStatsResultListener = new OnAPWSCallListener<String>() {
        @Override
        public void onResponse(APWSRequest request, String response) {
            APLog.printAPLog(APStatsManager.class, response);

            clearSavedArrays();
        }

        @Override
        public void onError(APWSRequest request, int httpCode, String responseContent) {
            super.onError(request, httpCode, responseContent);

            APLog.printAPLog(APStatsManager.class, "Echec de l'envoi des stats : nouvelle tentative au prochain lancement");

            // These calls clear preferences while moving the lines into memory. They are saved
            // back immediately only when no session is open; otherwise processEndStats saves them.
            List<String> array = loadArray(KEY_EVENT);
            eventArray.addAll(array);
            array = loadArray(KEY_OPEN);
            openArray.addAll(array);
            array = loadArray(KEY_PARCOURS);
            parcoursArray.addAll(array);

            if (!isStarted() && !isStopped()) {
                saveArrays();
            }
        }

        @Override
        public void onNoConnection(APWSRequest request, String cacheContent, long cacheTimestamp) {
            // Nothing is reloaded here, so the lines stay in preferences, where makeJSONObject
            // rewrote them, until the next send.
            super.onNoConnection(request, cacheContent, cacheTimestamp);
        }
    };
}
