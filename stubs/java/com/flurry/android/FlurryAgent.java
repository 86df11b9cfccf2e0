/*
 * Stand-in for Flurry's analytics agent, which is not served in the form the SDK calls. It sends
 * nothing: it logs each call under the tag "FlurryAgent". Only the members the SDK calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }
}
