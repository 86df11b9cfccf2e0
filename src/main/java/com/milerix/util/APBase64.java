package com.milerix.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of a string's UTF-8 bytes, on one line, as the v3 web service reads its values.
 */
public class APBase64 {

    public static String encodeStrtoStr(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
