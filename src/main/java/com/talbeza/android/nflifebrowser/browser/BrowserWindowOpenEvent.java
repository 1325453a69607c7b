/*
 * Callback event for opening a new window; subclasses record whether it is a dialog and whether a
 * user gesture caused it, and the app can hand back a View through setBrowserView.
 */
package com.talbeza.android.nflifebrowser.browser;

import android.view.View;

public abstract class BrowserWindowOpenEvent extends CallbackEvent {
    private boolean dialog_ = false;
    private boolean userGesture_ = false;
    /**
     * Stays null until setBrowserView is called.
     */
    private View browserView_ = null;

    public BrowserWindowOpenEvent(AbstractBrowserWindow browserWindow) {
        super(browserWindow);
    }

    public View getBrowserView() {
        return browserView_;
    }

    public boolean getDialog() {
        return dialog_;
    }

    public boolean getUserGesture() {
        return userGesture_;
    }

    public void setBrowserView(View browserView) {
        browserView_ = browserView;
    }

    protected void setDialog(boolean dialog) {
        dialog_ = dialog;
    }

    protected void setUserGesture(boolean userGesture) {
        userGesture_ = userGesture;
    }
}
