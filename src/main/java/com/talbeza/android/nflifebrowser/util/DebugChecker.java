/*
 * A lazily created singleton that records whether the app package carries the debuggable flag.
 * initialize must run before getInstance, and later initialize calls keep the first result. If the
 * package lookup fails, the flag is taken as false.
 */
package com.talbeza.android.nflifebrowser.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DebugChecker {
    private static final String LOGTAG = "nfb";

    private static DebugChecker instance_ = null;
    private boolean isDebug_;

    public static void initialize(Context context) {
        if(instance_ == null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
                // The mask comparison yields true only when FLAG_DEBUGGABLE is set in flags.
                boolean isDebug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
                instance_ = new DebugChecker(isDebug);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOGTAG, "cannot find package at DebugChecker.");
                instance_ = new DebugChecker(false);
            }
        }
    }

    public static DebugChecker getInstance() {
        // Only an assert guards against use before initialize. With assertions disabled, this
        // returns null.
        assert(instance_ != null);
        return instance_;
    }

    public boolean isDebug() { return isDebug_; }

    //************************************************************
    // コンストラクタ
    //************************************************************    
    private DebugChecker(boolean isDebug) {
        isDebug_ = isDebug;
    }

}
