package com.milerix.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class APNotificationsUtils {

    /**
     * False when the user turned the app's notifications off.
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
