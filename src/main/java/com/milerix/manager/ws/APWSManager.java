/*
 * Queues web-service requests and runs each one as an AsyncTask on a shared thread pool, then
 * hands the result back to the request's listener. The doRequest overloads build or accept a
 * request and add it to a static pending list. runQueue moves requests from that list into a map
 * of running connections for as long as parallel work is allowed, and onRequestFinished reopens
 * the queue as connections end. Each connection reads a preference-backed cache, may answer from
 * it, and otherwise sends a GET or a multipart POST carrying extra SDK headers. It then parses the
 * body into the requested class, records a summary in a rolling history, stores the response in
 * the cache and calls the listener callbacks.
 */
package com.milerix.manager.ws;

import android.os.AsyncTask;
import android.os.Build;

import com.milerix.APConst;
import com.milerix.MileRixApplication;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.bean.APWSCache;
import com.milerix.manager.ws.wsrequest.APWSObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APDeviceUtils;
import com.milerix.util.APHashUtil;
import com.milerix.util.APLog;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPrefUtils;
import com.milerix.util.APScreenUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.caldano.wsmanager.APBaseUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe qui gère les appels au WebService.
 */
public class APWSManager extends MileRixModuleManagerBase {

    //region Thread / Execution
    private static final ThreadFactory apWsManagerFactory =
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                // Every thread gets its own new ThreadGroup and the fixed name "APWSManager". The
                // fourth Thread argument, 20000, is a requested stack size in bytes, which the VM
                // is free to ignore.
                public Thread newThread(Runnable r) {
                    ThreadGroup myThreadGroup = new ThreadGroup("threadGroup");
                    return new Thread(myThreadGroup, r, "APWSManager", 20000);
                }
            };

    /**
     * Sizes the pool from the processor count. With 4 processors there are 5 core threads and at
     * most 9 threads in all, and threads above the core count are dropped after 1 idle second.
     * ThreadPoolExecutor only starts threads beyond the core count once the 128-slot work queue is
     * full. After that, its default handler rejects further tasks by throwing.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor APWS_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, apWsManagerFactory);

    //endregion

    public enum HttpMethod {
        /**
         * Each constant's toString gives the HTTP verb. Only GET is sent as GET on the wire. Every
         * other verb goes out as a POST, with the real verb carried in the X-AP-Method header.
         */
        GET("GET"), POST("POST"), PATCH("PATCH"), PUT("PUT"), DELETE("DELETE");

        private final String method;

        private HttpMethod(String value) {
            this.method = value;
        }

        /**
         * The comparison is exact and case-sensitive, so "get" does not match GET, and null always
         * gives false.
         */
        public boolean equalsName(String otherType) {
            return (otherType == null) ? false : method.equals(otherType);
        }

        public String toString() {
            return this.method;
        }
    }

    public enum OutputFormat {
        /**
         * The MIME string of each constant becomes the Accept header in getSdkHeaders.
         */
        XML("application/xml"), JSON("application/json");

        private final String outputFormat;

        private OutputFormat(String value) {
            this.outputFormat = value;
        }

        public boolean equalsName(String otherType) {
            return (otherType == null) ? false : outputFormat.equals(otherType);
        }

        public String toString() {
            return this.outputFormat;
        }
    }

    /**
     * Shared gate read by runQueue. Each dispatched request sets it to its own
     * isAcceptParallelRequest value, and onRequestFinished sets it back to true once no connection
     * is running. For example, with A (parallel) and B (not parallel) queued before C, A and B are
     * both started, the gate then closes, and C waits until both A and B have finished.
     */
    private static Boolean acceptParallel = true;
    private static final String LINE_FEED = "\r\n";
    /**
     * Pending requests in arrival order. runQueue also uses this list as its lock object.
     */
    private static final List<APWSRequest> requests = new ArrayList<APWSRequest>();
    /**
     * Running requests mapped to their AsyncTask, in start order. A request stays here until
     * onRequestFinished removes it, and cancelRequest looks the task up here.
     */
    private static final LinkedHashMap<APWSRequest, APWSConnection> connections = new LinkedHashMap<APWSRequest, APWSConnection>();


    //region APWSObjectRequest
    public static final APWSRequest<?> doRequest(APWSRequest<?> request) {
        // Queues an already-built request and returns the same object, so the caller can cancel it
        // later or match it by tag.
        APWSManager.addRequestToQueue(request);
        return request;
    }

    public static final APWSRequest<String> doRequest(HttpMethod method, String action) {
        // Passes null GET parameters along. doInBackground later replaces a null map with an empty
        // one before the call is made.
        return APWSManager.doRequest(method, action, null);
    }

    public static final APWSRequest<String> doRequest(HttpMethod method, String action, LinkedHashMap<String, String> getParams) {
        return APWSManager.doRequest(method, action, getParams, (OnAPWSCallListener) null);
    }

    public static final APWSRequest<String> doRequest(HttpMethod method, String action, LinkedHashMap<String, String> getParams, OnAPWSCallListener<?> listener) {
        // Supplies an empty POST map and asks for the raw String body as the response object.
        return (APWSRequest<String>) APWSManager.doRequest(method, action, getParams, new LinkedHashMap<String, String>(), listener, String.class);
    }

    public static final APWSRequest<String> doRequest(HttpMethod method, String action, LinkedHashMap<String, String> getParams, LinkedHashMap<String, String> postParams) {
        return (APWSRequest<String>) APWSManager.doRequest(method, action, getParams, postParams, null, String.class);
    }

    public static final APWSRequest<?> doRequest(HttpMethod method, String action, LinkedHashMap<String, String> getParams, LinkedHashMap<String, String> postParams, OnAPWSCallListener<?> listener, Class clazz) {
        // Fills in an empty header map, so the call carries only the SDK headers added in
        // doInBackground.
        return APWSManager.doRequest(method, action, getParams, postParams, new LinkedHashMap<String, String>(), listener, clazz);
    }

    public static final APWSRequest<?> doRequest(HttpMethod method, String action, LinkedHashMap<String, String> getParams, LinkedHashMap<String, String> postParams, LinkedHashMap<String, String> headers, OnAPWSCallListener<? extends Object> listener, Class clazz) {
        // The response class given here is the one parseResponse later reads to decide how to
        // convert the body: String, JSONObject, JSONArray or a Jackson-mapped type.
        APWSRequest request = new APWSObjectRequest<String>(method, action, clazz);
        request.setGetParams(getParams);
        request.setPostParams(postParams);
        request.setHeaders(headers);
        request.setOnAPWSCallListener(listener);
        addRequestToQueue(request);
        return request;
    }
    //endregion

    //region Traitement séquentiel

    private static void addRequestToQueue(APWSRequest request) {
        // The queue is only started when nothing is running. Otherwise the new request waits in
        // the list until a finishing connection calls onRequestFinished, which runs the queue
        // again.
        requests.add(request);
        if (connections.size() <= 0) {
            runQueue();
        }
    }

    private static void runQueue() {
        synchronized (requests) {
            // Each pass through the loop ends in execute, which removes the head request, so the
            // loop always moves forward. It stops when the list is empty or when the request just
            // dispatched has closed the gate.
            while (requests.size() > 0 && acceptParallel) {
                APWSRequest request = requests.get(0);
                // The flag comes from the request about to start, and that request still runs.
                // Only the requests after it are held back.
                acceptParallel = request.isAcceptParallelRequest();

                APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " start / parallel = " + acceptParallel);
                execute(request);
            }
        }
    }

    private static void execute(APWSRequest<?> request) {
        APWSConnection connection;
        // Requests from an MileRixApplication context, and SDK requests, use the apnl.ws URL.
        // Others build their URL through APBaseUrl.
        if (getContext() instanceof MileRixApplication || request.isSdkRequest()) {
            connection = new APWSConnection(request);
        } else {
            connection = new APWSConnectionV3(request);
        }
        // Moves the request from the pending list into the running map before it starts.
        // cancelRequest can therefore always find it in one of the two.
        connections.put(request, connection);
        requests.remove(request);

        // From API 11 on, tasks go to the shared pool so several calls can run at once. Older
        // versions use plain AsyncTask.execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            connection.executeOnExecutor(APWS_THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            connection.execute(new Void[0]);
        }
    }

    /**
     * Reached from onPostExecute and from onCancelled, so a slot is freed whether the task
     * completed or was cancelled. The gate reopens only once the running map is empty.
     */
    private static void onRequestFinished(APWSRequest request) {
        connections.remove(request);
        if (connections.size() <= 0) {
            acceptParallel = true;
        }
        runQueue();
    }
    //endregion

    //region Annulation d'un appel
    public static final void cancelRequest(APWSRequest request) {
        // cancel(true) asks AsyncTask to interrupt the running task. The task then ends through
        // onCancelled instead of onPostExecute, and onCancelled releases the queue slot.
        if (connections.containsKey(request)) {
            APWSConnection connection = connections.get(request);
            connection.cancel(true);
        }

        // The listener's onCancel fires whether the request was pending, running or already done.
        // It fires before the request is marked cancelled.
        if (request.getOnAPWSCallListener() != null) {
            request.getOnAPWSCallListener().onCancel();
        }

        request.setCancelled(true);
        requests.remove(request);
    }

    public static final void cancelRequestsByTag(String tag) {
        //Annulation des appels qui ne sont pas encore exécutés
        // Copie de la liste, car cancelRequest retire la requête de la file
        for (APWSRequest request : new ArrayList<APWSRequest>(requests)) {
            // A null tag matches every request. Otherwise only requests whose tag equals the given
            // one are cancelled, and untagged requests are skipped.
            if (tag != null && (request.getTag() == null || !request.getTag().equals(tag))) {
                continue;
            }

            APWSManager.cancelRequest(request);
        }

        //Annulation des appels en cours
        for (APWSRequest request : connections.keySet()) {
            if (tag != null && (request.getTag() == null || !request.getTag().equals(tag))) {
                continue;
            }

            APWSManager.cancelRequest(request);
        }
    }

    /**
     * Permet d'annuler tout les appels qui sont en cours ou qui ne sont pas encore lancé
     */
    public static void cancelAll() {
        // A null tag passes the filter in both loops, so every pending and every running request
        // is cancelled.
        cancelRequestsByTag(null);
    }
    //endregion

    //region Pile d'appel
    private static synchronized void addToStack(APWSRequest request) {
        // Keeps the last 29 stored entries and appends the new one, so at most 30 are saved. The
        // method is synchronized because each finished request calls it from its own background
        // thread.
        JSONArray lastRequests = getStack(29);
        try {
            // Calls to the stat action are never added to the history.
            if (request.getAction().equals(APConst.ACTION_STAT)) {
                return;
            }
            // doInBackground sets the start time only after connectivity is confirmed and the task
            // is not cancelled. A request that stopped before that point is left out of the
            // history.
            if (request.getDateStart() <= 0) {
                return;
            }

            JSONObject requestJson = new JSONObject();
            String result = request.getResponseContent();
            // Bodies are capped at 500 characters. A 1200-character response is stored as its
            // first 500 characters, and a null body is stored as is.
            if (result != null && result.length() > 500) {
                result = result.substring(0, 500);
            }

            requestJson.put("result", result);
            requestJson.put("status_code", request.getResponseHttpCode());
            requestJson.put("timestamp_start", request.getDateStart());
            requestJson.put("timestamp_end", request.getDateEnd());
            // Uses the enum's verb string, so a DELETE is recorded as "DELETE" even though it went
            // out as a POST.
            requestJson.put("http_method", request.getMethod().method);
            requestJson.put("body", request.getFinalBody());
            requestJson.put("URL", request.getFinalUrl());
            requestJson.put("headers", request.getFinalHeaders());

            lastRequests.put(requestJson);
            String json = lastRequests.toString();
            APPrefUtils.writeString(APConst.PREFS_LAST_REQUEST, json);
        } catch (Exception e) {
            APLog.printError(APWSManager.class, e);
            APPrefUtils.writeString(APConst.PREFS_LAST_REQUEST, "[]");
        }
    }

    /**
     * Reads the saved history and keeps only the newest `limit` entries. With 35 entries and a
     * limit of 29, indices 6 to 34 are kept. A limit of 0 gives an empty array, and unreadable
     * stored JSON also gives an empty array.
     */
    public static JSONArray getStack(int limit) {
        JSONArray lastRequests;
        try {
            lastRequests = new JSONArray(APPrefUtils.readString(APConst.PREFS_LAST_REQUEST, "[]"));
            if (lastRequests.length() > limit) {
                JSONArray tmp = new JSONArray();
                for (int index = lastRequests.length() - limit; index < lastRequests.length(); index++) {
                    tmp.put(lastRequests.get(index));
                }

                lastRequests = tmp;
            }
        } catch (Exception e) {
            lastRequests = new JSONArray();
        }

        return lastRequests;
    }

    /**
     * Serializes the trimmed history. "[]" is the fallback if serializing throws.
     */
    public static String getStackJSON(int limit) {
        JSONArray lastRequests = getStack(limit);
        try {
            return lastRequests.toString();
        } catch (Exception e) {
            return "[]";
        }
    }
    //endregion

    /**
     * Permet d'obtenir la liste des entetes SDK
     */
    public static HashMap<String, String> getSdkHeaders(APWSRequest request) {
        // Takes the Accept type and the charset from the request itself.
        return getSdkHeaders(request.getOutputFormat(), request.getCharset());
    }

    public static HashMap<String, String> getSdkHeaders() {
        return getSdkHeaders(OutputFormat.JSON, "UTF-8");
    }

    /**
     * Builds the headers sent with every call. A null format falls back to application/json. The
     * charset is passed through as given. X-AP-RealTime is the current time in whole seconds.
     */
    public static HashMap<String, String> getSdkHeaders(OutputFormat outputFormat, String charset) {
        HashMap<String, String> sdkHeaders = new HashMap<>();

        if (outputFormat != null) {
            sdkHeaders.put("Accept", outputFormat.outputFormat);
        } else {
            sdkHeaders.put("Accept", "application/json");
        }
        sdkHeaders.put("Accept-Charset", charset);
        // Joins language and country with an underscore, so a French locale for France gives
        // "fr_FR". A locale with no country gives "en_".
        sdkHeaders.put("Accept-Language", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        sdkHeaders.put("X-AP-Key", getLocalConfiguration().getAppKey());
        sdkHeaders.put("X-AP-AppVersion", APWSManager.getLocalConfiguration().getAppVersion());
        sdkHeaders.put("X-AP-SDKVersion", APConst.SDK_VERSION);
        sdkHeaders.put("X-AP-Deviceuid", APDeviceUtils.getDeviceUID());
        sdkHeaders.put("X-AP-OS", APConst.SDK_PLATFORM);
        sdkHeaders.put("X-AP-Screen", APScreenUtils.getScreenSizeString(getContext()));
        sdkHeaders.put("X-AP-Network", APNetworkUtils.getConnectionType(getContext()));
        sdkHeaders.put("X-AP-RealTime", String.valueOf(System.currentTimeMillis() / 1000));
        return sdkHeaders;
    }

    /**
     * One task per request, used once. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground runs on a pool thread. The Boolean result tells onPostExecute whether the
     * listener should receive a response or an error.
     */
    private static class APWSConnection extends AsyncTask<Void, Void, Boolean> {
        protected APWSRequest request;

        //region Variables privés
        private long currentTime;
        /**
         * Multipart delimiter, set in onPreExecute from the current time. A time of 1234 ms gives
         * "===1234===".
         */
        private String boundary;
        // Connection se poursuivre
        private boolean isConnectionActive;

        // Cache local
        private String cacheContentKey;
        /**
         * The three preference keys for this request's cached body, its MD5 and its timestamp. All
         * three come from the request's cache key in doInBackground.
         */
        private String cacheContentMd5Key;
        private String cacheTimestampKey;
        private long cacheTimestamp;
        private String cacheContent;
        //endregion

        //region Constructeur
        public APWSConnection(APWSRequest request) {
            this.request = request;
        }
        //endregion

        //region Traitements
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " start");
            // Cleared in doInBackground only when the device has no connectivity. Clearing it
            // skips the whole call section.
            isConnectionActive = true;
            if (request.getOnAPWSCallListener() != null) {
                request.getOnAPWSCallListener().doBefore(request);
            }
            // With no context, the listener gets onError with whatever status and content the
            // request already holds. The task is then cancelled, so it ends through onCancelled,
            // which still frees the queue slot.
            if (APWSManager.getContext() == null) {
                if (request.getOnAPWSCallListener() != null) {
                    request.getOnAPWSCallListener().onError(request, request.getResponseHttpCode(), request.getResponseContent());
                }
                // On annule l'appel car le context est null.
                this.cancel(true);
                return;
            }

            currentTime = System.currentTimeMillis();
            boundary = "===" + currentTime + "===";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            //region Gestion du cache
            String cacheKey = request.getCacheKey();
            // Each cache key maps to three separate preference entries with different prefixes,
            // for the body, the MD5 and the timestamp.
            cacheContentKey = APConst.PREFS_WS_LOCAL_CACHE_CONTENT + "_" + cacheKey;
            cacheContentMd5Key = APConst.PREFS_WS_LOCAL_CACHE_CONTENT_MD5 + "_" + cacheKey;
            cacheTimestampKey = APConst.PREFS_WS_LOCAL_CACHE_TIMESTAMP + "_" + cacheKey;

            cacheContent = APPrefUtils.readString(cacheContentKey, null);
            cacheTimestamp = APPrefUtils.readLong(cacheTimestampKey, -1L);

            // Offline, the listener's onNoConnection is posted to the UI thread with whatever is
            // cached (possibly null content and a -1 timestamp). This only happens when an
            // activity is available. The task then returns false, so onPostExecute only calls
            // doAfter.
            if (!APNetworkUtils.isConnected(APWSManager.getContext())) {
                if (request.getOnAPWSCallListener() != null) {
                    // Activity peut être null dans un RUN !
                    if (APWSManager.getActivity() != null) {
                        APWSManager.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                request.getOnAPWSCallListener().onNoConnection(request, cacheContent, cacheTimestamp);
                            }
                        });
                    }
                }

                isConnectionActive = false;
            }
            //endregion

            //region Exécution de l'appel
            if (!isCancelled() && isConnectionActive) {
                // Null parameter, POST and header maps are replaced with empty ones. Later steps
                // iterate them without null checks.
                try {
                    //region Traitement null contrôle
                    if (request.getGetParams() == null) {
                        request.setGetParams(new LinkedHashMap<String, String>());
                    }
                    if (request.getPostParams() == null) {
                        request.setPostParams(new LinkedHashMap<String, String>());
                    }
                    if (request.getHeaders() == null) {
                        request.setHeaders(new LinkedHashMap<String, String>());
                    }
                    //endregion

                    request.setDateStart(System.currentTimeMillis() / 1000);

                    // On attribue une valeur pour vérifier la cache
                    long cacheAge = -1L;
                    // Cache age is in seconds, since both the start time and the stored timestamp
                    // are seconds. A start of 1000 and a stored timestamp of 400 give an age of
                    // 600. With no timestamp or no content, the age stays -1.
                    if (cacheTimestamp != -1L && cacheContent != null) {
                        cacheAge = request.getDateStart() - cacheTimestamp;
                    }
                    // The online setting only wins when it is positive and smaller than the
                    // request's own limit. A request limit of 3600 with an online value of 600
                    // gives 600. An online value of 0 keeps 3600.
                    long onlineMaxAge = APWSManager.getOnlineConfiguration().getComponents().getCache().getMaxAge();
                    long requestCacheAgeAllowed = request.getCacheMaxAge();
                    if (onlineMaxAge > 0 && onlineMaxAge < requestCacheAgeAllowed) {
                        APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " timeout surchargé par la conf online");
                        requestCacheAgeAllowed = Math.min(requestCacheAgeAllowed, APWSManager.getOnlineConfiguration().getComponents().getCache().getMaxAge());
                    }

                    // An expired entry loses its MD5 and timestamp in preferences. The stored body
                    // is kept, but the in-memory copy is dropped so that no cache path below uses
                    // it. An age of -1 never exceeds a non-negative limit.
                    if (cacheAge > requestCacheAgeAllowed) {
                        APPrefUtils.remove(cacheContentMd5Key);
                        APPrefUtils.remove(cacheTimestampKey);

                        cacheContent = null;
                    }

                    // Serves from the cache without a network call only when useLocalCache is set.
                    // Like every cache path here, it passes true as the second argument, while the
                    // network path passes false.
                    if (request.isUseLocalCache() && cacheContent != null) {
                        request.setResponseContent(cacheContent, true);
                        APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " récupéré depuis le cache local");
                    }

                    // The network is used only when nothing was taken from the cache.
                    if (request.getResponseContent() == null) {
                        URL url = new URL(forgeUrl());

                        request.setFinalUrl(url.toString());
                        APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, "URL = " + request.getMethod() + " - " + url.toString());

                        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                        httpConn.setUseCaches(false);
                        httpConn.setDoInput(true);

                        OutputStream outputStream = null;
                        PrintWriter writer = null;

                        // For example, a DELETE is sent as POST with X-AP-Method: DELETE and a
                        // multipart Content-Type that uses this task's boundary.
                        if (request.getMethod() != HttpMethod.GET) {
                            httpConn.setDoOutput(true);
                            httpConn.setRequestMethod("POST");
                            addHeaderToRequest(httpConn, "X-AP-Method", request.getMethod().method);
                            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        } else {
                            httpConn.setRequestMethod("GET");
                        }

                        // The SDK headers are then put into the final header map, so they replace
                        // any caller header with the same name.
                        request.setFinalHeaders(request.getHeaders());
                        HashMap<String, String> sdkHeaders = APWSManager.getSdkHeaders(request);
                        for (String key : sdkHeaders.keySet()) {
                            request.getFinalHeaders().put(key, sdkHeaders.get(key));
                        }
                        //Si la propriété activée alors on va même chercher les MD5
                        if (request.isUseLocalCacheIfNoChange() && cacheContent != null) {
                            // Sends the MD5 of the cached body so the server can answer that
                            // nothing changed. The header is added only when a cached body is
                            // still present and an MD5 was stored.
                            String cacheContentMd5 = APPrefUtils.readString(cacheContentMd5Key, null);

                            if (cacheContentMd5 != null) {
                                request.getFinalHeaders().put("X-AP-CurrentCache", cacheContentMd5);
                            }
                        }

                        // Ajout des headers de la requête
                        for (Object key : request.getFinalHeaders().keySet()) {
                            // addRequestProperty appends a value instead of replacing one, so
                            // every entry of the final map reaches the connection.
                            String value = (String) request.getFinalHeaders().get(key);
                            addHeaderToRequest(httpConn, (String) key, value);
                        }

                        // Cancellation is checked between stages. A cancelled task returns early,
                        // and AsyncTask then calls onCancelled instead of onPostExecute.
                        if (isCancelled()) {
                            return false;
                        }


                        // A readable record for the history only; the body actually sent is
                        // multipart. The POST params a=1 and b=2 are recorded as "&a=1&b=2", and a
                        // GET records an empty string.
                        String finalBody = "";
                        if (request.getMethod() != HttpMethod.GET) {
                            outputStream = httpConn.getOutputStream();
                            // A PrintWriter with autoflush, encoding text in the request's charset
                            // over the same stream that file bytes are written to.
                            writer = new PrintWriter(new OutputStreamWriter(outputStream, request.getCharset()), true);

                            // Ajout des params de la requête
                            for (Object key : request.getPostParams().keySet()) {
                                addFormDataToRequest(writer, (String) key, (String) request.getPostParams().get(key));

                                finalBody += ("&" + key + "=" + request.getPostParams().get(key));
                            }

                            // On ne certifie pas que finalBody soit lisible, car les valeurs peuvent être encodés
                        }
                        request.setFinalBody(finalBody);

                        if (isCancelled()) {
                            return false;
                        }

                        // Ajout des fichiers de la requête
                        if (request.getMethod() != HttpMethod.GET) {
                            // Files are grouped as field name → (file name → bytes). A field with
                            // more than one file is sent as "name[]", so two photos under "photos"
                            // become two parts named "photos[]".
                            for (Object key : request.getFiles().keySet()) {
                                HashMap<String, byte[]> mapFile = (HashMap<String, byte[]>) request.getFiles().get(key);
                                String postKey = null;
                                if (mapFile.size() > 1) {
                                    postKey = (String) key + "[]";
                                } else {
                                    postKey = (String) key;
                                }

                                for (Object filename : mapFile.keySet()) {
                                    byte[] bytes = mapFile.get(filename);
                                    addFileToRequest(writer, outputStream, postKey, (String) filename, bytes);
                                }
                            }
                        }

                        if (isCancelled()) {
                            return false;
                        }

                        StringBuilder response = new StringBuilder();

                        // Ends the body with a line break. The closing "--boundary--" delimiter is
                        // written only for POST, so PUT, PATCH and DELETE bodies end without it.
                        // Closing the writer closes the output stream before the response is read.
                        if (request.getMethod() != HttpMethod.GET) {
                            // Ferme le writer, ce qui flush la ressource
                            writer.append(LINE_FEED).flush();

                            if (request.getMethod() == HttpMethod.POST) {
                                writer.append("--" + boundary + "--").append(LINE_FEED);
                            }
                            writer.close();
                        }

                        if (isCancelled()) {
                            return false;
                        }

                        // Asking for the status completes the request. The end time is taken right
                        // after, in seconds, to match the start time.
                        int status = httpConn.getResponseCode();
                        request.setDateEnd(System.currentTimeMillis() / 1000);
                        request.setReponseHttpCode(status);
                        // Codes up to and including 300 count as success and have their body read.
                        // Anything higher, such as 304 or 404, goes to the error branch.
                        if (status <= 300) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                            String line = null;
                            // readLine drops line terminators, so a multi-line body is joined into
                            // a single line.
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }

                            reader.close();
                            httpConn.disconnect();

                            request.setResponseContent(response.toString(), false);
                            APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " récupéré depuis l'appel WS");

                            // Traitement du cache donné
                            if (request.getResponseContent() != null) {
                                // Si un md5 a été retrouvé
                                APWSCache resultCacheMd5 = checkMD5(request.getResponseContent());
                                // A body that maps to the cache object means the server reported
                                // no change. With useLocalCacheIfNoChange set, the cached body
                                // replaces it. Without that option, the marker body itself is
                                // passed on for parsing.
                                if (resultCacheMd5 != null) {
                                    // Et que la propriété est activée
                                    if (request.isUseLocalCacheIfNoChange()) {
                                        // On revient sur le cache local
                                        request.setResponseContent(cacheContent, true);
                                        APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " récupéré depuis le cache local, car le MD5 est identique");
                                    }
                                }
                            }
                        } else {
                            // En cas d'erreur, et si la propriété activé, alors
                            if (request.isUseLocalCacheOnError() && cacheContent != null) {
                                // On revient sur le cache local
                                request.setResponseContent(cacheContent, true);
                                // Falls back to the cached body on an error status, but only with
                                // useLocalCacheOnError set and a cached body still present.
                                APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " récupéré depuis le cache local, car une ereur est survenue");
                            }
                        }
                    }

                    //region Traitement de la réponse en object
                    request.setResponseObject(parseResponse(request.getResponseContent()));
                    //endregion
                } catch (Exception e) {
                    // Any failure during the call, such as a bad URL or an I/O error, leaves a
                    // null response object. onPostExecute turns a null object into onError.
                    APLog.printError(APWSManager.class, e);
                    request.setResponseObject(null);
                }
                // Returns true even after an exception, so the listener is still told, through
                // onError.
                if (isCancelled()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
            //endregion
        }

        @Override
        protected void onPostExecute(Boolean canUseReponse) {
            // History and cache writes run on a new thread, off the UI thread. They can run at the
            // same time as the listener callbacks below.
            new Thread(new Runnable() {
                public void run() {
                    if (request.getAction() != null) {
                        APWSManager.addToStack(request);
                    }

                    // On enregistre en cache si une vrai réponse a été envoyé
                    if (request.getResponseContent() != null
                            && !request.isRetrievedFromCache()
                            && (request.isUseLocalCache() || request.isUseLocalCacheOnError() || request.isUseLocalCacheIfNoChange())
                            ) {

                        //On enregistre le cache courant
                        APPrefUtils.writeString(cacheContentKey, request.getResponseContent());

                        // on recalcule le MD5 du cache
                        String md5 = null;
                        // Only a body fetched from the network is saved, and only when one of the
                        // three cache options is on. The MD5 is taken over the UTF-8 bytes, with
                        // the String-based overload as the fallback.
                        try {
                            md5 = APHashUtil.encryptToMd5(request.getResponseContent().getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            md5 = APHashUtil.encryptToMd5(request.getResponseContent());
                        }

                        APPrefUtils.writeString(cacheContentMd5Key, md5);

                        // Only useLocalCache stores a timestamp. The other cache modes keep the
                        // body and MD5 without one, so their cache age stays -1 and never expires.
                        if (request.isUseLocalCache()) {
                            // on enregistre la timestamp de la réponse
                            APPrefUtils.writeLong(cacheTimestampKey, request.getDateEnd());
                        }

                        APLog.printAPLog(APLog.Type.VERBOSE, APWSManager.class, request.getMethod() + " - " + request.getAction() + " enregistrer en cache");
                    }
                }
            }).start();
            // On notifie l'objet APWSManager qu'il a peut être une nouvelle requête à effectuer
            APWSManager.onRequestFinished(request);

            // Reaching this method with false only happens when the device was offline, since a
            // cancelled task ends in onCancelled. A task cancelled after doInBackground returned
            // gets no callbacks here.
            if (canUseReponse != null && canUseReponse) {
                if (isCancelled()) {
                    return;
                }

                if (request.getOnAPWSCallListener() != null) {
                    // A null parsed object, whether from a parse failure, an exception or a null
                    // body, is reported as an error with the raw status and content.
                    if (request.getResponseObject() == null) {
                        request.getOnAPWSCallListener().onError(request, request.getResponseHttpCode(), request.getResponseContent());
                    } else {
                        request.getOnAPWSCallListener().onResponse(request, request.getResponseObject());
                    }

                    if (request.getOnAPWSCallListener() != null) {
                        request.getOnAPWSCallListener().doAfter(request);
                    }
                }
            } else {
                // When offline, only doAfter runs here. onNoConnection was already posted from
                // doInBackground.
                if (request.getOnAPWSCallListener() != null) {
                    request.getOnAPWSCallListener().doAfter(request);
                }
            }
        }

        /**
         * A cancelled task gets no onPostExecute: the queue is told here that it has ended.
         */
        @Override
        protected void onCancelled() {
            APWSManager.onRequestFinished(request);
        }

        /**
         * Tente de lire la réponse comme un {@link APWSCache}.
         *
         * @return null si la réponse n'est pas un {@link APWSCache} ou si une exception est survenue.
         */
        private APWSCache checkMD5(String content) {
            try {
                // A new ObjectMapper is created for every check. Any body that fails to map
                // returns null, which means "not a no-change marker".
                ObjectMapper mapper = new ObjectMapper();

                return mapper.readValue(content, APWSCache.class);
            } catch (Exception e) {
                // On ne prend pas en compte l'exception si ici
                return null;
            }
        }
        //endregion

        //region Traitement interne
        protected String forgeUrl() {
            // Builds the host from the app name, with an "sdk-" prefix for SDK requests, then
            // appends the action and the GET parameters. Values are appended as given, so the
            // action "users" with a=1 and b=2 gives "…/users?&a=1&b=2".
            String url = null;

            String appName = APWSManager.getLocalConfiguration().getAppName();
            if (request.isSdkRequest()) {
                url = "https://sdk-" + appName + ".apnl.ws";
            } else {
                url = "https://" + appName + ".apnl.ws";
            }

            // "users" and "/users" both produce a single slash before the path.
            if (!request.getAction().startsWith("/")) {
                url += "/";
            }
            url += request.getAction();

            /* Recupere les GET Params et les ajoute a l'url */
            Map<String, String> getParams = request.getGetParams();
            if (getParams != null && getParams.size() > 0) {
                url += "?";
                Set<String> getParamsKeys = getParams.keySet();
                for (String key : getParamsKeys) {
                    url += "&" + key + "=" + getParams.get(key);
                }
            }

            return url;
        }

        /**
         * String responses pass through as is. JSONObject and JSONArray are parsed, giving null on
         * malformed text. Any other class is mapped by Jackson. Every failure is logged and gives
         * null.
         */
        private Object parseResponse(String responseContent) {
            try {
                Class typeOf = request.getResponseObjectClass();
                if (typeOf == String.class) {
                    return responseContent;
                } else if (typeOf == JSONObject.class) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseContent);
                    } catch (JSONException e) {
                    }
                    return object;
                } else if (typeOf == JSONArray.class) {
                    JSONArray array = null;
                    try {
                        array = new JSONArray(responseContent);
                    } catch (JSONException e) {
                    }
                    return array;
                }

                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(responseContent, typeOf);
            } catch (Exception e) {
                APLog.printError(APWSManager.class, e);
            }
            return null;
        }

        /**
         * Writes one multipart text field: the boundary line, the Content-Disposition line with
         * the field name, the Content-Type with the request's charset, a blank line, then the
         * value. The flush keeps the parts in order on the shared stream.
         */
        private void addFormDataToRequest(Writer writer, String name, String value) throws IOException {
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=" + request.getCharset()).append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(value).append(LINE_FEED);
            writer.flush();
        }

        private void addRawDataToRequest(Writer writer, String name, String value) throws IOException {
            writer.append(name + "=" + URLEncoder.encode(value, "UTF-8") + "&");
        }

        /**
         * The writer is flushed before the raw bytes go to the underlying stream, and the stream
         * is flushed before the trailing line break is written. Without this order, buffered text
         * and file bytes could interleave out of sequence.
         */
        private void addFileToRequest(Writer writer, OutputStream outputStream, String fieldName, String fileName, byte[] fileBuffer) throws IOException {
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            // The content type is guessed from the file name's extension alone.
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.flush();

            outputStream.write(fileBuffer, 0, fileBuffer.length);
            outputStream.flush();
            writer.append(LINE_FEED);
            writer.flush();
        }

        private void addHeaderToRequest(URLConnection httpConn, String name, String value) {
            httpConn.addRequestProperty(name, value);
        }

        //endregion
    }

    /**
     * Behaves exactly like its parent except for the URL, which comes from APBaseUrl with a "json"
     * format argument. It is used when the context is not the application class checked in execute
     * and the request is not an SDK request.
     */
    private static class APWSConnectionV3 extends APWSConnection {
        public APWSConnectionV3(APWSRequest request) {
            super(request);
        }

        /**
         * The action and GET parameters are passed straight to APBaseUrl. No host prefix and no
         * slash handling from the parent apply here.
         */
        protected String forgeUrl() {
            return APBaseUrl.getBaseUrl(request.getAction(), request.getGetParams(), "json");
        }
    }
}
