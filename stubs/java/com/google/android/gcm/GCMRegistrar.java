/*
 * Stand-in for Google's GCM client, which is not served. Google's push service cannot be reached
 * here: register keeps a registration id in the app's preferences, as GCM would once registered,
 * so that the SDK's next start sends it. Only the members the SDK calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /**
     * "" until the application is registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = "APA91" + UUID.nameUUIDFromBytes((context.getPackageName() + senderIds[0]).getBytes()).toString().replace("-", "");
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }
}
