/*
 * Holds the app's local settings: name, key, version, googleProjectID, pushIcon, flurryKey, the
 * badge flag and the push background colour. App code builds it through the constructors, which
 * read the version from the package manager. The no-argument constructor and the setters let
 * Jackson fill it from JSON, ignoring unknown keys.
 */
package com.milerix.manager.conf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import com.milerix.util.APLog;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class APLocalConfiguration {

    private String appName;
    private String appKey;
    private String appVersion;
    private String googleProjectID;
    private int pushIcon;
    private String flurryKey;
    private boolean isBadgeShowed;
    private int pushBackgroundColor;
    private boolean displayPushBackgroundColor;

    private static final String TAG = "LOCALCONFIGURATION";

    /**
     * Used by Jackson. Fields keep Java defaults, so isBadgeShowed is false, pushBackgroundColor
     * is 0 and appVersion is null until set, unlike with the full constructor.
     */
    public APLocalConfiguration(){}

    /**
     * Same as the full constructor, with a null flurryKey.
     */
    public APLocalConfiguration(Context context , String appName, String appkey, String googleProjectID, int pushIcon){
        this(context, appName, appkey, googleProjectID, pushIcon, null);
    }

    /**
     * Passes an empty googleProjectID and pushIcon 0 to the five-argument constructor, which in
     * turn passes a null flurryKey.
     */
    public APLocalConfiguration(Context context, String appName, String appkey){
        this(context, appName, appkey, "", 0);
    }

    public APLocalConfiguration(Context context , String appName, String appkey, String googleProjectID, int pushIcon, String flurryKey){
        this.appName = appName;
        appKey = appkey;
        this.googleProjectID = googleProjectID;
        this.pushIcon = pushIcon;
        this.flurryKey = flurryKey;
        // Badge display is on by default and the push background colour is transparent.
        // displayPushBackgroundColor keeps its default of false until a setter changes it.
        isBadgeShowed = true;
        pushBackgroundColor = Color.TRANSPARENT;
        // If the package lookup fails, the error is logged and appVersion stays null; the object
        // is still built.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            APLog.printError(TAG,e);
        }
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getGoogleProjectID() {
        return googleProjectID;
    }

    public void setGoogleProjectID(String googleProjectID) {
        this.googleProjectID = googleProjectID;
    }

    public int getPushIcon() {
        return pushIcon;
    }

    public void setPushIcon(int pushIcon) {
        this.pushIcon = pushIcon;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    public boolean isBadgeShowed() {
        return isBadgeShowed;
    }

    /**
     * Maps the JSON key "badgeShowed" onto this setter. Jackson derives the same name from the
     * getter isBadgeShowed(), so reading and writing use one key; without the annotation the
     * setter name would map to "isBadgeShowed".
     */
    @JsonProperty("badgeShowed")
    public void setIsBadgeShowed(boolean isBadgeShowed) {
        this.isBadgeShowed = isBadgeShowed;
    }

    public boolean isDisplayPushBackgroundColor() {
        return displayPushBackgroundColor;
    }

    public void setDisplayPushBackgroundColor(boolean displayPushBackgroundColor) {
        this.displayPushBackgroundColor = displayPushBackgroundColor;
    }

    /**
     * Sets the flag and then the colour through the single-value setters.
     */
    public void setDisplayPushBackgroundColor(boolean displayPushBackgroundColor,int pushBackgroundColor) {
        setDisplayPushBackgroundColor(displayPushBackgroundColor);
        setPushBackgroundColor(pushBackgroundColor);
    }

    public int getPushBackgroundColor() {
        return pushBackgroundColor;
    }

    public void setPushBackgroundColor(int pushBackgroundColor) {
        this.pushBackgroundColor = pushBackgroundColor;
    }	
}
