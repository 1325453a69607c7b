/*
 * Static helpers for an Activity: a screen-orientation lock that toggles between unlocked and
 * locked to the current orientation, saved in a private SharedPreferences file so the choice can
 * be read back later. It also checks for mounted external storage, a large screen layout and the
 * device model, and builds an app-specific external storage path. toggleOrientationLockMode reads
 * the saved value, computes the opposite mode, applies it to the activity and then saves what the
 * activity reports back. updateMenuItems reads the activity's current request to pick the lock or
 * unlock menu title.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import com.talbeza.android.nflifebrowser.lite.R;

import java.io.File;
import java.util.regex.Pattern;

public class ActivityUtil {
    /**
     * Private preferences file used by both getRequestedOrientationPreference and
     * setRequestedOrientationPreference; it holds one int under KEY_REQUESTED_ORIENTATION.
     */
    private static final String SHARED_PREFERENCE_NAME = "com.talbeza.android.nflifebrowser.app.nflifebrowser_extra_preferences";
    private static final String KEY_REQUESTED_ORIENTATION = "requestedOrientation";

    //画面の向きが固定されているかを返す
    public static boolean isOrientationSpecified(Activity activity) {
        return (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    //画面の向き固定のON/OFF
    public static void toggleOrientationLockMode(Activity activity){
        // The saved preference, not the activity's current request, decides the direction. A saved
        // lock unlocks, and a saved UNSPECIFIED, which is also the default when nothing is stored,
        // locks.
        int toggleOrientationLockMode = getToggleOrientationLockMode(activity, getRequestedOrientationPreference(activity));
        activity.setRequestedOrientation(toggleOrientationLockMode);
        // Stores the value read back from the activity after setting it, so the next toggle sees
        // the mode just applied and flips back.
        setRequestedOrientationPreference(activity, activity.getRequestedOrientation());
    }

    //オプションメニュー内のテキストを更新する
    public static void updateMenuItems(Activity activity, Menu menu) {
        // A null menu is ignored.
        if (menu != null) {
            //画面の向きの固定状態に応じて固定/解除メニューを表示する
            int optionTitleId = 0;
            if (isOrientationSpecified(activity)){
                optionTitleId = R.string.option_menu_unlock;
            } else{
                optionTitleId = R.string.option_menu_lock;
            }
            // The menu must contain command_lock_unlock. The assert does nothing when assertions
            // are disabled, and a missing item then throws NullPointerException at setTitle.
            MenuItem item = menu.findItem(R.id.command_lock_unlock);
            assert item != null;
            item.setTitle(optionTitleId);
        }
    }

    public static int getRequestedOrientationPreference(Activity activity) {
        SharedPreferences pref =
                activity.getSharedPreferences(
                        SHARED_PREFERENCE_NAME,
                        Activity.MODE_PRIVATE);
        int requestedOrientation = pref.getInt(
                KEY_REQUESTED_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return requestedOrientation;
    }

    public static void setRequestedOrientationPreference(Activity activity,
                                                         int requestedOrientation) {
        SharedPreferences nowSharedPreference =
                activity.getSharedPreferences(
                        SHARED_PREFERENCE_NAME,
                        Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = nowSharedPreference.edit();
        editor.putInt(
                KEY_REQUESTED_ORIENTATION,
                requestedOrientation);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    //SDカードがマウントされているかを返す
    public static boolean checkSdCard() {
        String state = Environment.getExternalStorageState();

        // Only the fully mounted read-write state counts; MEDIA_MOUNTED_READ_ONLY returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    //切り替え後の画面の向きのint値を返す。画面回転固定をしていない場合は、現在表示されている向きで固定する値を返す
    private static int getToggleOrientationLockMode(Activity activity, int orientationLockMode) {
        int toggleOrientationLockMode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        // Any saved lock value, portrait or landscape, toggles to UNSPECIFIED.
        if (orientationLockMode != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            toggleOrientationLockMode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            Configuration conf = activity.getResources().getConfiguration();
            switch (conf.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    toggleOrientationLockMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                // Portrait, square and undefined configurations all lock to portrait; only
                // ORIENTATION_LANDSCAPE locks to landscape.
                default:
                    toggleOrientationLockMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }

        return toggleOrientationLockMode;
    }

    public static String getStorageDir(Context context) {
        // With package name com.example.app, for example, the result ends in
        // /Android/data/com.example.app. The path is only built as a string, and no directory is
        // created.
        String storagePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                + "Android" + File.separator
                + "data" + File.separator
                + context.getPackageName();

        return storagePath;
    }

    public static boolean isTabletMode(Context context) {
        Configuration deviceDensity = context.getResources().getConfiguration();
        // Masks out the size bits of screenLayout and compares them as ordered constants, so LARGE
        // and XLARGE return true while UNDEFINED, SMALL and NORMAL return false.
        return (deviceDensity.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHero() {
        String pattern = "HERO";
        // 大文字小文字は区別しない
        int flg = Pattern.CASE_INSENSITIVE;

        // find matches the pattern anywhere in the model name, in any letter case, so both "HERO"
        // and "xhero2" return true.
        if (Pattern.compile(pattern, flg).matcher(Build.MODEL).find()) {
            return true;
        }

        return false;
    }
}
