/*
 * Collects the device position once fine location permission is granted, and posts fixes to the
 * server until the server acknowledges one. start schedules runManager after a delay; runManager
 * picks the best enabled provider, registers a listener and seeds the cached location from that
 * provider's last known fix. On each fix the listener updates the shared static location and
 * either posts it or, once acknowledged, unregisters itself.
 */
package com.milerix.manager.location;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLog;
import com.milerix.util.APPermissionUtils;

public class APLocationManager extends MileRixModuleManagerBase {

    /**
     * Shared by runManager, the listener and getCurrentLocation; it is replaced on every fix and
     * never reset to null.
     */
    private static Location maLocation;

    /**
     * Set by runManager before the listener is registered; the listener uses it to unregister
     * itself.
     */
    private static LocationManager lManager;

    /**
     * Set only when the server answers "true". After that, later fixes are still cached but no
     * longer posted.
     */
    protected static boolean existsLocation = false;

    /**
     * delay is in seconds, so 5 posts runManager after 5000 ms; new Handler() binds to the calling
     * thread's looper, so the caller needs one.
     */
    public static void start(final int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                APLog.printAPLog(APLog.Type.WARN, APLocationManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
                runManager();
            }
        }, delay * 1000);
    }

    protected static void runManager() {

        // Without permission nothing is registered, and getCurrentLocation keeps whatever value it
        // already had.
        if (!APPermissionUtils.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        lManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // true limits the choice to enabled providers; with none enabled provider is null and no
        // listener is registered.
        String provider = lManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            // Asks for updates at most every 1000 ms and 1 metre of movement.
            lManager.requestLocationUpdates(provider, 1000, 1, new APLocationListener());
            Location lastLocation = lManager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                maLocation = lastLocation;
            }
        }
    }

    private static class APLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location location) {
          
            maLocation = location;
            // The location is sent only until the server has acknowledged one
            if (!existsLocation) {
                APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, APConst.ACTION_LOCATION);
                request.setIsSdkRequest(true);
                request.addPostParam("lat", String.valueOf(maLocation.getLatitude()));
                request.addPostParam("lng", String.valueOf(maLocation.getLongitude()));
                request.addPostParam("accuracy", String.valueOf(maLocation.getAccuracy()));
                request.addPostParam("altitude", String.valueOf(maLocation.getAltitude()));
                request.addPostParam("bearing", String.valueOf(maLocation.getBearing()));
                request.addPostParam("provider", String.valueOf(maLocation.getProvider()));
                request.addPostParam("speed", String.valueOf(maLocation.getSpeed()));
                request.setUseLocalOnError(false);
                request.setUseLocalIfNoChange(false);
                request.setUseLocalCache(false);
                request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {

                    @Override
                    public void onResponse(APWSRequest manager, String response) {
                        if (response != null && response.equals("true")) {
                            existsLocation = true;
                        }
                    }

                    @Override
                    public void doAfter(APWSRequest wsrequest) {
                        // Runs once the request has finished, whatever the response, so the
                        // listener stops after its first post completes.
                        lManager.removeUpdates(APLocationListener.this);
                    }
                });
                APWSManager.doRequest(request);
            } else {
                // Already acknowledged: no request, so no doAfter, and the listener unregisters here.
                lManager.removeUpdates(this);
            }
        }

        @Override
        public void onProviderDisabled(final String provider) {
            APLog.printAPLog(APLocationManager.class, "Location disabled");
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

    }

    /**
     * Null until the first fix, or the provider's last known one, arrives.
     */
    public static Location getCurrentLocation() {
        return maLocation;
    }

}
