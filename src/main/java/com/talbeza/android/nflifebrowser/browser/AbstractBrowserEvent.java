/*
 * Base for an event tied to one browser window: the window's engine is stored at construction,
 * getBrowserApp asks that engine for the app, and doAction runs the subclass's action.
 */
package com.talbeza.android.nflifebrowser.browser;

public abstract class AbstractBrowserEvent {
    private AbstractBrowserWindow browserWindow_;
    private AbstractBrowserEngine browserEngine_;

    public AbstractBrowserEvent(AbstractBrowserWindow browserWindow) {
        browserWindow_ = browserWindow;
        // Stored once, so the event still reaches the engine after the window's destroy clears its
        // own reference.
        browserEngine_ = browserWindow.getBrowserEngine();
    }

    public final IBrowserApp getBrowserApp() {
        return getBrowserEngine().getBrowserApp();
    }

    public final AbstractBrowserEngine getBrowserEngine() {
        return browserEngine_;
    }

    public final AbstractBrowserWindow getBrowserWindow() {
        return browserWindow_;
    }

    public void doAction() {
        action();
    }

    protected abstract void action();
}
