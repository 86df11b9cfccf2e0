package com.milerix.manager.conf;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.conf.bean.APSDKConfiguration;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;

/**
 * Loads the online configuration from the web service and saves it as the APOnlineConfiguration.
 */
public class APConfManager extends MileRixModuleManagerBase {

    public interface OnConfigurationLoaded {
        void onConfigurationLoaded();

        void onConfigurationFailed();
    }

    /**
     * The listener is called on the main thread, from the request's callbacks. On an error or
     * without a connection the saved configuration stays as it was.
     */
    public static void start(final OnConfigurationLoaded listener) {
        APWSObjectRequest<APSDKConfiguration> request = new APWSObjectRequest<APSDKConfiguration>(APWSManager.HttpMethod.GET, APConst.ACTION_CONFIGURATION, APSDKConfiguration.class);
        request.setIsSdkRequest(true);
        request.setUseLocalOnError(false);
        request.setOnAPWSCallListener(new OnAPWSCallListener<APSDKConfiguration>() {
            @Override
            public void onResponse(APWSRequest wsrequest, APSDKConfiguration configuration) {
                configuration.getConf().save();
                listener.onConfigurationLoaded();
            }

            @Override
            public void onError(APWSRequest wsrequest, int httpCode, String responseContent) {
                listener.onConfigurationFailed();
            }

            @Override
            public void onNoConnection(APWSRequest wsrequest, String lastResponse, long dateCache) {
                listener.onConfigurationFailed();
            }
        });
        APWSManager.doRequest(request);
    }
}
