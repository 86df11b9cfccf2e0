/*
 * Tests APStatsManager. Opens, events and path entries are kept in preferences as one JSON array
 * per kind, posted to the stub's stat endpoint, and cleared only after a successful post. They are
 * kept when the device is offline or the post fails. A send while a session is open closes the
 * session first.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.milerix.manager.stats.APStatsManager;
import com.milerix.stub.StubServer;
import com.milerix.util.APPrefUtils;

import org.json.JSONArray;
import org.junit.Test;

public class StatsTest extends SdkTestBase {

    /**
     * A null active network makes the device offline. Otherwise a connected Wi-Fi network is set
     * and marked as the active default.
     */
    private void offline(boolean offline) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (offline) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setDefaultNetworkActive(true);
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        }
    }

    @Test
    public void linesAreKeptBetweenLaunchesAndPostedThenCleared() throws Exception {
        APStatsManager.processStartStats();
        APStatsManager.registerEventInMileRix("share");
        APStatsManager.registerPathInMileRix("Home", "open");
        APStatsManager.registerPathInMileRix("Detail", "tap");
        APStatsManager.processEndStats();
        // After start and end stats, the open array holds one [start, end] entry.
        assertEquals(1, new JSONArray(APPrefUtils.readString("PREFS_STATS_ARRAY_open", "[]")).length());

        // offline they stay for the next call
        offline(true);
        // While offline, sendStats posts nothing and both path entries stay stored.
        APStatsManager.sendStats();
        settle();
        assertTrue(StubServer.requests(APConst.ACTION_STAT).isEmpty());
        assertEquals(2, new JSONArray(APPrefUtils.readString("PREFS_STATS_ARRAY_parcours", "[]")).length());

        offline(false);
        APStatsManager.sendStats();
        assertTrue(received(APConst.ACTION_STAT));
        settle();
        StubServer.Request sent = StubServer.requests(APConst.ACTION_STAT).get(0);
        JSONArray data = new JSONArray(sent.params.get("data"));
        // The posted data has three objects in this order: open, event, parcours. The open entry's
        // end time is not earlier than its start.
        JSONArray open = data.getJSONObject(0).getJSONArray("open").getJSONArray(0);
        assertTrue(open.getLong(0) > 0 && open.getLong(1) >= open.getLong(0));
        assertEquals("share", data.getJSONObject(1).getJSONArray("event").getJSONArray(0).getString(1));
        JSONArray path = data.getJSONObject(2).getJSONArray("parcours");
        // The first path entry has "" at index 1. The second has Home, Detail and tap at indexes 1
        // to 3.
        assertEquals("", path.getJSONArray(0).getString(1));
        assertEquals("Home", path.getJSONArray(1).getString(1));
        assertEquals("Detail", path.getJSONArray(1).getString(2));
        assertEquals("tap", path.getJSONArray(1).getString(3));
        assertTrue(sent.params.containsKey("last_requests"));
        // After a successful post each array is stored again as "[]".
        assertEquals("[]", APPrefUtils.readString("PREFS_STATS_ARRAY_parcours", null));
        assertEquals("[]", APPrefUtils.readString("PREFS_STATS_ARRAY_event", null));
    }

    @Test
    public void aFailedPostKeepsTheLinesForTheNextCall() throws Exception {
        APStatsManager.processStartStats();
        APStatsManager.registerEventInMileRix("share");
        APStatsManager.processEndStats();
        // an app name the service does not know: the post fails
        MileRixManager.getInstance().getLocalConfiguration().setAppName("unknown");
        APStatsManager.sendStats();
        settle();
        // The failed post leaves the event and open arrays as they were, one entry each.
        assertEquals(1, new JSONArray(APPrefUtils.readString("PREFS_STATS_ARRAY_event", "[]")).length());
        assertEquals(1, new JSONArray(APPrefUtils.readString("PREFS_STATS_ARRAY_open", "[]")).length());
    }

    @Test
    public void anOpenSessionIsClosedBeforeSending() throws Exception {
        // No processEndStats call is made here. sendStats closes the open session itself, so one
        // open entry is sent and the duration is 0 afterwards.
        APStatsManager.processStartStats();
        APStatsManager.sendStats();
        assertTrue(received(APConst.ACTION_STAT));
        JSONArray data = new JSONArray(StubServer.requests(APConst.ACTION_STAT).get(0).params.get("data"));
        assertEquals(1, data.getJSONObject(0).getJSONArray("open").length());
        assertEquals(0, APStatsManager.getSessionDuration());
    }
}
