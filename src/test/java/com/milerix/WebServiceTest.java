/*
 * Exercises APWSManager against the stub server: GET and multipart forms with the SDK headers, a
 * request that holds the queue, the local cache and its maximum age, the cached body used on an
 * HTTP error and offline, cancellation by request, tag or all, and the history of recent requests.
 * A recording listener turns each callback into a string in events, so the tests check both the
 * order and the content of the answers.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.milerix.example.MainActivity;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.stub.StubServer;
import com.milerix.util.APPrefUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class WebServiceTest extends SdkTestBase {

    /**
     * Filled in callback order; a new list is used for each test since JUnit makes a new instance
     * per test.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Prefixes make each case tell apart: "cache:" when the response came from the cache,
     * "response:" for a live one, "error:" with the HTTP code, "offline:" with the last response,
     * and "cancel".
     */
    private OnAPWSCallListener<String> recorder() {
        return new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest request, String response) {
                events.add((request.isRetrievedFromCache() ? "cache:" : "response:") + response);
            }

            @Override
            public void onError(APWSRequest request, int code, String content) {
                events.add("error:" + code);
            }

            @Override
            public void onNoConnection(APWSRequest request, String lastResponse, long date) {
                events.add("offline:" + lastResponse);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
    }

    private APWSStringRequest request(String action) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, action);
        request.setOnAPWSCallListener(recorder());
        return request;
    }

    @Test
    public void getAndPostFormsReachTheServiceWithTheSdkHeaders() throws Exception {
        LinkedHashMap<String, String> get = new LinkedHashMap<String, String>();
        get.put("page", "2");
        // GET parameters go into the query, so the stub reads page=2; the headers include the app
        // key from ExampleApplication's configuration and the device UID stored in the
        // preferences.
        APWSManager.doRequest(APWSManager.HttpMethod.GET, "/news/", get, recorder());
        settle();
        assertEquals("response:[{\"title\":\"Ouverture\",\"text\":\"Le site ouvre ses portes.\"}]", events.get(0));
        StubServer.Request sent = StubServer.requests("/news/").get(0);
        assertEquals("demo.apnl.ws", sent.host);
        assertEquals("2", sent.params.get("page"));
        assertEquals("demo-app-key", sent.headers.get("x-ap-key"));
        assertEquals("android", sent.headers.get("x-ap-os"));
        assertEquals("1.0", sent.headers.get("x-ap-appversion"));
        assertEquals("320x470", sent.headers.get("x-ap-screen"));
        assertEquals(APPrefUtils.readString(APConst.PREFS_DEVICEUID, null), sent.headers.get("x-ap-deviceuid"));

        APWSStringRequest post = new APWSStringRequest(APWSManager.HttpMethod.PUT, "/news/");
        // Marking the request as an SDK request sends it to the sdk- host instead of demo.apnl.ws.
        post.setIsSdkRequest(true);
        // The accented value checks that text survives the form encoding; the stub reports a file
        // part as name and byte count, here 3.
        post.addPostParam("title", "Été");
        post.addFile("photo", "a.png", new byte[] {1, 2, 3});
        APWSManager.doRequest(post);
        settle();
        sent = StubServer.requests("/news/").get(1);
        assertEquals("sdk-demo.apnl.ws", sent.host);
        assertEquals("PUT", sent.method);
        assertEquals("Été", sent.params.get("title"));
        assertEquals("file:a.png:3", sent.params.get("photo"));
    }

    @Test
    public void aNonParallelRequestHoldsTheQueueUntilItEnds() throws Exception {
        APWSStringRequest first = request("/news/");
        // With parallel requests refused, the /promo/ request waits: right after both calls the
        // list holds 1 request, and after settling both have answered, /news/ first.
        first.setAcceptParallelRequest(false);
        APWSManager.doRequest(first);
        APWSManager.doRequest(request("/promo/"));
        assertEquals(1, ((java.util.List<?>) getStatic(APWSManager.class, "requests")).size());
        settle();
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("response:[{"));
    }

    @Test
    public void theLocalCacheAnswersUntilItsAgeLoweredByTheConfiguration() throws Exception {
        // A maximum age of 1; the 2.1 s sleep below outlasts it.
        MileRixManager.getInstance().getOnlineConfiguration().getComponents().getCache().setMaxAge(1L);
        // The first pass calls the stub and caches the body; the second is answered from the
        // cache, so the stub sees a single /promo/ call.
        for (int i = 0; i < 2; i++) {
            APWSStringRequest cached = request("/promo/");
            cached.setUseLocalCache(true);
            APWSManager.doRequest(cached);
            settle();
        }
        assertEquals(1, StubServer.requests("/promo/").size());
        assertEquals("cache:{\"title\":\"Promotion\"}", events.get(1));
        // Once the age is passed the cached body is stale, so the third request reaches the stub
        // again, for 2 calls.
        Thread.sleep(2100);
        APWSStringRequest expired = request("/promo/");
        expired.setUseLocalCache(true);
        APWSManager.doRequest(expired);
        settle();
        assertEquals(2, StubServer.requests("/promo/").size());
    }

    @Test
    public void onAnHttpErrorTheCachedBodyIsUsedElseOnError() throws Exception {
        APWSManager.doRequest(request("/promo/"));
        settle();
        // With the stub's actions replaced by an empty object, /promo/ now fails and its body
        // cached by the first call is handed on as a cache response, while /missing/, never
        // cached, gets onError with 404.
        StubServer.override("actions.json", "{}");
        APWSManager.doRequest(request("/promo/"));
        APWSManager.doRequest(request("/missing/"));
        settle();
        assertEquals("cache:{\"title\":\"Promotion\"}", events.get(1));
        assertEquals("error:404", events.get(2));
    }

    @Test
    public void offlineTheListenerGetsTheCacheAndNoCallIsMade() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        APWSManager.doRequest(request("/promo/"));
        settle();
        // A null active network makes the client treat the device as offline; the stub's log is
        // cleared so the check below shows that no call was made.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StubServer.clear();
        APWSManager.doRequest(request("/promo/"));
        settle();
        assertEquals("offline:{\"title\":\"Promotion\"}", events.get(1));
        assertTrue(StubServer.requests().isEmpty());
    }

    @Test
    public void requestsAreCancelledByRequestTagOrAll() throws Exception {
        APWSStringRequest blocking = request("/news/");
        // The blocking request holds the queue, so the other three are still queued and can be
        // cancelled before being sent.
        blocking.setAcceptParallelRequest(false);
        APWSManager.doRequest(blocking);
        APWSStringRequest tagged = request("/promo/");
        tagged.setTag("promo");
        APWSStringRequest single = request("/dialog/");
        APWSStringRequest other = request("/other/");
        APWSManager.doRequest(tagged);
        APWSManager.doRequest(single);
        APWSManager.doRequest(other);
        APWSManager.cancelRequestsByTag("promo");
        APWSManager.cancelRequest(single);
        assertTrue(tagged.isCancelled() && single.isCancelled());
        assertFalse(other.isCancelled());
        // cancelAll also cancels other and the running blocking request; the four requests give
        // four events, and neither /promo/ nor /other/ reaches the stub.
        APWSManager.cancelAll();
        settle();
        assertEquals(4, events.size());
        assertTrue(other.isCancelled() && blocking.isCancelled());
        assertTrue(StubServer.requests("/promo/").isEmpty() && StubServer.requests("/other/").isEmpty());
        // the queue goes on after a running request was cancelled
        APWSManager.doRequest(request("/news/"));
        settle();
        assertTrue(events.get(4).startsWith("response:[{"));
    }

    @Test
    public void theHistoryKeepsTheMostRecentRequests() throws Exception {
        // Each request settles before the next, so the history holds three requests in order.
        for (int i = 0; i < 3; i++) {
            APWSManager.doRequest(request("/news/"));
            settle();
        }
        // A limit of 2 returns the two most recent entries, each with its HTTP method, status code
        // and URL; a limit of 15 returns all three.
        JSONArray stack = APWSManager.getStack(2);
        assertEquals(2, stack.length());
        assertEquals("GET", stack.getJSONObject(1).getString("http_method"));
        assertEquals(200, stack.getJSONObject(1).getInt("status_code"));
        assertNotNull(stack.getJSONObject(1).getString("URL"));
        assertEquals(3, new JSONArray(APWSManager.getStackJSON(15)).length());
    }
}
