package com.milerix;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.milerix.manager.ad.APAdManager;
import com.milerix.manager.conf.APConfManager;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.conf.bean.APOnlineConfiguration;
import com.milerix.manager.crash.APCrashReportManager;
import com.milerix.manager.device.APDeviceManager;
import com.milerix.manager.dialog.APDialogManager;
import com.milerix.manager.location.APLocationManager;
import com.milerix.manager.note.APNoteManager;
import com.milerix.manager.push.APPushManager;
import com.milerix.manager.sondage.APPollManager;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.manager.version.APVersionManager;
import com.milerix.util.APLog;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPermissionUtils;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.caldano.wsmanager.APBaseUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the online and local configuration. It tracks started activities to decide
 * when the SDK starts and stops.
 */
public class MileRixManager {

    private static final int STATE_STOP = 0;
    private static final int STATE_STARTED = 1;
    /**
     * Static state: STATE_STOP means the next activity start begins a new session and may run
     * startMileRixManager.
     */
    private static Integer mState = STATE_STOP; // Si ARRETE

    // LOGS
    private static final String TAG = "APPS PANEL MANAGER";

    /**
     * Name of the SharedPreferences file that holds every value the SDK stores.
     */
    public static final String APPREF = "appspanelpref";

    // SINGLETON PATTERN
    private static MileRixManager instance = null;
    private Application application;

    /**
     * Activities in start order. The last entry is treated as the current activity, and entries
     * are removed when an activity stops.
     */
    protected List<Activity> mActivities = new ArrayList<Activity>();
    private APOnlineConfiguration mConfiguration;
    private APLocalConfiguration mLocalConfiguration;
    private boolean desactivePub = false;

    private boolean isLifeCycleInitialized = false;

    // UTILISE POUR LES DEMANDES DE PERMISSION
    private boolean mNeedToAskPermissions;
    /**
     * Set while a permission request is shown, so that onActivityResumed can skip the resume
     * caused by the request itself.
     */
    private boolean mIsAskingPermissions;

    /**
     * The data if the debug flag is activate in the preferences.
     */
    private Boolean isDebugBuild;

    /**
     * Constructeur du manager de bugtracking et d'extracteur de statistiques
     */
    protected MileRixManager() {
        // On lance le gestionnaire d'erreurs
        APCrashReportManager.start();
    }

    /**
     * Retourne l'instance unique du manager
     */
    public static MileRixManager getInstance() {
        if (instance == null) {
            synchronized (MileRixManager.class) {
                // The second null check under the class lock keeps two threads that both saw null
                // from each creating an instance.
                if (instance == null) {
                    instance = new MileRixManager();
                }
            }
        }

        return instance;
    }

    public boolean isInitialized() {
        // True only after initApplication has stored the Application.
        return this.application != null;
    }

