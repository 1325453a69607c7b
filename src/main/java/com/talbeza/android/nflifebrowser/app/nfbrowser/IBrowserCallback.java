/*
 * Declares the handler methods a browser callback receiver must implement, one per kind of browser
 * event, each receiving the event object that carries that event's details. The events cover SSL
 * and page errors, window opening and closing, JavaScript dialogs, password saving and HTTP
 * authentication.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import com.talbeza.android.nflifebrowser.browser.BrowserWindowCloseEvent;
import com.talbeza.android.nflifebrowser.browser.BrowserWindowOpenEvent;
import com.talbeza.android.nflifebrowser.browser.ErrorEvent;
import com.talbeza.android.nflifebrowser.browser.FormPasswordSaveEvent;
import com.talbeza.android.nflifebrowser.browser.HttpAuthenticationEvent;
import com.talbeza.android.nflifebrowser.browser.JsAlertEvent;
import com.talbeza.android.nflifebrowser.browser.JsBeforeUnloadEvent;
import com.talbeza.android.nflifebrowser.browser.JsConfirmEvent;
import com.talbeza.android.nflifebrowser.browser.JsPromptEvent;
import com.talbeza.android.nflifebrowser.browser.SslErrorEvent;

/**
 * Callbackハンドラーメソッド宣言
 *
 */
public interface IBrowserCallback {
    /**
     * Interface methods are implicitly public and abstract, so every implementing class must
     * supply all of these handlers.
     */
    abstract void processSslError(SslErrorEvent event);
    abstract void processFormPasswordSave(FormPasswordSaveEvent event);
    abstract void processError(ErrorEvent event);
    abstract void processBrowserWindowOpen(BrowserWindowOpenEvent event);
    abstract void processBrowserWindowClose(BrowserWindowCloseEvent event);
    abstract void processJsAlert(JsAlertEvent event);
    abstract void processJsPrompt(JsPromptEvent event);
    abstract void processJsConfirm(JsConfirmEvent event);
    abstract void processJsBeforeUnload(JsBeforeUnloadEvent event);
    abstract void processHttpAuthentication(HttpAuthenticationEvent event);
}
