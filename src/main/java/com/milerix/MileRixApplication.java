package com.milerix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.util.APPrefUtils;
import com.flurry.android.FlurryAgent;

/**
 * Subclasses supply the local configuration. initApplication detects this type and calls
 * getMileRixConfiguration itself, so the value passed in from onCreate is not the one kept.
 */
public abstract class MileRixApplication extends Application {

    private MileRixManager mMileRix;

    @Override
    public void onCreate() {
        super.onCreate();

        mMileRix = MileRixManager.getInstance();

        APPrefUtils.init(this);
        mMileRix.initApplication(this, getMileRixConfiguration());

        String flurryKey = mMileRix.getOnlineConfiguration().getFlurryKey();
        // The online key wins. An empty string counts as missing, the same as null.
        if(flurryKey == null || flurryKey.equals("")) { // Si la clé n'a pas été trouvé sur AP, on prend celle de la config statique
            flurryKey = mMileRix.getLocalConfiguration().getFlurryKey();
        }

        //Si la clé existe (statique ou dynamique)
        if(flurryKey != null && !flurryKey.equals("")) {
            FlurryAgent.init(this, flurryKey);
        }
    }

    public abstract APLocalConfiguration getMileRixConfiguration();

    /**
     * Default hooks do nothing and return false; subclasses override them.
     */
    public boolean onPushReceived(Context context, Intent intent) {
        return false;
    }

    public boolean onCrash(Activity activity, Throwable ex) {
        return false;
    }
}
