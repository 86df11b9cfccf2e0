/*
 * Keeps an app icon badge count in preferences and pushes each change to the launcher through
 * ShortcutBadger; every public method reads the stored count, adjusts it and writes it back
 * through setBadgeCount.
 */
package com.milerix.util;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class APBadgeUtils {

    private static final String BADGE_PREF_KEY = "BADGE_PREF_KEY";

    public static void addOneBadge(Context context) {
        int nbBadge = getBadgeCount();
        nbBadge++;
        setBadgeCount(context.getApplicationContext(), nbBadge);
    }

    public static void removeOneBadge(Context context) {
        int nbBadge = getBadgeCount();
        // The count is floored at zero, yet it is still rewritten and reapplied when it was
        // already 0.
        if (nbBadge > 0) {
            nbBadge--;
        }
        setBadgeCount(context.getApplicationContext(), nbBadge);
    }

    public static void clearBadge(Context context) {
        setBadgeCount(context.getApplicationContext(), 0);
    }

    private static int getBadgeCount() {
        return APPrefUtils.readInteger(BADGE_PREF_KEY, 0);
    }

    /**
     * The preference is written before the launcher call, so the next getBadgeCount sees the new
     * value.
     */
    private static void setBadgeCount(Context context, int count) {
        APPrefUtils.writeInteger(BADGE_PREF_KEY, count);
        ShortcutBadger.applyCount(context, count);
    }
}
