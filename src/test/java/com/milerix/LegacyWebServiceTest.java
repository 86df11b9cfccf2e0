/*
 * Tests the older fr.caldano.wsmanager client. callAPWSRequest sends an action with values to the
 * stub service and reports, through APWSRequestState, either the raw response or a failure
 * message, which the helpers record as "finished:" or "failed:" text. The tests cover Base64 POST
 * values, the error pop-in for one failing action but not another or once disabled, the offline
 * failure, and that a plain Application host builds the v3 URL and reaches the app's host.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.milerix.example.MainActivity;
import com.milerix.stub.StubServer;
import com.milerix.util.APDeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

public class LegacyWebServiceTest extends SdkTestBase {

    /**
     * Holds the last outcome. call clears it first, so each wait sees only the new answer.
     */
    private final AtomicReference<String> result = new AtomicReference<String>();

    private APWSManager client() {
        // Each client gets a freshly built MainActivity as its context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return new APWSManager(activity, new APWSManager.APWSRequestState() {
            @Override
            public void customURLFailedDownload(String message) {
                result.set("failed:" + message);
            }

            @Override
            public void customURLFinishedDownload(String response) {
                result.set("finished:" + response);
            }
        });
    }

    private String call(APWSManager client, String action, APWSManager.TypeMethod method) throws Exception {
        result.set(null);
        // The single value q is "été", so non-ASCII text passes through the encoding.
        client.callAPWSRequest(action, null, Collections.singletonMap("q", "été"), method, false);
        assertTrue(idleUntil(() -> result.get() != null));
        return result.get();
    }

    /**
     * Builds the expected value: one-line Base64 of the text's default-charset bytes, to compare
     * with what the stub recorded.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void theAppsOwnActionIsAnsweredAndPostValuesGoBase64() throws Exception {
        assertEquals("finished:[{\"title\":\"Ouverture\",\"text\":\"Le site ouvre ses portes.\"}]",
                call(client(), "/news/", APWSManager.TypeMethod.POST));
        // The server received q as Base64 text, not as the raw value.
        assertEquals(b64("été"), StubServer.requests("/news/").get(0).params.get("q"));
        // An action the stub has no answer for fails with the client's generic message.
        assertEquals("failed:an error occured", call(client(), "/missing/", APWSManager.TypeMethod.GET));
    }

    @Test
    public void anErrorAnswerShowsThePopInOnlyBelowCode100() throws Exception {
        APWSManager client = client();
        // The failure message handed to the callback is the error JSON body itself.
        assertTrue(call(client, "/failing/", APWSManager.TypeMethod.GET).startsWith("failed:{\"error\""));
        AlertDialog popin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erreur", shadowOf(popin).getTitle().toString());
        assertEquals("Service indisponible", shadowOf(popin).getMessage().toString());

        // Clears recorded dialogs, so the null check below covers only the two later calls.
        ShadowAlertDialog.reset();
        assertTrue(call(client, "/quiet-failing/", APWSManager.TypeMethod.GET).startsWith("failed:"));
        // Once the pop-in is disabled, the same failing action still fails but shows nothing.
        client.disableInAppErrorPopin(true);
        assertTrue(call(client, "/failing/", APWSManager.TypeMethod.GET).startsWith("failed:"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineTheCallFails() throws Exception {
        APWSManager client = client();
        // Sets the shadowed active network to null, which the client reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("failed:connection failed", call(client, "/news/", APWSManager.TypeMethod.GET));
    }

    @Test
    public void aPlainApplicationHostGoesThroughTheV3Url() throws Exception {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("page", "2");
        // Every query value is Base64 of its text, the extra page param follows format, and
        // noencode=1 ends the URL.
        String expected = "https://demo.apnl.ws/?version=" + b64("10") + "&key=" + b64("demo-app-key")
                + "&deviceuid=" + b64(APDeviceUtils.getDeviceUID()) + "&action=" + b64("/news/")
                + "&format=" + b64("json") + "&page=" + b64("2") + "&noencode=1";
        assertEquals(expected, APBaseUrl.getBaseUrl("/news/", params, "json"));
        // MileRixManager builds the same URL as APBaseUrl for these arguments.
        assertEquals(expected, MileRixManager.getBaseUrl("/news/", params, "json"));

        // A bare Application rather than the example app class is the host here, reusing the
        // current local configuration.
        MileRixManager.getInstance().initApplication(attach(new Application()), MileRixManager.getInstance().getLocalConfiguration());
        assertTrue(call(client(), "/news/", APWSManager.TypeMethod.GET).startsWith("finished:[{\"title\":\"Ouverture\""));
        StubServer.Request sent = StubServer.requests("/news/").get(0);
        // The stub records the app's host, and it holds key and format as plain text.
        assertEquals("demo.apnl.ws", sent.host);
        assertEquals("demo-app-key", sent.params.get("key"));
        assertEquals("json", sent.params.get("format"));
    }
}
