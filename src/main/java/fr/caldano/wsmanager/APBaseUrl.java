/*
 * Builds the GET-style web service URLs the SDK calls, as a base domain followed by query
 * parameters whose values are Base64-encoded through APBase64. The domain comes from the app name
 * and version held in the local configuration of MileRixManager's singleton, or from the caller.
 * convertMapValuesToBase64 applies the same value encoding to a map, and APWSManager uses it for
 * POST bodies.
 */
package fr.caldano.wsmanager;

import com.milerix.APConst;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.util.APBase64;
import com.milerix.util.APDeviceUtils;

import com.milerix.MileRixManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@Deprecated
public class APBaseUrl {

    /**
     * Construit une URL de WebService depuis le domaine par défaut
     */
    public static String getBaseUrl(String action, Map<String, String> params, String format) {
        return getBaseUrlWithCustomDomain(getDefaultDomain(), action, params, format);
    }

    /**
     * Parameter order is key, deviceuid, action, optional format, then each caller entry, then
     * noencode=1. Keys are appended raw and only values are encoded, so {"id":"7"} becomes "&id="
     * plus the Base64 of "7".
     */
    public static String getBaseUrlWithCustomDomain(String domain, String action, Map<String, String> params, String format) {
        APLocalConfiguration lConfiguration = MileRixManager.getInstance().getLocalConfiguration();
        String appKey = "key=" + APBase64.encodeStrtoStr(lConfiguration.getAppKey());
        String deviceId = "&deviceuid=" + APBase64.encodeStrtoStr(APDeviceUtils.getDeviceUID());
        String actionParam = "&action=" + APBase64.encodeStrtoStr(action);
        String formatParam = "";
        if (format != null) {
            formatParam = "&format=" + APBase64.encodeStrtoStr(format);
        }

        String param = "";
        if (params != null && params.size() > 0) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = APBase64.encodeStrtoStr(params.get(key));
                param = param + "&" + key + "=" + value;
            }
        }
        // Appended even when params is null or empty, so every URL ends with noencode=1.
        param = param + "&noencode=1";

        // A null domain falls back to the default, whose trailing "&" lets "key=" follow directly.
        if (domain == null) {
            domain = getDefaultDomain();
        }

        return domain + appKey + deviceId + actionParam + formatParam + param;
    }

    /**
     * Returns null rather than an empty map for null input. Entries keep the source map's
     * iteration order because the result is a LinkedHashMap filled in that order.
     */
    public static LinkedHashMap<String, String> convertMapValuesToBase64(Map<String, String> map) {
        LinkedHashMap<String, String> mapFinale = new LinkedHashMap<String, String>();
        if (map == null)
            return null;
        for (String key : map.keySet()) {
            mapFinale.put(key,  APBase64.encodeStrtoStr(map.get(key)));
        }

        return mapFinale;
    }

    public static String getDefaultDomain() {
        APLocalConfiguration lConfiguration = MileRixManager.getInstance().getLocalConfiguration();
        // Dots are stripped before encoding, so version "2.1.0" is sent as the Base64 of "210".
        return "https://" + lConfiguration.getAppName() + ".apnl.ws/?version=" + APBase64.encodeStrtoStr(lConfiguration.getAppVersion().replace(".", "")) + "&";
    }

    public static String getSDKDomaine() {
        APLocalConfiguration lConfiguration = MileRixManager.getInstance().getLocalConfiguration();
        return "https://sdk-" + lConfiguration.getAppName() + ".apnl.ws/?sdkversion=" + APBase64.encodeStrtoStr(APConst.SDK_VERSION) + "&";
    }

}
