/*
 * Keeps the title bar up for two separate reasons, an open option menu and page loading, each held
 * in its own flag. The hide methods clear one flag and return true only when both are clear, so
 * callers hide the bar only then. A touch below the bar while the menu flag is set clears that
 * flag and dismisses the bar if loading is also clear. setProgress draws the loading progress as a
 * strip whose width is a share of the bar's width.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

/**
 * BrowserActivityの上部のタイトルバー状態保持、変更クラス.<br>
 * オプションメニュー表示とローディング表示の状態を保持し、<br>
 * 両方が解除された時点で非表示にできる。
 */

public class DummyTitleBar extends TitleBar {
    /** ログ出力用ログタグ */
    private static final String LOGTAG = "nfb";
    /** オプションメニューの下層に表示された場合のフラグ */
    private boolean isMenu_ = false;
    /** タイトルバーがLoading状態のフラグ */
    private boolean isLoading_ = false;

    /**
     *
     * @param activity BrowserActivity
     * @param app BrowserApp
     * @param scrollPosition SearchEngineScrollPosition
     */
    public DummyTitleBar(final BrowserActivity activity, final BrowserApp app, final SearchEngineScrollPosition scrollPosition) {
        super(activity, app, scrollPosition);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean ret = false;
        // A y beyond the layout's height means the touch landed below the visible bar.
        if (isMenu_ && getTitleBarLayout().getHeight() < (int) event.getY()) {
            Log.i(LOGTAG, getClass().getSimpleName() + "#onTouchEvent: touch outside");
            if (hideAsMenu()) {
                // The bar stays up if loading is still pending.
                dismiss();
            }
        }
        // The event is passed on whether or not the bar was dismissed.
        ret = super.onTouchEvent(event);
        return ret;
    }

    @Override
    public void setProgress(final int num) {
        LinearLayout.LayoutParams linearLayoutparams = (LinearLayout.LayoutParams)getProgressBar().getLayoutParams();
        // Example: a 480-pixel-wide bar at 25 gives a 120-pixel strip. At 100 or out of range the
        // width is 0, which hides the strip.
        if ((num >= 0) && (num < 100)) {
            linearLayoutparams.width = (getTitleBarLayout().getWidth() * num) / 100;
        } else {
            linearLayoutparams.width = 0;
        }
        getProgressBar().setLayoutParams(linearLayoutparams);
    }

    /**
     * タイトルバーのシャドウ効果を追加する.
     */
    public void showShadow() {
        findViewById(R.id.titlebar_shadow).setVisibility(VISIBLE);
    }

    /**
     * 非表示時の処理を強制的に行う.
     * 保持フラグを非表示状態に変更する。
     */
    public void forceHide() {
        // Clears both flags without dismissing; the caller hides the bar itself.
        isMenu_ = false;
        isLoading_ = false;
    }

    /**
     * オプション表示時のフラグを設定する.
     */
    public void showAsMenu() {
        isMenu_ = true;
    }

    /**
     * タイトルバーを表示する場合に設定する.
     */
    public void showAsLoading() {
        isLoading_ = true;
    }

    /**
     * タイトルバーを非表示にする場合に設定する.
     *
     * @return 非表示にできる状態になったか否か
     **/
    public boolean hideAsLoading() {
        isLoading_ = false;
        // True only if the menu flag is also clear.
        return !isLoading_ && !isMenu_;
    }

    /**
     * タイトルバーを非表示にする場合に設定する.
     *
     * @return 非表示にできる状態になったか否か
     **/
    private boolean hideAsMenu() {
        isMenu_ = false;
        return !isLoading_ && !isMenu_;
    }
}
