/*
 * Supplies a device identifier that is worked out once and then cached in preferences. It prefers
 * the telephony device id when READ_PHONE_STATE is granted, otherwise a UUID built from the
 * Android ID and the Wi-Fi MAC address, and a random UUID as the last fallback. Later calls return
 * the cached string without querying system services.
 */
package com.milerix.util;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.milerix.APConst;
import com.milerix.MileRixManager;

import java.util.UUID;

public class APDeviceUtils {

    public static String getDeviceUID() {
        String deviceuid = APPrefUtils.readString(APConst.PREFS_DEVICEUID, null);
        Context context = MileRixManager.getInstance().getApplication();
        // An empty cached string counts as missing, so it triggers a fresh lookup.
        if (deviceuid == null || deviceuid.equals("")) {

            //try to get imei
            if (APPermissionUtils.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceuid = telephonyManager.getDeviceId();
            }

            //try to generate a custom id
            if (deviceuid == null || deviceuid.equals("")) {
                deviceuid = generateDeviceId(context);
            }

            // The result is stored even when it is a random UUID, which keeps that random value
            // the same on later calls.
            APPrefUtils.writeString(APConst.PREFS_DEVICEUID, deviceuid);

        }
        return deviceuid;
    }

    private static String generateDeviceId(Context context) {
        String macAddr = "";
        if (APPermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddr = wifiInf.getMacAddress();
        }

        // Concatenating with an empty string turns a null ANDROID_ID into the text "null", so
        // androidId is never null below.
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = null;

        if (androidId != null && macAddr != null) {
            // The two hash codes become the UUID's high and low 64 bits, so the same ANDROID_ID
            // and MAC text always give the same id.
            deviceUuid = new UUID(androidId.hashCode(), macAddr.hashCode());
        }

        // Because androidId is never null, the random UUID is used only when getMacAddress
        // returned null.
        return deviceUuid == null ? UUID.randomUUID().toString() : deviceUuid.toString();
    }
}
