/*
 * Fetches an ad from a web service and shows it in a full-screen dialog over the current activity.
 * start() waits the given number of seconds, then runManager() asks runPubManager() for the ad
 * tagged "HOME". runPubManager() sends a GET request with the device position and the tag, and
 * hands the JSON array result to the shared listener mOnAdResult. The listener reads the first ad
 * and builds either a WebView for HTML ads or a clickable ImageView whose bitmap is downloaded on
 * a worker thread. It then calls showDialog(), which posts the dialog building onto the UI thread.
 * The listener's fields carry the current ad, view and image URL between these steps, and each new
 * response overwrites them.
 */
package com.milerix.manager.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.location.APLocationManager;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSJSONArrayRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APLog;
import com.milerix.util.APPermissionUtils;
import com.milerix.util.APScreenUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APAdManager extends MileRixModuleManagerBase {

    private static Context mContext;

    /**
     * Schedules the ad request. delay is in seconds and is multiplied by 1000 for postDelayed, so
     * a delay of 2 waits 2000 ms. The no-argument Handler binds to the calling thread's Looper, so
     * this must be called from a thread that has one, such as the main thread.
     */
    public final static void start(final int delay){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APLog.printAPLog(APAdManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
                runManager();
            }
        }, delay*1000);
    }

    /**
     * Runs after the delay and always asks for the ad placement tagged "HOME".
     */
    protected static void runManager(){
        APAdManager.runPubManager("HOME");
    }

    /**
     * Request an ad for the given tag
     * @param tag_key The key of the tag
     */
    private static void runPubManager(String tag_key){
        // Coordinates default to "0" and are sent that way when the fine-location permission is
        // missing or no current location is known.
        String lat = "0";
        String lng = "0";
        if (APPermissionUtils.isPermissionGranted(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)){
            Location location =  APLocationManager.getCurrentLocation();
            if(location !=null){
                lat = Double.toString(location.getLatitude());
                lng = Double.toString(location.getLongitude());
            }
        }
        // Any failure while building or sending the request is logged and swallowed, so no ad is
        // shown and start() never sees an error.
        try{
            APWSJSONArrayRequest request = new APWSJSONArrayRequest(APWSManager.HttpMethod.GET, APConst.ACTION_AD);
            request.addGetParam("lat",lat);
            request.addGetParam("lng",lng);
            request.addGetParam("tag",tag_key);
            request.setIsSdkRequest(true);
            request.setOnAPWSCallListener(mOnAdResult);
            request.setUseLocalOnError(false);
            request.setUseLocalIfNoChange(false);
            request.setUseLocalCache(false);
            APWSManager.doRequest(request);
        }catch(Exception e){
            APLog.printError(APAdManager.class, e);
        }
    }

    /**
     * A single listener instance serves every ad request. Its fields are shared by onResponse(),
     * the click handler, the download thread and showDialog(), so a later response replaces the ad
     * they read.
     */
    private static OnAPWSCallListener<JSONArray> mOnAdResult = new OnAPWSCallListener<JSONArray>() {
        public JSONObject mAd;
        public View adView;
        public String imageUrl;

        @Override
        public void onResponse(APWSRequest request, JSONArray response) {
            // A null or empty array shows nothing, and only the first element is used when several
            // ads come back.
            if(response!=null && response.length()>0 ) {
                try{
                    mAd = response.getJSONObject(0);
                }catch (JSONException jse){
                    return;
                }

                // Views and the dialog need an activity, so without one the ad is dropped.
                if(APAdManager.getActivity()==null){
                    return;
                }
                try{
                    adView = null;
                    // The "httporimg" field selects the kind of ad. Exactly "HTML" loads "url" in
                    // a WebView and shows it at once; any other value takes the image path. A
                    // missing key throws JSONException, which the outer catch logs.
                    if(mAd.getString("httporimg").equals("HTML")){
                        adView = new WebView(APAdManager.getActivity());
                        adView.setBackgroundColor(Color.WHITE);
                        ((WebView) adView).loadUrl(mAd.getString("url"));
                        showDialog();
                    }else{
                        imageUrl = null;
                        // An empty "picture" leaves imageUrl null, so no view or dialog is
                        // created.
                        if(mAd.getString("picture")!=null && mAd.getString("picture").length()>0){
                            imageUrl = mAd.getString("picture");
                        }
                        if(imageUrl != null){
                            adView = new ImageView(APAdManager.getActivity());
                            adView.setClickable(true);
                            adView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try{
                                        // Taps do nothing unless "url" is present and non-empty.
                                        // Otherwise the URL is opened through an ACTION_VIEW
                                        // intent, and a failure such as having no app to handle it
                                        // is logged.
                                        if(mAd.has("url") && mAd.getString("url")!=null && mAd.getString("url").length()>0){
                                            String url = mAd.getString("url");
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            APAdManager.getActivity().startActivity(i);
                                        }
                                    }catch (Exception e){
                                        APLog.printError(APAdManager.class, e);
                                    }
                                }


                            });

                            adView.setBackgroundColor(Color.WHITE);
                            // The image is fetched on a separate thread because network access is
                            // not allowed on the main thread. The dialog is shown only after the
                            // download and decode finish, so a failed download shows nothing.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try{
                                        URL url = new URL(imageUrl);
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        connection.setDoInput(true);
                                        connection.connect();
                                        InputStream input = connection.getInputStream();
                                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                                        ((ImageView) adView).setImageBitmap(myBitmap);
                                        ((ImageView)adView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        showDialog();
                                    }catch(Exception e){
                                        APLog.printError(APAdManager.class, e);
                                    }
                                }
                            }).start();

                        }
                    }
                }catch(Exception e){
                    APLog.printError(APAdManager.class, e);
                }
            }
        }

        // Builds and shows the dialog on the UI thread from the current adView and mAd, so both
        // must be set before this is called.
        private void showDialog(){
            APAdManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new Dialog(APAdManager.getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);

                    int[] screenSize = APScreenUtils.getScreenSize(APAdManager.getActivity());
                    // The dialog window is sized to the screen, using the first element of
                    // getScreenSize() as width and the second as height.
                    dialog.getWindow().getAttributes().width = screenSize[0];
                    dialog.getWindow().getAttributes().height = screenSize[1];

                    RelativeLayout adContainer = new RelativeLayout(APAdManager.getActivity());
                    adContainer.setLayoutParams(new ViewGroup.LayoutParams(screenSize[0],screenSize[1]));

                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Leaves a 10 px gap on every side of the ad inside the container; the values
                    // are raw pixels, not density-scaled.
                    param.setMargins(10, 10, 10, 10);
                    adView.setLayoutParams(param);

                    //remove adView from old container
                    if(adView.getParent() != null){
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // A view can have only one parent, so adView is detached first. Adding it
                    // while it is still attached would throw IllegalStateException.
                    adContainer.addView(adView,param);

                    // The close icon is added after the ad so it draws on top, pinned to the
                    // top-right corner. It gives the user a way to close the dialog, since touches
                    // outside are set not to cancel it.
                    ImageView imageCancel = new ImageView(APAdManager.getActivity());
                    imageCancel.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                    imageCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    imageCancel.setLayoutParams(param2);
                    adContainer.addView(imageCancel,param2);

                    //create and show the dialog
                    dialog.setContentView(adContainer,new ViewGroup.LayoutParams(screenSize[0],screenSize[1]));
                    dialog.show();
                    // The dialog closes itself after "duration" seconds: "5" gives 5000 ms, while
                    // "0" or "-2" falls back to 3 and gives 3000 ms. If the key is missing or not
                    // an integer, the exception is logged and no timer is set, so the dialog stays
                    // until it is closed.
                    int duration = 3;
                    try{
                        duration = Integer.parseInt(mAd.getString("duration"));
                        if(duration<=0) duration = 3;
                        duration = duration*1000;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try{
                                    // The user may already have closed the dialog with the icon,
                                    // so it is dismissed only while still showing.
                                    if(dialog !=null && dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }catch(Exception e){
                                    APLog.printAPLog(APLog.Type.ERROR,APAdManager.class, e.getMessage());
                                }
                            }
                        }, duration);
                    }catch(Exception e){
                        APLog.printError(APAdManager.class, e);
                    }
                }
            });
        }
    };
}
