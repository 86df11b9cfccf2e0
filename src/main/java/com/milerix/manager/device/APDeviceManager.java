package com.milerix.manager.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.device.bean.APDevice;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * Gather all the device information and send a request to the API.
 * <p/>
 * It includes the device name, carrier, user language, available components and current state.
 */
public class APDeviceManager extends MileRixModuleManagerBase {

    /**
     * Send gathered device information to the API.
     * @param ctx The application context.
     */
    public static void sendDeviceInformations(Context ctx) {
        // LinkedHashMap keeps insertion order, so params are sent in the order they are put here.
        LinkedHashMap<String, String> postParam = new LinkedHashMap<String, String>();

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        postParam.put("manufacturer", Build.MANUFACTURER);
        postParam.put("model", Build.MODEL);
        postParam.put("name", Build.DEVICE);
        postParam.put("os", APConst.SDK_PLATFORM);
        postParam.put("os_version", Build.VERSION.RELEASE);
        postParam.put("sdkversion", APConst.SDK_VERSION);

        try {
            // getRawOffset is in milliseconds and leaves out daylight saving. For example, UTC+1
            // gives 3600000 / 1000 = "3600". If this fails the key is simply left out.
            postParam.put("fuseau", String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        }
        catch(Exception e) {
        }
        try {
            // If the app name lookup throws after appversion was set, both keys are overwritten
            // with "N/A".
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            postParam.put("appversion", pInfo.versionName);
            postParam.put("appname", getLocalConfiguration().getAppName());
        } catch (Exception e) {
            postParam.put("appversion", "N/A");
            postParam.put("appname", "N/A");
            APLog.printAPLog(APLog.Type.WARN, APDeviceManager.class, "Can't get app informations");
        }
        try {
            // lang is put before carrier. A failure on carrier keeps lang, but a failure on lang
            // leaves both out.
            postParam.put("lang", getContext().getResources().getConfiguration().locale.getLanguage());
            postParam.put("carrier", tm.getNetworkOperatorName());
        } catch (Exception e) {
            APLog.printAPLog(APLog.Type.WARN, APDeviceManager.class, "Can't get lang or carrier");
        }

        APDevice device = APDevice.getCurrent(ctx);

        try {
            // Keys put before a failing getter stay in the map. Only the later ones are missing.
            postParam.put("deviceumachine", device.getManufacturer() + " / " + device.getModel());
            postParam.put("devicename", device.getName());
            postParam.put("deviceversion", device.getModelVersion());
        } catch (Exception e) {
            APLog.printAPLog(APLog.Type.WARN, APDeviceManager.class, "Can't get devicename");
        }

        ObjectMapper mapper = new ObjectMapper();
        // jsonText is reused for both serializations. A failed one only drops its own key.
        String jsonText = null;

        try {
            jsonText = mapper.writeValueAsString(device.getComponents());
            postParam.put("components", jsonText);
        } catch (JsonProcessingException e) {
            APLog.printAPLog(APLog.Type.WARN, APDeviceManager.class, "Can't get components");
        }

        try {
            jsonText = mapper.writeValueAsString(device.getCurrentState());
            postParam.put("current_state", jsonText);
        } catch (JsonProcessingException e) {
            APLog.printAPLog(APLog.Type.WARN, APDeviceManager.class, "Can't get current state");
        }

        // This overload always uses POST, so the request never goes through the local cache.
        sendDeviceInformations(APWSManager.HttpMethod.POST, postParam);
    }

    /**
     * Send gathered device information to the API with a specific HTTP request and post params.
     * @param method The HTTP Method to be used to call the API. If the method is set to {@link com.milerix.manager.ws.APWSManager.HttpMethod#PATCH},
     *               the call will be cached, using the device patch timeout of the online configuration.
     * @param params The post params to be used in the request.
     */
    public static void sendDeviceInformations(APWSManager.HttpMethod method, LinkedHashMap<String, String> params) {
        APWSStringRequest request = new APWSStringRequest(method, APConst.ACTION_DEVICE);
        request.setPostParams(params);
        request.setIsSdkRequest(true);

        // Only PATCH is cached, for the device timeoutPatch of the online configuration. Every
        // other method always goes to the network.
        if (method.equals(APWSManager.HttpMethod.PATCH)) {
            request.setCacheMaxAge(getOnlineConfiguration().getComponents().getDevice().getTimeoutPatch());
            request.setUseLocalCache(true);
        } else {
            request.setUseLocalOnError(false);
            request.setUseLocalIfNoChange(false);
            request.setUseLocalCache(false);
        }

        APWSManager.doRequest(request);
    }
}