    /**
     * Lance le thread principal
     */
    public void startMileRixManager() {

        // Marked started before the background work, so activities started meanwhile are only
        // added to the list.
        mState = STATE_STARTED;
        // On affiche le message de lancement de l'mileRixManager
        APLog.printAPLog(TAG, "LANCEMENT DU SDK APPS PANEL");

        APLog.printAPLog(TAG, "SDK VERSION : " + APConst.SDK_VERSION);

        // On enregistre le lancement de l'appli pour les statistiques
        APStatsManager.processStartStats();

        // On passe le reste sur un thread pour eviter de bloquer l'appli pendant
        // ce temps la
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, so code run here that creates a Handler
                // without an explicit Looper does not throw.
                Looper.prepare();

                // On incremente le compteur de lancement
                int cpt = APPrefUtils.readInteger(APConst.PREFS_COMPTEUR_LANCEMENT, 0);
                // Example: a stored 4 becomes 5. On first launch the default 0 is read and 1 is
                // written.
                cpt++;
                APPrefUtils.writeInteger(APConst.PREFS_COMPTEUR_LANCEMENT, cpt);
                APLog.printAPLog(TAG, "Lancement de l'application numéro :" + cpt);

                APCrashReportManager.start();

                // On tente de voir si on doit afficher une boite de dialogue
                APPushManager.showDialogOnStart();

                APConfManager.start(new APConfManager.OnConfigurationLoaded() {

                    @Override
                    public void onConfigurationLoaded() {
                        // Reload the stored online configuration now that loading has finished; it
                        // replaces the one read in initApplication.
                        mConfiguration = APOnlineConfiguration.load();

                        // On vérifie que l'on soit connecté pour lancer les
                        // modules
                        if (APNetworkUtils.isConnected(application)) {
                            // #DEVICE

                            if (mConfiguration.getComponents().getDevice().getActive()) {
                                APDeviceManager.sendDeviceInformations(application);
                            }

                            // #VERSION
                            if (mConfiguration.getComponents().getVersion().getActive()) {
                                APVersionManager.start(mConfiguration.getComponents().getVersion()
                                        .getDelay());
                            }

                            // #LOCATION
                            if (mConfiguration.getComponents().getLocation().getActive()) {
                                APLog.printAPLog(APLocationManager.class,
                                        "Activation du module de localisation");
                                APLocationManager.start(mConfiguration.getComponents()
                                        .getLocation()
                                        .getDelay());
                            }

                            // #DIALOG
                            if (mConfiguration.getComponents().getDialog().getActive()) {
                                APLog.printAPLog(APDialogManager.class,
                                        "Activation du module has mess");
                                APDialogManager.start(mConfiguration.getComponents().getDialog()
                                        .getDelay());
                            }

                            // #AD
                            if (desactivePub) {
                                APLog.printAPLog(APAdManager.class,
                                        "La pub est désactivée au lancement");
                            }
                            // The ad needs both disableAdOnLaunching(true) not to have been called
                            // and the component to be active. showAd bypasses both checks.
                            if (!desactivePub && mConfiguration.getComponents().getAd().getActive()) {
                                APAdManager.start(mConfiguration.getComponents().getAd().getDelay());
                            }

                            // #SONDAGE
                            if (mConfiguration.getComponents().getPoll().getActive()) {
                                APPollManager.start(mConfiguration.getComponents().getPoll()
                                        .getDelay());
                            }

                            // #PUSH
                            if (mConfiguration.getComponents().getPush().getActive()) {
                                APPushManager.start(2); // On demande d'inscrire
                                // uniquement le lancement
                            }

                            // #NOTE
                            // On ne demande pas la note si l'utilisateur a déjà
                            // voté
                            boolean userHasNoted = APPrefUtils.readBoolean(
                                    APConst.PREFS_A_NOTE, false);
                            // Rating is asked only while PREFS_A_NOTE is false and the component
                            // is active.
                            if (!userHasNoted && mConfiguration.getComponents().getNote().getActive()) {
                                APNoteManager.start(mConfiguration.getComponents().getNote()
                                        .getDelay());
                            }

                        } // FIN IF CONNECTED
                    }

                    @Override
                    public void onConfigurationFailed() {
                    }
                });

            }
        }).start();

    }

    /**
     * Arrete le thread principal
     */
    public void stopMileRixManager() {
        // Back to STATE_STOP so the next onActivityStarted opens a new session. Stats go out on
        // their own thread, keeping network work off the caller's thread.
        synchronized (mState) {
            mState = STATE_STOP;

            // On envoie les statistiques de l'utilisateur
            new Thread(new Runnable() {
                @Override
                public void run() {
                    APStatsManager.processEndStats();
                    APStatsManager.sendStats();
                }
            }).start();
        }
    }



    /* CLASSES UTILISEES POUR LA GESTION DE L'ETAT DU SDK */

    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    public void onActivityStarted(Activity activity) {
        //on check si on demarre pour la toute premiere fois?
        synchronized (mState) {
            APLog.printAPLog(TAG, "onActivityStarted");
            // First activity after a stop: the list restarts with this activity as its only entry.
            if (mState == STATE_STOP) {
                // on lance l'application
                mActivities = new ArrayList<Activity>();
                mActivities.add(activity);
                // on check si l'utilisateur accepte les permissions
                if (!mNeedToAskPermissions) {
                    mNeedToAskPermissions = APPermissionUtils.requestSdkPermissions(activity);
                    if (!mNeedToAskPermissions) {
                        getInstance().startMileRixManager();
                    } else {
                        mIsAskingPermissions = true;
                        APLog.printAPLog("PERMISSIONS", "ASK FOR PERMISSIONS");
                    }
                }
            } else {
                mActivities.add(activity);
            }
        }
    }

    /**
     * Two-phase permission flow: the first resume after the request only clears
     * mIsAskingPermissions. The following resume, once the request has closed, clears
     * mNeedToAskPermissions and starts the SDK.
     */
    public void onActivityResumed(Activity activity) {
        if (mIsAskingPermissions) {
            APLog.printAPLog("PERMISSIONS", "IS ASKING PERMISSIONS");
            mIsAskingPermissions = false;
        } else {
            if (mNeedToAskPermissions) {
                APLog.printAPLog("PERMISSIONS", "RESPONSE PERMISSIONS");
                mNeedToAskPermissions = false;
                getInstance().startMileRixManager();
            }
        }
    }

    public void onActivityPaused(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public void onActivityStopped(Activity activity) {
        mActivities.remove(activity);

        // Switching activities or recreating one can leave the list briefly empty. Stopping only
        // if it is still empty after 1000 ms avoids ending the session in those cases.
        if (mActivities.size() == 0) {
            // On arrete le SDK si aucune activite n'a redemarre apres une seconde
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mActivities == null || mActivities.size() == 0) {
                        getInstance().stopMileRixManager();
                    }
                }
            }, 1000);
        }

    }

    public void onActivityDestroyed(Activity activity) {

    }



    /* INITIALIZATION */

    public void reinitIfNeeded(Application application) {
        // Acts only when the local configuration is missing, rebuilding it from the JSON that
        // initApplication persisted; otherwise does nothing.
        if (mLocalConfiguration == null) {
            APLog.printAPLog(APLog.Type.INFO, TAG, "Reinit!");
            APPrefUtils.init(application);
            APLocalConfiguration localConf = getSavedLocalConfiguration();
            initApplication(application, localConf);
        }
    }

    public void initApplication(Application application, APLocalConfiguration configuration) {
        this.application = application;
        APPrefUtils.init(application);

        // Instance config
        if (application instanceof MileRixApplication) {
            // An MileRixApplication's own configuration takes precedence over the argument. For
            // other Applications a null argument keeps the previous value.
            mLocalConfiguration = ((MileRixApplication) application).getMileRixConfiguration();
        } else if (configuration != null) {
            mLocalConfiguration = configuration;
        }

        // Persist conf
        try {
            // Stored as JSON so getSavedLocalConfiguration can rebuild it later. Serialization
            // errors are ignored and the previously stored value stays.
            ObjectMapper mapper = new ObjectMapper();
            String localConfJson = mapper.writeValueAsString(mLocalConfiguration);
            APPrefUtils.writeString(APConst.PREFS_LOCAL_CONF, localConfJson);
        } catch (Exception e) {
            // nothing
        }

        // On charge la configuration precedente
        mConfiguration = APOnlineConfiguration.load();

        // Si c'est la premiere fois, on cree une config par defaut
        if (mConfiguration == null) {
            // First run: a default configuration is saved so later loads return non-null.
            mConfiguration = new APOnlineConfiguration();
            mConfiguration.save();
        }

        // Register auto
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isLifeCycleInitialized) {

            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStarted(Activity activity) {
                    MileRixManager.this.onActivityStarted(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    MileRixManager.this.onActivityResumed(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    MileRixManager.this.onActivityStopped(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    MileRixManager.this.onActivityPaused(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    MileRixManager.this.onActivityCreated(activity, bundle);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    MileRixManager.this.onActivitySaveInstanceState(activity, bundle);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    MileRixManager.this.onActivityDestroyed(activity);
                }
            });
            isLifeCycleInitialized = true;
        }
    }



    /* GETTERS */

    public Activity getCurrentActivity() {
        // Null when no started activity is being tracked.
        if (mActivities == null || mActivities.size() == 0) {
            return null;
        }

        // On recupere la derniere activite ouverte
        return mActivities.get(mActivities.size() - 1);
    }

    /**
     * Permet de recuperer l'application utilise avec MileRixManager
     */
    public Application getApplication() {
        // Throws until initApplication has run.
        if (application == null) {
            throw new RuntimeException("MileRix SDK must be initilized.");
        }
        return application;
    }

    public APOnlineConfiguration getOnlineConfiguration() {
        // initApplication always sets this, so it throws only before initialisation.
        if (mConfiguration == null) {
            throw new RuntimeException("MileRix SDK must be initilized.");
        }
        return mConfiguration;
    }

    public APLocalConfiguration getLocalConfiguration() {
        // Falls back to the stored JSON. Can still return null when nothing was stored or it
        // cannot be parsed.
        if (mLocalConfiguration == null) {
            // Check local storage
            mLocalConfiguration = getSavedLocalConfiguration();
        }
        return mLocalConfiguration;
    }

    private APLocalConfiguration getSavedLocalConfiguration() {
        try {
            String localConfJson = APPrefUtils.readString(APConst.PREFS_LOCAL_CONF, null);
            // A missing key goes to the catch so the method returns null.
            if (localConfJson == null) {
                throw new Exception();
            }
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(localConfJson, APLocalConfiguration.class);
        } catch (Exception e) {
            // do nothing
        }

        return null;
    }



    /* EXTRAS METHODS */

    /**
     * Desactive la pub par default
     */
    public void disableAdOnLaunching(boolean disable) {
        // Passing true disables the ad at launch; false re-enables it.
        desactivePub = disable;
    }

    /**
     * Afficher une pub
     */
    public void showAd() {
        // Starts the ad manager with delay 0, ignoring desactivePub and the component's active
        // flag.
        APAdManager.start(0);
    }

    /**
     * Tente de deviner le baseUrl du client
     */
    public static String getBaseUrl(String action, Map<String, String> arguments, String callbackClient) {
        return APBaseUrl.getBaseUrl(action, arguments, callbackClient);
    }

    /**
     * Permet de lancer un runnable dans le thread UI
     *
     * @param runnable
     */
    public void runOnUiThread(Runnable runnable) {
        Activity activity = getCurrentActivity();
        // The runnable is dropped without notice when no activity is tracked. Exceptions from
        // runOnUiThread are logged, not thrown.
        if (activity != null) {

            // On verifie que le runOnUiThread ne plante pas
            try {
                activity.runOnUiThread(runnable);
            } catch (Exception e) {
                APLog.printError("RUN ON UI THREAD", e);
            }
        }
    }

    /**
     * Check if the application is in debug mode.
     * @return true if in debug mode.
     */
    public boolean isDebuggable() {
        //We don't have the result yet
        if (isDebugBuild == null) {
            // Computed once, then cached. A stored preference wins over the manifest. Any
            // exception caches false, e.g. the manifest path while application is still null.
            try {
                //Check if we have set it in the preferences
                if (APPrefUtils.getPreferences().contains(APConst.PREF_DEBUGGABLE)) {
                    //Read the preferences
                    isDebugBuild = APPrefUtils.readBoolean(APConst.PREF_DEBUGGABLE, true);
                } else {
                    //Try to get the info from the manifest
                    PackageManager pm = application.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);

                    //Resolve the flag
                    isDebugBuild = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
                }
            } catch (Exception e) {
                //In doubt, use the release build.
                isDebugBuild = false;
            }
        }

        //Send the result
        return isDebugBuild;
    }
}
