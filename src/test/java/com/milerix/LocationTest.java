/*
 * Tests APLocationManager. With the fine-location permission, start asks for fixes, keeps the
 * latest as the current location and posts it to the service until the server acknowledges. After
 * that, later fixes are only kept and updates are removed. It also checks that a provider's last
 * known fix is taken at start, and that without the permission nothing is sent or kept.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.milerix.manager.location.APLocationManager;
import com.milerix.stub.StubServer;

import org.junit.Test;

public class LocationTest extends SdkTestBase {

    /**
     * Builds a GPS fix with accuracy 5, which the request reports as "5.0" because it is a float.
     */
    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        return fix;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void fixesArePostedUntilTheServerAnswersTrue() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // start(0) followed by idling the main looper lets start finish before any fix is
        // simulated.
        APLocationManager.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        Location first = fix(48.8566, 2.3522);
        // Delivers the fix to the registered listeners as if the GPS had reported it.
        shadowOf(locationManager()).simulateLocation(first);
        assertTrue(received(APConst.ACTION_LOCATION));
        settle();
        StubServer.Request sent = StubServer.requests(APConst.ACTION_LOCATION).get(0);
        assertEquals("48.8566", sent.params.get("lat"));
        assertEquals("2.3522", sent.params.get("lng"));
        assertEquals("5.0", sent.params.get("accuracy"));
        // The provider goes out by name, the same string as LocationManager.GPS_PROVIDER.
        assertEquals("gps", sent.params.get("provider"));
        assertEquals(48.8566, APLocationManager.getCurrentLocation().getLatitude(), 0);

        // acknowledged: a later fix is kept but not sent
        APLocationManager.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        Location second = fix(45.76, 4.83);
        shadowOf(locationManager()).simulateLocation(second);
        settle();
        // There is still one location post, because the acknowledgement stopped further sends.
        assertEquals(1, StubServer.requests(APConst.ACTION_LOCATION).size());
        assertEquals(45.76, APLocationManager.getCurrentLocation().getLatitude(), 0);
        // and the fixes are no longer asked for
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theProvidersLastKnownFixIsKept() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No update is simulated, so the only fix available is the provider's last known one.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(43.6, 1.44));
        APLocationManager.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(43.6, APLocationManager.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void withoutThePermissionNothingIsAsked() throws Exception {
        APLocationManager.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager()).simulateLocation(fix(48.8566, 2.3522));
        settle();
        assertTrue(StubServer.requests(APConst.ACTION_LOCATION).isEmpty());
        // Without the permission no fix is kept, so the current location stays null.
        assertNull(APLocationManager.getCurrentLocation());
    }
}
