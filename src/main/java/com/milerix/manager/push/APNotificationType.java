package com.milerix.manager.push;

/**
 * How a push notification alerts the user; see APPushManager.changeNotificationOption.
 */
public enum APNotificationType {
    SOUNDVIBRATE,
    VIBRATE,
    SOUND,
    SILENCE
}
