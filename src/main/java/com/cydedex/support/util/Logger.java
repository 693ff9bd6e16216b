package com.cydedex.support.util;

import android.util.Log;

import com.cydedex.support.prefs.GlobalPrefs;

/**
 * Static logging through android.util.Log. Debug, info and verbose lines are written only while
 * isDebug is set; error lines are always written. The methods without a message log the calling
 * class, method and line.
 */
public class Logger {

    public static boolean isDebug = false;

    private static boolean debugBuild = false;
    private static String defaultTag = "cydedex";

    /**
     * Runs before GlobalPrefs has its context, so the forced-log preference is read only by
     * refresh.
     */
    public static void setup(boolean debug, String tag) {
        debugBuild = debug;
        isDebug = debug;
        if (tag != null && tag.length() > 0) {
            defaultTag = tag;
        }
    }

    /**
     * The debug settings switch "key_is_force_open_log" turns logging on in a build set up
     * without it.
     */
    public static void refresh() {
        isDebug = debugBuild || GlobalPrefs.getBoolean("key_is_force_open_log", false);
    }

    // debug level

    public static void debug(String msg) {
        write(Log.DEBUG, defaultTag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void d() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void d(String msg) {
        write(Log.DEBUG, defaultTag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void log(String msg) {
        write(Log.DEBUG, defaultTag, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void logDebug(String msg) {
        write(Log.DEBUG, defaultTag, msg);
    }

    public static void logDebug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void print(String msg) {
        write(Log.DEBUG, defaultTag, msg);
    }

    public static void print(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void printTagged(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    // info level

    public static void info(String msg) {
        write(Log.INFO, defaultTag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void i(String msg) {
        write(Log.INFO, defaultTag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void logInfo(String msg) {
        write(Log.INFO, defaultTag, msg);
    }

    public static void infoWithTag(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    // verbose level

    public static void v(String msg) {
        write(Log.VERBOSE, defaultTag, msg);
    }

    // error level, written whatever isDebug says

    public static void error(String msg) {
        write(Log.ERROR, defaultTag, msg);
    }

    public static void e(String msg) {
        write(Log.ERROR, defaultTag, msg);
    }

    // the calling class, method and line

    public static void trace() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void trace(String msg) {
        write(Log.DEBUG, defaultTag, caller() + " " + msg);
    }

    public static void traceMethod() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void traceCall() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logCall() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logEntry() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logMethod() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logTrace() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logLocation() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logClick() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void logEvent() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void enter() {
        write(Log.DEBUG, defaultTag, caller());
    }

    public static void dump() {
        write(Log.DEBUG, defaultTag, caller());
    }

    private static void write(int priority, String tag, String msg) {
        if (priority < Log.ERROR && !isDebug) {
            return;
        }
        Log.println(priority, tag == null ? defaultTag : tag, msg == null ? "null" : msg);
    }

    /**
     * Frame 0 is this method and frame 1 the Logger method, so frame 2 is the code that called
     * the Logger. For example "HomeDeviceFragment.onResume() line 120".
     */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "";
        }
        StackTraceElement elem = stack[2];
        String clsName = elem.getClassName();
        clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
        return clsName + "." + elem.getMethodName() + "() line " + elem.getLineNumber();
    }
}
