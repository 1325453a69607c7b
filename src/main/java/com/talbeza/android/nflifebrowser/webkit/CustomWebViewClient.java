/*
 * Receives one browser window's WebView callbacks for page loads, errors, HTTP authentication, SSL
 * errors, scale changes and navigation, and forwards them to the app and window objects reached
 * through the window given at construction. The loading callbacks also keep the window's SSL
 * state: onPageStarted sets it from the page URL's scheme, and onLoadResource can lower it.
 * Errors, auth prompts and SSL errors that need the user are wrapped in event objects and posted
 * to the browser engine. Their reply() runs later and resumes or cancels the WebView handler that
 * is still waiting. Several overrides only log and defer to the base class.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.browser.ErrorEvent;
import com.talbeza.android.nflifebrowser.browser.HttpAuthenticationEvent;
import com.talbeza.android.nflifebrowser.browser.IBrowserApp;
import com.talbeza.android.nflifebrowser.browser.SslErrorEvent;
import com.talbeza.android.nflifebrowser.util.Log;

/**
 * Holds one window for its whole life; the helpers at the bottom resolve the engine and app
 * through that window on every call instead of caching them.
 */
final class CustomWebViewClient extends WebViewClient {
    private String                                     LOGTAG = "WebViewClient";
    /**
     * Must be non-null: every callback dereferences it through getBrowserWindow() without a check.
     */
    private BrowserWindow                              browserWindow_;

