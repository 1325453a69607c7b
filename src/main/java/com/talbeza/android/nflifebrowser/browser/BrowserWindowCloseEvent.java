/*
 * Callback event that asks whether a window may close; the app records its answer with setResult,
 * and getProceed reads it, false until set.
 */
package com.talbeza.android.nflifebrowser.browser;

public abstract class BrowserWindowCloseEvent extends CallbackEvent {
    private boolean proceed_ = false;

    public BrowserWindowCloseEvent(AbstractBrowserWindow browserWindow) {
        super(browserWindow);
    }

    public void setResult(boolean proceed) {
        proceed_ = proceed;
    }

    public boolean getProceed() {
        return proceed_;
    }
}
