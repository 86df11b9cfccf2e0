package com.milerix;

import android.app.Activity;
import android.content.Context;

import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.conf.bean.APOnlineConfiguration;

/**
 * Base of every SDK module manager. Its static accessors hand on the state that MileRixManager
 * holds, so the modules read the application, the current activity and both configurations here.
 */
public class MileRixModuleManagerBase {

    /**
     * The Application given to MileRixManager.initApplication, or null before it has run.
     */
    public static Context getContext() {
        MileRixManager manager = MileRixManager.getInstance();
        return manager.isInitialized() ? manager.getApplication() : null;
    }

    public static Activity getActivity() {
        return MileRixManager.getInstance().getCurrentActivity();
    }

    /**
     * Dropped when no activity is tracked, as MileRixManager.runOnUiThread does.
     */
    public static void runOnUiThread(Runnable runnable) {
        MileRixManager.getInstance().runOnUiThread(runnable);
    }

    public static APLocalConfiguration getLocalConfiguration() {
        return MileRixManager.getInstance().getLocalConfiguration();
    }

    public static APOnlineConfiguration getOnlineConfiguration() {
        return MileRixManager.getInstance().getOnlineConfiguration();
    }

    /**
     * The tag APLog prints for this module: its class name.
     */
    public String getTag() {
        return getClass().getSimpleName();
    }
}
