/*
 * Search button that stays disabled while the browser holds MAX_WINDOWS windows, tracking window
 * opens and closes as an observer of BrowserApp. setup must run before any callback, and destroy
 * unregisters the observer.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

/**
 * MSNSearch専用ボタン
 */
public class MsnSearchButton extends LinearLayout implements BrowserApp.IBrowserWindowObserver {

    private BrowserApp browserApp_;

    public MsnSearchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The enabled state is set once here, then kept current by the window callbacks.
     */
    public void setup(BrowserApp browserApp) {
        browserApp_ = browserApp;
        if (ActivityUtil.isTabletMode(getContext())) {
            setBackgroundResource(R.drawable.t_button_delete);
        }
        setEnabled(!isWindowLimited());
        browserApp.registerBrowserWindowObserver(this);
    }

    public void destroy() {
        browserApp_.unregisterBrowserWindowObserver(this);
        browserApp_ = null;
    }

    @Override
    public void onWindowOpened(int browserWindowIndex, AbstractBrowserWindow browserWindow) {
        setEnabled(!isWindowLimited());
    }

    @Override
    public void onWindowClosed(AbstractBrowserWindow browserWindow) {
        assert (!isWindowLimited());
        setEnabled(true);
    }

    @Override
    public void onCaptureNewPicture(AbstractBrowserWindow browserWindow) {
    }

    @Override
    public void onTitleChanged(AbstractBrowserWindow browserWindow) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The icon and name children follow the layout's enabled state.
        super.setEnabled(enabled);
        findViewById(R.id.search_icon).setEnabled(enabled);
        findViewById(R.id.search_name).setEnabled(enabled);
    }

    /** ウィンドウ枠がいっぱいでこれ以上ウィンドウを開けない状態か否かを返す。
     * @return ウィンドウ枠がいっぱいでこれ以上ウィンドウを開けない場合はtrue。
     */
    private boolean isWindowLimited() {
        return (browserApp_.getBrowserWindowCount() == BrowserApp.MAX_WINDOWS);
    }

}
