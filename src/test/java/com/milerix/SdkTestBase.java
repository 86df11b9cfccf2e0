package com.milerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.milerix.example.ExampleApplication;
import com.milerix.example.MainActivity;
import com.milerix.manager.location.APLocationManager;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.manager.text.APTextManager;
import com.milerix.manager.ws.APWSManager;
import com.milerix.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the SDK inside the example host app against the stub web service. The SDK's static state
 * lives on between tests in one Robolectric sandbox, so each test starts from a fresh manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected ExampleApplication app;

    @BeforeClass
    public static void startStub() throws Exception {
        StubServer.start();
    }

    @Before
    public void resetSdk() throws Exception {
        setStatic(MileRixManager.class, "instance", null);
        setStatic(MileRixManager.class, "mState", 0);
        ((List<?>) getStatic(APWSManager.class, "requests")).clear();
        ((Map<?, ?>) getStatic(APWSManager.class, "connections")).clear();
        setStatic(APWSManager.class, "acceptParallel", true);
        setStatic(APLocationManager.class, "existsLocation", false);
        setStatic(APLocationManager.class, "maLocation", null);
        setStatic(APTextManager.class, "mCurrentContent", null);
        setStatic(APTextManager.class, "mCurrentLang", null);
        APStatsManager.eventArray = new ArrayList<String>();
        APStatsManager.openArray = new ArrayList<String>();
        APStatsManager.parcoursArray = new ArrayList<String>();
        app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // the preferences live on between tests too
        app.getSharedPreferences(MileRixManager.APPREF, 0).edit().clear().commit();
        app.getSharedPreferences("com.google.android.gcm", 0).edit().clear().commit();
        app.onCreate();
        StubServer.clear();
    }

    /** Lets the work a test started finish inside it, so that none reaches the next test. */
    @After
    public void finishWork() throws Exception {
        settle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity and answers the permission request (pause, resume), as a user would. */
    protected ActivityController<MainActivity> startSession() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        return controller;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    protected static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    protected static boolean received(final String path) throws Exception {
        return idleUntil(() -> !StubServer.requests(path).isEmpty());
    }

    /** Waits until the web service client has no request queued or running, and its cache is written. */
    protected static void settle() throws Exception {
        final Map<?, ?> connections = (Map<?, ?>) getStatic(APWSManager.class, "connections");
        final List<?> requests = (List<?>) getStatic(APWSManager.class, "requests");
        Thread.sleep(50);
        idleUntil(() -> connections.isEmpty() && requests.isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown alert dialog with that title, or null. */
    protected static AlertDialog alertTitled(String title) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    protected static Activity current() {
        return MileRixManager.getInstance().getCurrentActivity();
    }

    /** A host Application of the test's own, on the example app's base context. */
    protected <T extends android.app.Application> T attach(T application) throws Exception {
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(application, app.getBaseContext());
        return application;
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
