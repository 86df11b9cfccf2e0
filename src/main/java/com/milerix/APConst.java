/*
 * Gathers the string constants the SDK shares: keys for values kept in local storage, request
 * values sent to the server, web-service action paths, push statistic event types and bundle extra
 * keys. It holds no behavior; MileRixManager reads and writes several of these keys through
 * APPrefUtils, such as the launch counter and the saved local configuration. Renaming a storage
 * key leaves values already written under the old name unread.
 */
package com.milerix;

/**
 * Class contenant toutes les constantes utilisées par le SDK
 */
public class APConst {

    /*
		Stockage local
	 */
    public static final String PREFS_CONFIGURATION               = "PREFS_CONFIGURATION";
    /**
     * Launch counter: each startMileRixManager run reads it with a default of 0, adds one and
     * writes it back, so the first launch stores 1 and the third stores 3.
     */
    public static final String PREFS_COMPTEUR_LANCEMENT          = "cpt_lancement";
    /**
     * Once this key reads true, startMileRixManager no longer starts the note module.
     */
    public static final String PREFS_A_NOTE                      = "aVoter";
    public static final String PREFS_DEVICEUID                   = "PREFS_DEVICEUID";
    public static final String PREFS_LAST_REQUEST                = "PREFS_LAST_REQUEST";
    public static final String PREFS_PUSH_TYPE_NOTIF             = "appush_typeNotif";
    public static final String PREFS_PUSH_SON_NOTIF              = "appush_sonNotif";
    public static final String PREFS_DEVICE                      = "PREFS_DEVICE";
    public static final String PREFS_TEXTMANAGER_CONTENT         = "PREFS_TEXTMANAGER_CONTENT";
    public static final String PREFS_TEXTMANAGER_COUNT           = "PREFS_TEXTMANAGER_COUNT";
    public static final String PREFS_PUSH_OPENED                 = "PREFS_PUSH_OPENED";
    public static final String PREFS_NEED_ASK_PERMISSIONS        = "PREFS_NEED_ASK_PERMISSIONS";

    // Cache WS
    public static final String PREFS_WS_LOCAL_CACHE_TIMESTAMP    = "PREFS_WS_LOCAL_CACHE_TIMESTAMP";
    public static final String PREFS_WS_LOCAL_CACHE_CONTENT      = "PREFS_WS_LOCAL_CACHE_CONTENT";
    public static final String PREFS_WS_LOCAL_CACHE_CONTENT_MD5  = "PREFS_WS_LOCAL_CACHE_CONTENT_MD5";

    // Controle de la nouvelle interface
    public static final String PREFS_STATS_OLD_VIEW               = "old_view";

    // Statistiques
    public static final String PREFS_STATS_ARRAY                 = "PREFS_STATS_ARRAY";
    /**
     * Holds the local configuration as Jackson JSON, written on every initApplication call and
     * read back by getSavedLocalConfiguration, which returns null when the key is absent or the
     * JSON fails to parse; getLocalConfiguration and reinitIfNeeded use it when the in-memory
     * configuration is null.
     */
    public static final String PREFS_LOCAL_CONF                  = "PREFS_LOCAL_CONF";
    /**
     * When this key is present, its stored value overrides the manifest debuggable flag in
     * MileRixManager.isDebuggable.
     */
    public static final String PREF_DEBUGGABLE                   = "PREF_DEBUGGABLE";

    /*
		Constantes utilisees pour envoyer les requetes au serveur
	 */
    public static final String SDK_VERSION                      = "4.3.2";
    public static final String SDK_PLATFORM                     = "android";
    public static final String PREFS_STATS_START                = "start_timestamp";
    public static final String PREFS_STATS_STOP                 = "stop_timestamp";

    /*
		Actions qu'on peut appeler
	 */
    public static final String ACTION_BASE                       = "/v4/sdk/";
    /**
     * Each action path is ACTION_BASE plus a segment and a trailing slash, so ACTION_CONFIGURATION
     * is "/v4/sdk/configuration/"; changing ACTION_BASE moves every path at once.
     */
    public static final String ACTION_CONFIGURATION              = ACTION_BASE + "configuration/";
    public static final String ACTION_VERSION                    = ACTION_BASE + "version/";
    public static final String ACTION_LOCATION                   = ACTION_BASE + "location/";
    public static final String ACTION_TEXTMANAGER                = ACTION_BASE + "textmanager/";
    public static final String ACTION_DIALOG                     = ACTION_BASE + "dialog/";
    public static final String ACTION_CRASHREPORT                = ACTION_BASE + "crash/";
    public static final String ACTION_DEVICE                    = ACTION_BASE + "devices/";
    public static final String ACTION_AD                        = ACTION_BASE + "ad/";
    public static final String ACTION_POLL                       = ACTION_BASE + "poll/";
    public static final String ACTION_STAT                      = ACTION_BASE + "stat/";
    /**
     * Push statistic types are bare values without ACTION_BASE, unlike the action paths above.
     */
    public static final String ACTION_STAT_TYPE_PUSH_APPOPEN     = "appopen";
    public static final String ACTION_STAT_TYPE_PUSH_URLOAD      = "urload";
    public static final String ACTION_STAT_TYPE_PUSH_OPEN        = "open";
    public static final String ACTION_STAT_TYPE_PUSH_OPENAPPOPEN = "openappopen";

    // Des clés pour les bundle extra
    public static final String EXTRA_PUSH_PAYLOAD                = "EXTRA_PUSH_PAYLOAD";
    public static final String EXTRA_PUSH_CANCELED               = "EXTRA_PUSH_CANCELED";

}
