/*
 * Carries a JavaScript alert's message and page URL to the app as a CallbackEvent. Subclasses or
 * same-package code fill the fields through protected setters, and handlers read them through
 * final getters.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * IBrowserAppが持つJavaScriptHandlerを呼び出すためのイベントクラスです。
 *
 */
public abstract class JsAlertEvent extends CallbackEvent {
    private String message_;
    private String url_;

    public JsAlertEvent(AbstractBrowserWindow window) {
        super(window);
    }
    /**
     * JavaScriptより呼び出されたなアラートメッセージを読み取ります。
     *
     * @return 表示するメッセージ
     */
    public final String getMessage(){
        return message_;
    }

    /**
     * JavaScriptより呼び出されたなアラートのURLを読み取ります。
     * @return URL
     */
    public final String getUrl(){
        return url_;
    }

    protected void setMessage(String s){
        message_ = s;
    }

    protected void setUrl(String s){
        url_ = s;
    }

}
