/*
 * Tests the crash handler that APCrashReportManager.start installs as the default
 * uncaught-exception handler. The report reaches the stub service with the exception's name,
 * message, stack with causes, timing, environment, offline open stats and recent requests. After
 * that, either the host application's onCrash takes over, or, with no activity, a toast is shown
 * and the process is asked to exit with status 1. Each test calls the installed handler directly
 * on the test thread.
 */
package com.milerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.milerix.example.ExampleApplication;
import com.milerix.example.MainActivity;
import com.milerix.manager.crash.APCrashReportManager;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;


public class CrashTest extends SdkTestBase {

    /**
     * Filled by the overridden onCrash so the test can check what it was given.
     */
    private Activity crashedIn;
    private Throwable crash;
    /**
     * Captured when the test instance is built, before start replaces the default handler.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    /** The SDK's handler would end the test process at a later test's stray exception. */
    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void anUncaughtExceptionReachesTheServiceThenTheAppDecides() throws Exception {
        // a host whose onCrash handles the crash itself, so the test process is not exited
        ExampleApplication handling = new ExampleApplication() {
            @Override
            public boolean onCrash(Activity activity, Throwable ex) {
                crashedIn = activity;
                crash = ex;
                return true;
            }
        };
        // attach receives the subclass, so its onCrash is the one the SDK consults.
        MileRixManager.getInstance().initApplication(attach(handling), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Records one app open, which the report later carries as the single entry of the open
        // array in stats_offline.
        APStatsManager.processStartStats();
        APCrashReportManager.start();

        IllegalStateException failure = new IllegalStateException("broken", new IllegalArgumentException("root cause"));
        // Calls the handler itself instead of throwing, so the exception never unwinds the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), failure);
        // onCrash receives the activity just built and the very same exception object.
        assertSame(activity, crashedIn);
        assertSame(failure, crash);

        assertTrue(received(APConst.ACTION_CRASHREPORT));
        StubServer.Request report = StubServer.requests(APConst.ACTION_CRASHREPORT).get(0);
        assertEquals("java.lang.IllegalStateException", report.params.get("name"));
        assertEquals("broken", report.params.get("reason"));
        // The stack text includes the cause line, so the chain of causes is kept in the report.
        assertTrue(report.params.get("stack").contains("Caused by: java.lang.IllegalArgumentException: root cause"));
        assertTrue(report.params.containsKey("timeb"));
        assertTrue(report.params.containsKey("environnement"));
        JSONArray stats = new JSONArray(report.params.get("stats_offline"));
        assertEquals(1, stats.getJSONObject(0).getJSONArray("open").length());
        assertTrue(report.params.containsKey("last_requests"));
    }

    @Test
    public void withNoActivityTheMessageIsShownAndTheProcessExits() throws Exception {
        APCrashReportManager.start();
        final List<Integer> exits = new ArrayList<Integer>();
        // the exit is refused, so that the test process goes on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Records the requested status, then refuses the exit by throwing, which unwinds
                // out of the handler into the catch below.
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        // The finally removes the manager even if the handler returns without asking to exit.
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
        } catch (SecurityException refused) {
            // the exit that was asked for
        } finally {
            System.setSecurityManager(null);
        }
        // The only exit asked for used status 1.
        assertEquals(Integer.valueOf(1), exits.get(0));
        // With no activity to hand the crash to, the user is told through a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your application has encountered a problem"));
        assertTrue(received(APConst.ACTION_CRASHREPORT));
    }
}
