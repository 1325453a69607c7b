/*
 * Receives WebKit chrome callbacks for one BrowserWindow. JavaScript dialogs and window creation
 * become events posted to the browser engine, and the callback returns true at once. Each event's
 * reply() later completes the pending WebKit result or message. Progress, title, focus,
 * geolocation prompts, full-screen views and video resources are forwarded to the window's
 * IBrowserApp. Between onShowCustomView and onCustomViewHidden the client keeps the WebKit
 * full-screen callback, so the app can close the view through this object.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.talbeza.android.nflifebrowser.browser.BrowserWindowOpenEvent;
import com.talbeza.android.nflifebrowser.browser.IBrowserApp;
import com.talbeza.android.nflifebrowser.browser.ICustomViewCallback;
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissionsCallback;
import com.talbeza.android.nflifebrowser.browser.JsAlertEvent;
import com.talbeza.android.nflifebrowser.browser.JsBeforeUnloadEvent;
import com.talbeza.android.nflifebrowser.browser.JsConfirmEvent;
import com.talbeza.android.nflifebrowser.browser.JsPromptEvent;
import com.talbeza.android.nflifebrowser.util.Log;

/**
 * A custom WebChromeClient for an internal use.
 */
final class CustomWebChromeClient extends WebChromeClient implements ICustomViewCallback {
    private String LOGTAG = "nfb";

    /**
     * Quota requests estimated at 10485760 bytes or more are not grown.
     */
    static final private int DATABASE_SIZE_LIMIT = 10 * 1024 * 1024; // in byte
    /**
     * This is the growth step, one hundredth of DATABASE_SIZE_LIMIT; as a double it is truncated
     * each time it is added to a long quota.
     */
    static final private double DATABASE_SIZE_UNIT = 104857.6;

    /**
     * The WebKit callback of the native full screen view currently shown.
     */
    CustomViewCallback customViewCallback_ = null;
    /**
     * A BrowserWindow object corresponds to this.
     */
    private BrowserWindow browserWindow_;

