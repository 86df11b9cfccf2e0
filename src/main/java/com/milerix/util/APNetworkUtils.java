package com.milerix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's active network, as the SDK reports it in its headers and crash reports.
 */
public class APNetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The type of the active network: "WIFI", "MOBILE" or "OTHER"; "NONE" when offline.
     */
    public static String getConnectionType(Context context) {
        return getConnectionType(getActiveNetwork(context));
    }

    private static String getConnectionType(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                return "OTHER";
        }
    }

    /**
     * The type followed by its subtype when it has one, e.g. "MOBILE LTE"; "NONE" when offline.
     */
    public static String getSpeedConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        String type = getConnectionType(info);
        String subtype = info == null ? null : info.getSubtypeName();
        return subtype == null || subtype.length() == 0 ? type : type + " " + subtype;
    }
}
