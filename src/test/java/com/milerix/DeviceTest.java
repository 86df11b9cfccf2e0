/*
 * Tests the device report from APDeviceManager. The POST carries the app name, version, language,
 * a JSON components object and a JSON current state, and the stub service keeps it under the
 * device UID. A PATCH is answered from a cache, without a new request, until the patch timeout
 * from the online configuration has passed.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.milerix.manager.device.APDeviceManager;
import com.milerix.manager.ws.APWSManager;
import com.milerix.stub.StubServer;
import com.milerix.util.APDeviceUtils;

import org.junit.Test;

import java.util.LinkedHashMap;

public class DeviceTest extends SdkTestBase {

    @Test
    public void theDeviceReportReachesTheServiceWithItsComponentsAndState() throws Exception {
        APDeviceManager.sendDeviceInformations(app);
        assertTrue(received(APConst.ACTION_DEVICE));
        StubServer.Request request = StubServer.requests(APConst.ACTION_DEVICE).get(0);
        assertEquals("POST", request.method);
        assertEquals("demo", request.params.get("appname"));
        assertEquals("1.0", request.params.get("appversion"));
        assertEquals("en", request.params.get("lang"));
        // components and current_state arrive as JSON strings, so they are parsed before their
        // fields are read.
        JsonNode components = new ObjectMapper().readTree(request.params.get("components"));
        // The width comes from the test display's metrics.
        assertEquals(320, components.get("screen").get("width").asInt());
        assertTrue(components.get("gps").get("gps").get("enabled").asBoolean());
        assertTrue(components.get("camera").has("front"));
        JsonNode state = new ObjectMapper().readTree(request.params.get("current_state"));
        assertEquals("Etc/UTC", state.get("timezone").asText());
        assertTrue(state.get("connectivity").get("connected").asBoolean());
        // What the stub received is stored under the device's UID, so the app name can be read
        // back from there.
        assertEquals("demo", StubServer.device(APDeviceUtils.getDeviceUID()).get("appname").asText());
    }

    @Test
    public void aPatchIsCachedForTheConfiguredTimeout() throws Exception {
        // Shortens the patch timeout so that the 2.1-second sleep below outlasts it.
        MileRixManager.getInstance().getOnlineConfiguration().getComponents().getDevice().setTimeoutPatch(1L);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("push", "{\"token\":\"abc\"}");
        // The same params are used for all three calls, so the second and third match the first.
        APDeviceManager.sendDeviceInformations(APWSManager.HttpMethod.PATCH, params);
        assertTrue(received(APConst.ACTION_DEVICE));
        // the first answer is cached before the second call
        settle();
        APDeviceManager.sendDeviceInformations(APWSManager.HttpMethod.PATCH, params);
        settle();
        // Only the first PATCH reached the server, because the second was answered from the cache.
        assertEquals(1, StubServer.requests(APConst.ACTION_DEVICE).size());
        // once the timeout has passed, it is sent again
        Thread.sleep(2100);
        APDeviceManager.sendDeviceInformations(APWSManager.HttpMethod.PATCH, params);
        assertTrue(idleUntil(() -> StubServer.requests(APConst.ACTION_DEVICE).size() == 2));
        assertEquals("PATCH", StubServer.requests(APConst.ACTION_DEVICE).get(1).method);
    }
}
