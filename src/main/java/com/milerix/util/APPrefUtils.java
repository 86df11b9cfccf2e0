/*
 * Keeps one static SharedPreferences handle, set by init, and sends every typed read and write
 * through it. Each write opens its own editor and calls apply, so several writes are several
 * separate edits. Any read or write before init fails with a NullPointerException because the
 * field is still null.
 */
package com.milerix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerix.MileRixManager;

/**
 * Reads and writes the SDK's values in its own preferences file, MileRixManager.APPREF. init must
 * run first; MileRixApplication and MileRixManager.initApplication call it.
 */
public class APPrefUtils {

    /**
     * Null until init runs. Each later init replaces it with a handle on the same named file.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(MileRixManager.APPREF, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Returns the default only when the key is absent. A key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String readString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void writeString(String key, String value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after it already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static int readInteger(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void writeInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static long readLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static void writeLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a missing key is harmless, and later reads return their default.
     */
    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