    public CustomWebViewClient(BrowserWindow browserWindow) {
        browserWindow_ = browserWindow;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Passes the window instead of the WebView, so the app side identifies the tab by its
        // window.
        getBrowserApp().doUpdateVisitedHistory(getBrowserWindow(), url, isReload);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        Log.i(LOGTAG, "enter onFormResubmission");
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) { // ページ途中の処理
        Log.i(LOGTAG, "enter onLoadResource");
        super.onLoadResource(view, url);

        // The app hears of the resource before any SSL downgrade below is applied.
        getBrowserApp().onLoadResource(getBrowserWindow());

        // HTTPSページ内でHTTPSでないリソースを読み込んだ場合はSSL状態を無効にする
        if(url != null
                && getBrowserWindow().getSslState() == AbstractBrowserWindow.SslState.VALID_SSL) {
            // Only VALID_SSL can drop, so NORMAL and INVALID_SSL are left alone until the next
            // onPageStarted resets them. Example: an https page loading an http image moves
            // VALID_SSL to INVALID_SSL, and a later https image does not restore it.
            if(!URLUtil.isHttpsUrl(url)) {
                getBrowserWindow().setSslState(AbstractBrowserWindow.SslState.INVALID_SSL);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) { // ページ読み込み完了後
        Log.i(LOGTAG, "enter onPageFinished");
        super.onPageFinished(view, url);

        // The app callback runs first, then the window's own pageFinished.
        getBrowserApp().onPageFinished(getBrowserWindow(), url);
        getBrowserWindow().pageFinished(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) { // ページ読み込み開始時
        Log.i(LOGTAG, "enter onPageStarted");
        super.onPageStarted(view, url, favicon);

        getBrowserApp().onPageStarted(getBrowserWindow(), url);

        // Each new page resets the state from its own URL: an https URL starts as VALID_SSL, and
        // anything else, including null or another scheme, starts as NORMAL.
        if (URLUtil.isHttpsUrl(url)) {
            getBrowserWindow().changeSslState(AbstractBrowserWindow.SslState.VALID_SSL);
        } else {
            getBrowserWindow().changeSslState(AbstractBrowserWindow.SslState.NORMAL);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
        // 以下のエラーは通知しない
        if(errorCode == android.webkit.WebViewClient.ERROR_HOST_LOOKUP ||
           errorCode == android.webkit.WebViewClient.ERROR_CONNECT ||
           errorCode == android.webkit.WebViewClient.ERROR_BAD_URL ||
           errorCode == android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME ||
           errorCode == android.webkit.WebViewClient.ERROR_FILE) {
            // Returns before any event is built, so DNS lookup, connection, bad URL, unsupported
            // scheme and file failures produce no ErrorEvent at all.
            return;
        }

        // WebViewClientのエラーコードをアプリのエラー種別に変換する
        final int errorCategory;
        // Maps each WebView error constant to the app's numeric category. ERROR_UNKNOWN and any
        // code not listed fall to 8, and the five codes filtered above never reach this switch.
        switch(errorCode) {
            case android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS:
                errorCategory = 7;
                break;
            case android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND:
                errorCategory = 2;
                break;
            case android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                errorCategory = 1;
                break;
            case android.webkit.WebViewClient.ERROR_REDIRECT_LOOP:
                errorCategory = 5;
                break;
            case android.webkit.WebViewClient.ERROR_TIMEOUT:
                errorCategory = 6;
                break;
            case android.webkit.WebViewClient.ERROR_IO:
                errorCategory = 3;
                break;
            case android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION:
                errorCategory = 4;
                break;
            case android.webkit.WebViewClient.ERROR_AUTHENTICATION:
                errorCategory = 0;
                break;
            case android.webkit.WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                errorCategory = 9;
                break;
            case android.webkit.WebViewClient.ERROR_UNKNOWN:
            default:
                errorCategory = 8;
                break;
        }

        // The event is posted, not handled here. reply() is empty because no WebView handler waits
        // on an answer to a load error. The instance initializer fills the event, which is why
        // errorCategory, description and failingUrl are final.
        getBrowserEngine().postCallbackEvent(
                new ErrorEvent(getBrowserWindow()) {
                    { // 非staticイナーのイニシャライザ
                        setErrorCode(errorCategory);
                        setDescription(description);
                        setFailingUrl(failingUrl);
                    }

                    @Override
                    protected void reply() {
                    }
                });
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // Both stay null unless a stored pair is found, and null means the user must be asked.
        String username = null;
        String password = null;
        // Stored credentials are looked up only when the handler allows it. The WebView's store
        // must return exactly two entries, user then password, or they are ignored.
        if (handler.useHttpAuthUsernamePassword()) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        // An immediate answer needs both parts. Otherwise an HttpAuthenticationEvent asks the
        // user, and the handler stays pending until its reply() runs.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            getBrowserEngine().postCallbackEvent(new HttpAuthenticationEvent(getBrowserWindow()) {
                { // 非staticイナーのイニシャライザ
                    setHost(host);
                    setRealm(realm);
                }

                @Override
                protected void reply() {
                    // On proceed, the entered pair is first saved for this host and realm, so a
                    // later request for the same pair can be answered from the store without a
                    // prompt. On refusal, the handler is cancelled.
                    if (getProceed()) {
                        view.setHttpAuthUsernamePassword(host, realm, getUsername(), getPassword());
                        handler.proceed(getUsername(), getPassword());
                    } else {
                        handler.cancel();
                    }
                }
            });
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        Log.i(LOGTAG, "enter onScaleChanged");

        // The app is notified before the window records newScale, and the base class is called
        // last.
        getBrowserApp().onScaleChanged(getBrowserWindow());
        getBrowserWindow().updateScale(newScale);
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        Log.i(LOGTAG, "enter onTooManyRedirects");
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        Log.i(LOGTAG, "enter onUnhandledKeyEvent");
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        Log.i(LOGTAG, "enter shouldOverrideKeyEvent");
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(LOGTAG, "enter shouldOverrideUrlLoading");

        // Returning true stops the WebView from loading url itself, so the app's
        // onBeforePageStarted decides whether this navigation goes ahead in the view.
        return getBrowserApp().onBeforePageStarted(getBrowserWindow(), url);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
        // With security warnings turned off in the settings, every certificate error is accepted
        // without asking.
        if (!getBrowserApp().getBrowserSettings().getShowSecurityWarnings()) {
            handler.proceed();
            return;
        }
        getBrowserEngine().postCallbackEvent(new SslErrorEvent(getBrowserWindow()) {
            { // 非staticイナーのイニシャライザ
                // Copies the four SslError checks into the event under indices 0 to 3, along with
                // the certificate, so the event's consumer needs no access to the SslError itself.
                setError(1, error.hasError(android.net.http.SslError.SSL_EXPIRED));
                setError(2, error.hasError(android.net.http.SslError.SSL_IDMISMATCH));
                setError(0, error.hasError(android.net.http.SslError.SSL_NOTYETVALID));
                setError(3, error.hasError(android.net.http.SslError.SSL_UNTRUSTED));
                setCertificate(error.getCertificate());
            }

            @Override
            public void reply() {
                // The pending SslErrorHandler is resolved only here, after the user has answered.
                if (getProceed()) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
    }

    // ■■■■■ privateメソッド ■■■■■

    private final BrowserWindow getBrowserWindow() {
        return browserWindow_;
    }

    private final BrowserEngine getBrowserEngine() {
        // The cast assumes the window's engine is this package's BrowserEngine; any other
        // implementation throws ClassCastException here.
        return (BrowserEngine) getBrowserWindow().getBrowserEngine();
    }

    private final IBrowserApp getBrowserApp() {
        return getBrowserWindow().getBrowserApp();
    }
}
