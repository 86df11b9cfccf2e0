/*
 * Android helper that sends one GET or POST call through the library's
 * com.milerix.manager.ws.APWSManager and hands the outcome to an APWSRequestState listener. A
 * response string is parsed off the main thread by DecodeData. That parse sorts it into a plain
 * result or an error envelope. The envelope check is done by isAPJSONerror. onPostExecute then
 * calls customURLFinishedDownload or customURLFailedDownload, and for low error codes it can first
 * show an AlertDialog. The listener, the popin switch and the popin title are shared fields, read
 * when each response is delivered rather than when the request is made.
 */
package fr.caldano.wsmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLog;
import com.milerix.util.APNetworkUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class APWSManager extends MileRixModuleManagerBase {

    public enum TypeMethod {
        POST, GET
    }

    private Context mContext;
    /**
     * Error levels returned by isAPJSONerror and stored as strings in the decode result map. Only
     * WS_ERROR_YES_POPIN triggers the dialog.
     */
    private final int WS_ERROR_NO = 0, WS_ERROR_YES = 1, WS_ERROR_YES_POPIN = 2;
    private final String WS_JSON_MESSAGE = "message", WS_JSON_CODE = "code", WS_JSON_ERROR = "error";
    protected APWSRequestState onRequestState;
    private boolean disableDialogNetwork = false;
    private boolean disableInAppErrorPopin = false;
    private String errorPopinTitle = "Erreur";

    public APWSManager(Context context, APWSRequestState onRequest) {
        mContext = context;
        this.onRequestState = onRequest;
    }

    /**
     * When offline, the listener gets "connection failed" and no request is built. GET parameters
     * are passed unchanged, while POST values are Base64-encoded first through APBaseUrl.
     */
    public void callAPWSRequest(final String domaine, final String actionName, Map<String, String> paramGet, Map<String, String> paramPost, TypeMethod method ,boolean paramcache) {

        if (!APNetworkUtils.isConnected(mContext))
            anErrorOccured("connection failed");
        else {

            APWSStringRequest request = null;
            if (method.equals(TypeMethod.GET)) {
                request = new APWSStringRequest(com.milerix.manager.ws.APWSManager.HttpMethod.GET, actionName);
            } else if (method.equals(TypeMethod.POST)) {
                request = new APWSStringRequest(com.milerix.manager.ws.APWSManager.HttpMethod.POST, actionName);
            } else {
                if (onRequestState != null)
                    onRequestState.customURLFailedDownload("not a GET/POST method request, you idiot");
            }

            if (request != null) {
                // Successful bodies go to background decoding. A no-connection event or an HTTP
                // error both report a fixed message, so the cached body, the HTTP code and the
                // server's message are not passed on.
                request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
                    @Override
                    public void onResponse(APWSRequest wsrequest, String response) {
                        decodeData(actionName, response);
                    }

                    @Override
                    public void onNoConnection(APWSRequest wsrequest, String cache, long dateCache) {
                        anErrorOccured("connection failed");
                    }

                    @Override
                    public void onError(APWSRequest wsrequest, int codeHTTP, String errorMessage) {
                        anErrorOccured("an error occured");

                    }
                });

                request.setCustomDomain(domaine);

                if (paramGet != null) {
                    for (String key : paramGet.keySet()) {
                        request.addGetParam(key, paramGet.get(key));
                    }
                }

                // Only values are encoded. Keys and their order are kept as in the map.
                if (paramPost != null) {

                    LinkedHashMap<String, String> params = APBaseUrl.convertMapValuesToBase64(paramPost);
                    request.setPostParams(params);
                }

                com.milerix.manager.ws.APWSManager.doRequest(request);
            }
        }

    }

    public void callAPWSRequest(final String actionName, Map<String, String> paramGet, Map<String, String> paramPost, TypeMethod method ,boolean paramcache) {
        callAPWSRequest(APBaseUrl.getDefaultDomain(), actionName, paramGet, paramPost, method, paramcache);
    }

    public void stop() {

    }

    public void clearCache() {
    }

    private void anErrorOccured(String error) {
        if (onRequestState != null)
            onRequestState.customURLFailedDownload(error);
    }

    /**
     * Each response gets its own AsyncTask, because a task instance can be executed only once.
     */
    private void decodeData(String actionName, String response) {
        new DecodeData().execute(new String[] {actionName, response});
    }

    public APWSRequestState getOnRequestState() {
        return onRequestState;
    }

    public void setOnRequestState(APWSRequestState onRequestState) {
        this.onRequestState = onRequestState;
    }

    public boolean isDisableDialogNetwork() {
        return disableDialogNetwork;
    }

    public void disableDialogNetwork(boolean disableDialogNetwork) {
        this.disableDialogNetwork = disableDialogNetwork;
    }

    /**
     * AsyncTask pour decoder les données
     *
     */
    private class DecodeData extends AsyncTask<String, Void, HashMap<String, String>> {

        /**
         * params[0] is the action name, used only in logs, and params[1] is the body. A null or
         * empty body skips parsing and yields result "" with no error key, which is reported as a
         * success.
         */
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            HashMap<String, String> resultMap = new HashMap<String, String>();

            String result = "";
            if (params[1] != null && params[1].length() > 0) {
                try {
                    Object json = params[1];
                    // Parsing tries an array first and then an object. If both fail, the outer
                    // catch keeps the raw text as a successful result.
                    try {
                        json = new JSONArray(params[1]);
                    } catch (JSONException je) {
                        json = new JSONObject(params[1]);
                    }

                    if (json instanceof JSONArray) {
                        //On ne verifie rien car c'est toujours du JSON valide
                        result = params[1];
                    } else if (json instanceof JSONObject) {

                        // The original object is re-serialised into result so that showErrorPopin
                        // can parse it again.
                        int jsonError = isAPJSONerror((JSONObject) json);
                        if (jsonError > 0) {
                            resultMap.put("error", String.valueOf(jsonError));
                            result = ((JSONObject) json).toString();

                        } else {
                            result = params[1];
                        }
                    }

                } catch (JSONException je) {
                    //Si ce n'est pas du JSON
                    APLog.printAPLog(com.milerix.manager.ws.APWSManager.class, params[0] + " = Sortie non JSON ou malformaté");
                    if (params[1] != null)
                        result = params[1];
                }

                APLog.printAPLog(com.milerix.manager.ws.APWSManager.class, "result " + params[0] + " = " + result);
            }
            resultMap.put("result", result);
            return resultMap;
        }

        /**
         * Runs on the UI thread, so listener calls and the dialog happen there. An error result
         * shows the popin only for level 2 and only if it is not disabled. Either error level
         * still ends in customURLFailedDownload with the JSON text.
         */
        protected void onPostExecute(HashMap<String, String> resultMap) {
            super.onPostExecute(resultMap);
            if (onRequestState != null) {
                if (resultMap.containsKey("error")) {
                    if(!disableInAppErrorPopin && resultMap.get("error").equals(String.valueOf(WS_ERROR_YES_POPIN)))
                        showErrorPopin(resultMap.get("result"));
                    onRequestState.customURLFailedDownload(resultMap.get("result"));
                } else {
                    onRequestState.customURLFinishedDownload(resultMap.get("result"));
                }
            }
        }

    }

    /**
     * Only an object whose single key is "error" counts, with an object value holding both code
     * and message. For {"error":{"code":"150","message":"m"}} it returns 1, and for code "42" it
     * returns 2. Extra top-level keys, missing fields or a non-object value give 0.
     */
    private int isAPJSONerror(JSONObject json) {
        if (json.length() == 1 && json.has(WS_JSON_ERROR)) {
            try {
                JSONObject content = json.getJSONObject(WS_JSON_ERROR);
                if (content.has(WS_JSON_CODE) && content.has(WS_JSON_MESSAGE)) {
                    if (Integer.parseInt(content.getString(WS_JSON_CODE)) >= 100)
                        return WS_ERROR_YES;
                    else
                        return WS_ERROR_YES_POPIN;
                }
                return WS_ERROR_NO;
            } catch (JSONException je) {
                return WS_ERROR_NO;
            }
        }
        return WS_ERROR_NO;
    }

    /**
     * Extracts error.message from the stored JSON and shows it with the configured title and a
     * single "Ok" button. Parse failures are ignored, so no dialog appears.
     */
    private void showErrorPopin(String jsonError) {

        try {
            JSONObject json = new JSONObject(jsonError);
            AlertDialog.Builder build = new AlertDialog.Builder(mContext);
            build.setTitle(errorPopinTitle);
            build.setMessage(json.getJSONObject(WS_JSON_ERROR).getString(WS_JSON_MESSAGE));
            build.setNegativeButton("Ok", null);
            build.create().show();
        } catch (JSONException e) {}
    }

    public void disableInAppErrorPopin(boolean disablePopin) {
        disableInAppErrorPopin = disablePopin;
    }

    public String getErrorPopinTitle() {
        return errorPopinTitle;
    }

    public void setErrorPopinTitle(String errorPopinTitle) {
        this.errorPopinTitle = errorPopinTitle;
    }


    /**
     * Cette interface permet de répondre aux évènements qui proviennent de
     * APWSManager
     *
     */
    public interface APWSRequestState {
        void customURLFailedDownload(String message);
        void customURLFinishedDownload(String result);
    }
}
