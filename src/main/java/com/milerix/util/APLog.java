/*
 * Sends SDK log output to Android's logcat under a common prefix, gated by a process-wide Display
 * setting. ALWAYS or null prints everything, AUTO prints only when MileRixManager reports a
 * debuggable app, and NEVER prints nothing. Overloads turn a module manager class into its tag or
 * an exception into its stack trace, then all of them end in printAPLog(Type, String, String).
 */
package com.milerix.util;

import android.util.Log;

import com.milerix.MileRixManager;
import com.milerix.MileRixModuleManagerBase;

import java.io.PrintWriter;
import java.io.StringWriter;

public class APLog {

    /**
     * Every constant maps to Log.INFO, so logcat shows all messages at info level whatever Type is
     * passed; toString returns that numeric priority.
     */
    public enum Type {
        ASSERT(Log.INFO),
        DEBUG(Log.INFO),
        ERROR(Log.INFO),
        INFO(Log.INFO),
        VERBOSE(Log.INFO),
        WARN(Log.INFO);

        private final int priority;
        Type(int priority){
            this.priority = priority;
        }

        @Override
        public String toString() {
            return priority + "";
        }
    }

    public enum Display {
        NEVER,
        AUTO,
        ALWAYS
    }

    /**
     * Shared by all callers in the process; setAPLogType changes it for every later message.
     */
    private static Display state = Display.AUTO;

    public static void setAPLogType(Display types) {
        state = types;
    }

    public static void printError(Class<? extends MileRixModuleManagerBase> clas, Exception e) {
        printError(clas.getSimpleName(), e);
    }

    /**
     * The whole stack trace is captured into one string so it goes out as a single message of type
     * WARN.
     */
    public static void printError(String tag, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stack = sw.toString();
        printAPLog(Type.WARN, tag, stack);
    }

    public static void printAPLog(Class<? extends MileRixModuleManagerBase> clas, String message) {
        printAPLog(Type.INFO, clas, message);
    }

    public static void printAPLog(String tag, String message) {
        printAPLog(Type.INFO, tag, message);
    }

    public static void printAPLog(Type type, Class<? extends MileRixModuleManagerBase> clas, String message) {
        try {
            // A throwaway instance is created just to read its tag, so the class needs an
            // accessible no-argument constructor; on failure the exception message is logged under
            // the tag "ERROR" instead.
            MileRixModuleManagerBase instance = clas.newInstance();
            printAPLog(type, instance.getTag(), message);
        } catch (Exception e) {
            printAPLog(type, "ERROR", e.getMessage());
        }
    }

    public static void printAPLog(Type type, String tag, String message) {
        if (state == null || state == Display.ALWAYS) {
            printLog(type, tag, message);
        } else if (state == Display.AUTO && MileRixManager.getInstance().isDebuggable()) {
            printLog(type, tag, message);
        } else if (state == Display.NEVER) {
            return;
        }
    }

    private static void printLog(Type type, String tag, String message) {
        // For example, tag "Push" becomes the logcat tag "[SDK APPS-PANEL] [Push] ".
        Log.println(type.priority, "[SDK APPS-PANEL] [" + tag + "] ", message);
    }
}
