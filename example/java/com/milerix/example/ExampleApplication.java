package com.milerix.example;

import com.milerix.MileRixApplication;
import com.milerix.manager.conf.APLocalConfiguration;

/**
 * The example host app: it embeds the SDK by subclassing MileRixApplication.
 */
public class ExampleApplication extends MileRixApplication {

    @Override
    public APLocalConfiguration getMileRixConfiguration() {
        return new APLocalConfiguration(this, "demo", "demo-app-key", "123456789",
                android.R.drawable.stat_notify_chat, "local-flurry-key");
    }
}
