/*
 * Keeps a process-wide table of display strings, parsed from JSON, for one language.
 * setTextHashMap sends a GET request with a lang parameter. A reply is stored through
 * parseHashMap; with no connection, the listener uses the cached reply if it has a positive date,
 * and otherwise the bundled asset. parseHashMap saves the raw text and its key count to
 * preferences. stringForKey reads the parsed table, loading it from those preferences or the asset
 * when nothing has been parsed in this process.
 */
package com.milerix.manager.text;

import android.content.Context;
import android.content.res.AssetManager;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLog;
import com.milerix.util.APPrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class APTextManager extends MileRixModuleManagerBase
{
    /**
     * Language of the last parsed table; stringForKey uses it only to pick the asset when
     * preferences hold no content.
     */
    private static String mCurrentLang;
    /**
     * Parsed table shared by all lookups; stays null until parseHashMap runs or stringForKey loads
     * it.
     */
    private static JSONObject mCurrentContent;

    /**
     * Both methods are posted to the UI thread by the request listener in checkFile, one before
     * and one after the request.
     */
    public interface APTextManagerCallback
    {
        public void 	downloadBegin();
        public void 	downloadFinished();
    }


    /**
     * Returns before any reply arrives; stringForKey calls made meanwhile fall back to stored or
     * asset content.
     */
    public static void setTextHashMap(String language, APTextManagerCallback textManagerCallback)
    {
        checkFile(language, textManagerCallback);
    }

    private static void parseHashMap(String language, String response)
    {
        // The raw text is saved before parsing, so even unparsable text is persisted and is what
        // stringForKey reads back in a later process.
        APPrefUtils.writeString(APConst.PREFS_TEXTMANAGER_CONTENT, response);

        mCurrentLang = language;

        try
        {
            mCurrentContent = new JSONObject(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A parse failure leaves an empty, non-null table, so the stored count becomes 0 and
            // every lookup returns null without reloading.
            mCurrentContent = new JSONObject();
        }
        // The count is stored so numberOfKey needs no parsing; a reply with three keys stores 3.
        APPrefUtils.writeInteger(APConst.PREFS_TEXTMANAGER_COUNT, mCurrentContent.length());
    }

    /**
     * Get the text file from asset. If the asset doesn't exists, returns fr as default
     */
    private static String getLocalTextFile(String language)
    {
        // Stays empty if loading fails; callers then get a JSON parse error, which they catch.
        String response = "";
        Context context = getContext();
        String filename = "apnl_strings_" + language + ".json";
        AssetManager assetManager = context.getAssets();

        try
        {
            // Only the asset root is listed; for "de" the name is apnl_strings_de.json, and when
            // it is absent the fr file is used instead.
            List<String> list = Arrays.asList(context.getAssets().list(""));
            if (!list.contains(filename))
            {
                filename = "apnl_strings_fr.json";
            }

            InputStream is = assetManager.open(filename);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The bytes are decoded with the platform default charset.
            response = new String(buffer);
            APLog.printAPLog(APTextManager.class, "Nom du fichier local chargé = " + filename);

        }
        catch (IOException e)
        {
            APLog.printAPLog(APTextManager.class, "Impossible de charger le fichier depuis asset " + filename);
        }

        return response;
    }

    /**
     * Reads the count saved by the last parseHashMap, or 0 if none was ever saved.
     */
    public static int numberOfKey()
    {
        return APPrefUtils.readInteger(APConst.PREFS_TEXTMANAGER_COUNT, 0);
    }


    /**
     * Returns null when the key is absent or when no content can be loaded or parsed, because
     * every exception is caught.
     */
    public static String stringForKey(String key)
    {
        try
        {
            if (mCurrentContent == null)
            {
                String content = APPrefUtils.readString(APConst.PREFS_TEXTMANAGER_CONTENT, null);
                if (content == null)
                {
                    // try to include local file
                    content = getLocalTextFile(mCurrentLang);
                }
                // The loaded table is kept in the static field, so later calls skip loading.
                mCurrentContent = new JSONObject(content);
            }
            return mCurrentContent.getString(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void checkFile(final String language, final APTextManagerCallback textManagerCallback)
    {
        // This call to setUseLocalIfNoChange repeats the true default that the APWSRequest
        // constructor already sets.
        APWSStringRequest wsrequest = new APWSStringRequest(APWSManager.HttpMethod.GET, APConst.ACTION_TEXTMANAGER);
        wsrequest.addGetParam("lang", language);
        wsrequest.setIsSdkRequest(true);
        wsrequest.setUseLocalIfNoChange(true);
        wsrequest.setOnAPWSCallListener(new OnAPWSCallListener<String>()
        {
            @Override
            public void onNoConnection(APWSRequest wsrequest, String cachedResponse, long dateResponse)
            {
                super.onNoConnection(wsrequest, cachedResponse, dateResponse);

                // The language is read back from the request's own GET parameters, which hold the
                // value added above.
                String language = (String)wsrequest.getGetParams().get("lang");

                // A cached reply counts only when its date is positive; otherwise the bundled
                // asset for that language is parsed.
                if (cachedResponse != null && dateResponse > 0)
                {
                    parseHashMap(language, cachedResponse);
                }
                else
                {
                    parseHashMap(language, getLocalTextFile(language));
                }
            }

            @Override
            public void onResponse(APWSRequest wsrequest, String content)
            {
                // A literal "error" reply is ignored, so the table already loaded stays in use.
                if (!content.equals("error"))
                {
                    try
                    {
                        String language = (String)wsrequest.getGetParams().get("lang");
                        parseHashMap(language, content);
                    }
                    catch (Exception e)
                    {
                        APLog.printError(APTextManager.class, e);
                    }
                }
            }

            @Override
            public void doBefore(APWSRequest wsrequest)
            {
                super.doBefore(wsrequest);
                // Without a callback, the request still runs and only the notifications are
                // skipped.
                if (textManagerCallback != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            textManagerCallback.downloadBegin();
                        }

                    });
                }
            }

            @Override
            public void doAfter(APWSRequest wsrequest)
            {
                super.doAfter(wsrequest);
                if (textManagerCallback != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            textManagerCallback.downloadFinished();
                        }

                    });
                }

            }

        });
        APWSManager.doRequest(wsrequest);

    }

}
