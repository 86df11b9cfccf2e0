package com.milerix.util;

import com.milerix.APConst;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

/**
 * Checks and requests the runtime permissions the SDK relies on.
 */
public class APPermissionUtils {

    private static final String[] sdkPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Checks if the permission is granted or not
     *
     * @param context the context to use
     * @param permission the permission name
     * @return true if permission is granted
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        int res = ContextCompat.checkSelfPermission(context, permission);
        if (res != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    /**
     * Request permissions needed for the SDK to work, if needed
     *
     * @param activity the activity to use
     * @return true if a permissions dialog has been showed, false otherwise
     */
    public static boolean requestSdkPermissions(Activity activity) {

        int targetSDKVersion = 0;
        try {
            final ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo( activity.getPackageName(), 0);
            if (applicationInfo != null)
                targetSDKVersion = applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            targetSDKVersion = 0;
        }

        boolean needToAsk = false;

        // Runtime requests apply only when both the device and the app target API 23 or higher. If
        // the target can't be read it stays 0, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSDKVersion >= Build.VERSION_CODES.M) {

            String permissionsString = Arrays.toString(sdkPermissions);
            // The key includes an MD5 of the permission list. Changing sdkPermissions gives a new
            // key, so users are asked again once for the new list.
            String permissionsStringMd5 = APHashUtil.encryptToMd5(permissionsString.getBytes());

            // True by default, so the first call on a fresh install asks.
            needToAsk = APPrefUtils.readBoolean(APConst.PREFS_NEED_ASK_PERMISSIONS + "_" + permissionsStringMd5, true);

            if (needToAsk) {

                requestPermissions(activity, sdkPermissions);

                // Cleared right after the request is sent, so later calls don't ask again until
                // stopBeforeResponse removes the key.
                APPrefUtils.writeBoolean(APConst.PREFS_NEED_ASK_PERMISSIONS + "_" + permissionsStringMd5, false);

            }

        }

        // True only when a request was sent on this call.
        return needToAsk;
    }

    /**
     * Request permissions needed by this array of string
     *
     * @param activity the activity to use
     * @param permissions the array of permission names
     */
    public static void requestPermissions(Activity activity, String[] permissions) {

        // A null activity is ignored. Request code 1 is what the caller will receive in
        // onRequestPermissionsResult.
        if (activity != null)
            ActivityCompat.requestPermissions(activity, permissions, 1);

    }

    /**
     * Remove ask permission flag to allow a new request on next popup appear
     */
    public static void stopBeforeResponse() {

        String permissionsString = Arrays.toString(sdkPermissions);
        String permissionsStringMd5 = APHashUtil.encryptToMd5(permissionsString.getBytes());

        // With the key removed, the default true applies again, so the next requestSdkPermissions
        // call asks again.
        APPrefUtils.remove(APConst.PREFS_NEED_ASK_PERMISSIONS + "_" + permissionsStringMd5);

    }

}
