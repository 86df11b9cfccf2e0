/*
 * Activity that shows the push URL saved in shared preferences in a full-screen WebView with
 * JavaScript enabled, and reports each finished page load through APPushManager along with the
 * stored original payload. Pressing back brings the app's main activity to the front when an
 * online configuration is loaded, then closes this screen.
 */
package fr.caldano.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.milerix.MileRixManager;
import com.milerix.manager.conf.bean.APOnlineConfiguration;
import com.milerix.manager.push.APPushManager;

@Deprecated
@SuppressLint("SetJavaScriptEnabled")
public class APPushWebview extends Activity {
	
	private SharedPreferences appspanelpref;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

        // The layout is built in code, a vertical LinearLayout holding only the WebView, both set
        // to fill the screen.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        
        final WebView wvSite = new WebView(this);
        wvSite.setLayoutParams(layoutParams);
        layout.addView(wvSite);
         
        setContentView(layout);
        
        // preferences
        appspanelpref = getSharedPreferences(MileRixManager.APPREF,0);  
        // Missing keys default to empty strings rather than null.
        final String pushUrl = appspanelpref.getString("appush_url", ""); 
        appspanelpref.getString("appush_msg", "");
        final String original = appspanelpref.getString("appush_original", "");

        // Activation Javascript
        WebSettings webSettings = wvSite.getSettings();
        // JavaScript is enabled for any page the stored URL leads to.
        webSettings.setJavaScriptEnabled(true);
        
        // Client
        wvSite.setWebViewClient(new WebViewClient() {
	 	    @Override
	        public void onPageFinished(WebView view, String url) {
	 	    	
	 	    	// This runs on each completed page load, so following a link inside the view sends
	 	    	// another tracking event with the same original value.
	 	    	APPushManager.sendTrackPush(APPushWebview.this, "trackpushurlload", original);
	 	    	super.onPageFinished(view, url);
            } 	    	
	    });

        wvSite.loadUrl(pushUrl);
    }
	
	public void onBackPressed()
	{

        if (APOnlineConfiguration.load() != null){
            // go to the main activity
            Intent intent = APPushManager.getMainActivityIntent();
            // REORDER_TO_FRONT brings an existing instance of the main activity forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        }
		// Runs whether or not the configuration loaded, so back always closes this screen.
		finish();
	}


   
}
