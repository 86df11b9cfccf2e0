/*
 * Tests APTextManager. Texts are downloaded per language with start and end callbacks and then
 * looked up by key. A second download sends the current cache header. The bundled texts are used
 * before any download, and they become the table when the device is offline with no cache.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.milerix.example.MainActivity;
import com.milerix.manager.text.APTextManager;
import com.milerix.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class TextTest extends SdkTestBase {

    /**
     * Holds callback names in the order they fire, so one download yields "[begin, finished]".
     */
    private final List<String> events = new ArrayList<String>();

    private void download(String lang) throws Exception {
        APTextManager.setTextHashMap(lang, new APTextManager.APTextManagerCallback() {
            @Override
            public void downloadBegin() {
                events.add("begin");
            }

            @Override
            public void downloadFinished() {
                events.add("finished");
            }
        });
        // settle waits until the web service work is done, so the callbacks have fired and the
        // table is filled before the test reads it.
        settle();
    }

    @Test
    public void textsAreDownloadedAndAnUnchangedAnswerReusesTheCache() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        download("fr");
        assertEquals("[begin, finished]", events.toString());
        assertEquals("Bienvenue", APTextManager.stringForKey("welcome"));
        assertEquals(2, APTextManager.numberOfKey());
        // A key missing from the downloaded table gives null, not a bundled text.
        assertNull(APTextManager.stringForKey("missing"));

        download("fr");
        // The second request sends the x-ap-currentcache header. The table still answers after
        // that download.
        StubServer.Request second = StubServer.requests(APConst.ACTION_TEXTMANAGER).get(1);
        assertNotNull(second.headers.get("x-ap-currentcache"));
        assertEquals("Au revoir", APTextManager.stringForKey("goodbye"));
    }

    @Test
    public void beforeAnyDownloadTheBundledTextsAreRead() throws Exception {
        // Before any download, lookups read the bundled texts, marked "(local)".
        assertEquals("Bienvenue (local)", APTextManager.stringForKey("welcome"));
    }

    @Test
    public void offlineWithNoCacheTheBundledTextsBecomeTheTable() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network and no cache, nothing is requested and the two bundled texts become the
        // table.
        download("de");
        assertTrue(StubServer.requests(APConst.ACTION_TEXTMANAGER).isEmpty());
        assertEquals("Au revoir (local)", APTextManager.stringForKey("goodbye"));
        assertEquals(2, APTextManager.numberOfKey());
    }
}
