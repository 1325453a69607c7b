/*
 * A gate in front of android.util.Log. Every call is dropped, returning 0, false or an empty
 * string, unless initialize has found the debuggable flag on the app package. Otherwise the call
 * forwards to the platform logger. Messages are prefixed with their tag, except in w(tag, tr): for
 * example, d("nfb", "x") writes "nfb: x" under tag nfb. The flag is static and shared by all
 * callers, and each initialize call re-reads it.
 */
package com.talbeza.android.nflifebrowser.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * android:debuggable が有効な場合のみログを出力する android.util.Log のラッパー
 */
public class Log {
    /**
     * These priority constants mirror the platform values, so callers can pass them to println and
     * isLoggable through this class.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG   = android.util.Log.DEBUG;
    public static final int INFO    = android.util.Log.INFO;
    public static final int WARN    = android.util.Log.WARN;
    public static final int ERROR   = android.util.Log.ERROR;
    public static final int ASSERT  = android.util.Log.ASSERT;
    
    /**
     * Starts false, so logging before initialize is silent.
     */
    private static boolean isDebug_ = false;

    public static void initialize(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
            // Uses the same mask test as DebugChecker: true only when FLAG_DEBUGGABLE is set.
            isDebug_ = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup switches logging off, even if an earlier call had turned it on.
            isDebug_ = false;
        }
    }

    public static int d(String tag, String msg) {
        if (!isDebug_) { return 0; }
        return android.util.Log.d(tag, tag + ": " + msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (!isDebug_) { return 0; }
        return android.util.Log.d(tag, tag + ": " + msg, tr);
    }

    public static int e(String tag, String msg) {
        if (!isDebug_) { return 0; }
        return android.util.Log.e(tag, tag + ": " + msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (!isDebug_) { return 0; }
        return android.util.Log.e(tag, tag + ": " + msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        // Returns an empty string, not null, when disabled, so callers can concatenate the result
        // safely.
        if (!isDebug_) { return ""; }
        return android.util.Log.getStackTraceString(tr);
    }

    public static int i(String tag, String msg) {
        if (!isDebug_) { return 0; }
        return android.util.Log.i(tag, tag + ": " + msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (!isDebug_) { return 0; }
        return android.util.Log.i(tag, tag + ": " + msg, tr);
    }

    public static boolean isLoggable(String tag, int level) {
        // When disabled, this answers false for every level. When enabled, the platform's per-tag
        // level setting decides.
        if (!isDebug_) { return false; }
        return android.util.Log.isLoggable(tag, level);
    }
    
    public static int println(int priority, String tag, String msg) {
        if (!isDebug_) { return 0; }
        return android.util.Log.println(priority, tag, tag + ": " + msg);
    }

    public static int v(String tag, String msg) {
        if (!isDebug_) { return 0; }
        return android.util.Log.v(tag, tag + ": " + msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (!isDebug_) { return 0; }
        return android.util.Log.v(tag, tag + ": " + msg, tr);
    }

    public static int w(String tag, String msg) {
        if (!isDebug_) { return 0; }
        return android.util.Log.w(tag, tag + ": " + msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (!isDebug_) { return 0; }
        return android.util.Log.w(tag, tag + ": " + msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        if (!isDebug_) { return 0; }
        // The only variant with no message, so nothing is prefixed and the throwable is passed on
        // as is.
        return android.util.Log.w(tag, tr);
    }
}