    /**
     * Constructor.
     * @param browserWindow A BrowserWindow object corresponds to this.
     */
    public CustomWebChromeClient(BrowserWindow browserWindow) {
        super();
        browserWindow_ = browserWindow;
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onCloseWindow(final WebView window) {
        Log.i(LOGTAG, "enter onCloseWindow");

        // The close goes through BrowserWindow's event, which can be refused before the window
        // actually closes.
        getBrowserWindow().postCloseEvent();
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public boolean onCreateWindow(WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
        Log.i(LOGTAG, "enter onCreateWindow: " + dialog + ", " + userGesture);

        // Returning true promises WebKit that resultMsg will be sent. reply() always sends it, and
        // attaches the new view as the transport's WebView only when the handler supplied one;
        // that view must be a WebView or the cast fails.
        getBrowserEngine().postCallbackEvent(
        	new BrowserWindowOpenEvent(getBrowserWindow()) {
                {
                    // The instance initializer fills in the event before it is posted.
                    setDialog(dialog);
                    setUserGesture(userGesture);
                }

                @Override
                protected void reply() {
                    if (null != getBrowserView()) {
                        final WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                        transport.setWebView((WebView)getBrowserView());
                    }
                    resultMsg.sendToTarget();
                }
            });

        return true;
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
        // Returning true tells WebView that this client shows the dialog. The page then waits
        // until reply() resolves result, which for an alert is always confirm.
        getBrowserEngine().postCallbackEvent(
            new JsAlertEvent(getBrowserWindow()) {
                {
                    setMessage(message);
                    setUrl(url);
                }

                @Override
                protected void reply() {
                    result.confirm();
                }
            });
        return true;
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, final String url, final String message, final JsResult result) {
        getBrowserEngine().postCallbackEvent(
            new JsBeforeUnloadEvent(getBrowserWindow()) {
                {
                    setMessage(message);
                    setUrl(url);
                }

                @Override
                protected void reply() {
                    // Confirming lets the page unload; cancelling keeps the user on the page.
                    if (getConfirmed()) {
                        result.confirm();
                    }
                    else {
                        result.cancel();
                    }
                }
            });
        return true;
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public boolean onJsConfirm(WebView view, final String url, final String message, final JsResult result) {
        getBrowserEngine().postCallbackEvent(
            new JsConfirmEvent(getBrowserWindow()) {
                {
                    setMessage(message);
                    setUrl(url);
                }

                @Override
                protected void reply() {
                    // The page's confirm() call gets true on confirm and false on cancel.
                    if (getConfirmed()) {
                        result.confirm();
                    }
                    else {
                        result.cancel();
                    }
                }
            });
        return true;
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public boolean onJsPrompt(WebView view, final String url, final String message,
            final String defaultValue, final JsPromptResult result) {
        getBrowserEngine().postCallbackEvent(
            new JsPromptEvent(getBrowserWindow()) {
                {
                    setDefaultValue(defaultValue);
                    setMessage(message);
                    setUrl(url);
                }

                @Override
                protected void reply() {
                    if (getConfirmed()) {
                        // The entered value becomes the return value of the JavaScript prompt;
                        // cancelling makes the prompt return null.
                        result.confirm(getValue());
                    }
                    else {
                        result.cancel();
                    }
                }
            });
        return true;
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onProgressChanged(WebView view, final int newProgress) {
        Log.i(LOGTAG, "enter onProgressChanged");

        super.onProgressChanged(view, newProgress);
        getBrowserApp().onProgressChanged(getBrowserWindow());
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onReceivedIcon(final WebView view, final Bitmap icon) {
        Log.i(LOGTAG, "enter onReceivedIcon");

        // Only logged; the icon is not passed to the app.
        super.onReceivedIcon(view, icon);
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onReceivedTitle(WebView view, final String title) {
        Log.i(LOGTAG, "enter onReceivedTitle: " + title);

        super.onReceivedTitle(view, title);
        getBrowserApp().onTitleChanged(getBrowserWindow());
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onRequestFocus(WebView view) {
        Log.i(LOGTAG, "enter onRequestFocus");

        getBrowserApp().onRequestFocus(getBrowserWindow());
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        getBrowserApp().onHideGeoLocationPermission(getBrowserWindow());
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(
        final String origin, final GeolocationPermissions.Callback callback) {
        // The platform callback is wrapped in an IGeolocationPermissionsCallback, and the app's
        // answer reaches it unchanged.
        getBrowserApp().onShowGeoLocationPermission(
            getBrowserWindow(), origin, 
            new IGeolocationPermissionsCallback() {
                public void invoke(String origin, boolean allow, boolean retain) {
                    callback.invoke(origin, allow, retain);
                }
            });
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
        long currentQuota, long estimatedSize, long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
        // Only estimates under DATABASE_SIZE_LIMIT get a new quota; larger ones keep currentQuota.
        if (estimatedSize < DATABASE_SIZE_LIMIT) {
            // The quota grows from currentQuota in steps until the estimate is covered. For
            // example, currentQuota 0 and estimatedSize 300000 go 104857, 209714, 314571, so
            // 314571 is granted; if currentQuota already covers the estimate, it is granted
            // unchanged.
            long size = currentQuota;
            while (size < estimatedSize) {
                size += DATABASE_SIZE_UNIT;
            }
            quotaUpdater.updateQuota(size);
        } else {
            // Estimates at or over the limit leave the quota as it is, so the database cannot
            // grow.
            quotaUpdater.updateQuota(currentQuota);
        }
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onShowCustomView(final View view, final CustomViewCallback viewCallback) {
        // This object is passed as the ICustomViewCallback so the app can report the view closed
        // through onCustomViewHidden.
        final boolean accepted = getBrowserApp().onShowCustomView(view, this);
        if (!accepted) {
            // Notify WebKit that the full screen view is hidden.
            viewCallback.onCustomViewHidden();
        } else {
            // Only one full-screen view is expected at a time, and the assert checks this only
            // when assertions are enabled.
            assert customViewCallback_ == null;
            customViewCallback_ = viewCallback;
        }
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public void onHideCustomView() {
        // Only informs the app; the stored callback is cleared when the app calls
        // onCustomViewHidden.
        getBrowserApp().onHideCustomView();
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return getBrowserApp().getDefaultVideoPoster();
    }

    /**
     * (Overrides WebChromeClient)
     */
    @Override
    public View getVideoLoadingProgressView() {
    	return getBrowserApp().getVideoLoadingProgressView();
    }
    
    /**
     * (Implements ICustomViewCallback)
     */
    public void onCustomViewHidden() {
        // Notify WebKit that the full screen view is hidden.
        if (null != customViewCallback_) {
            // Clearing after the call makes repeat calls harmless, so WebKit is told at most once
            // for each view shown.
            customViewCallback_.onCustomViewHidden();
            customViewCallback_ = null;
        }
    }
    
    /**
     * @return A BrowserEngine object corresponds to this.
     */
    private final BrowserEngine getBrowserEngine() {
    	// The cast requires the window's engine to be this package's BrowserEngine.
    	return (BrowserEngine)getBrowserWindow().getBrowserEngine();
    }
    
    /**
     * @return A BrowserWindow object corresponds to this.
     */
    private final BrowserWindow getBrowserWindow() {
    	return browserWindow_;
    }
    
    /**
     * @return The IBrowserApp object of the corresponding BrowserWindow.
     */
    private final IBrowserApp getBrowserApp() {
        return getBrowserWindow().getBrowserApp();
    }
}
