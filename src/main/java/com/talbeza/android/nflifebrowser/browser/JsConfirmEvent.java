/*
 * Carries a JavaScript confirm dialog's message and URL to the app, and takes back the user's OK
 * or Cancel choice through setResult.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * IBrowserAppが持つJavaScriptHandlerを呼び出すためのイベントクラスです。
 *
 */
public abstract class JsConfirmEvent extends CallbackEvent {
    private String message_;
    private String url_;

    /**
     * Defaults to false, so a handler that never calls setResult counts as Cancel.
     */
    private boolean confirmed_ = false;

    public JsConfirmEvent(AbstractBrowserWindow window) {
        super(window);
    }

    /**
     * JavaScriptより呼び出されたなConfirmメッセージを読み取ります。
     *
     * @return 表示するメッセージ
     */
    public final String getMessage(){
        return message_;
    }

    /**
     * JavaScriptより呼び出されたなConfimのURLを読み取ります。
     * @return URL
     */
    public final String getUrl(){
        return url_;
    }

    /**
     * ユーザーの選択を取得します。
     * @return true 「OK」, false 「キャンセル」
     */
    public final boolean getConfirmed(){
        return confirmed_;
    }
    
    /**
     * ユーザーの選択を設定します。
     * @param b true 「OK」, false 「キャンセル」
     */
    public final void setResult(boolean b){
        confirmed_ = b;
    }

    /**
     * Protected, so only subclasses or same-package code set the message and URL.
     */
    protected final void setMessage(String s){
        message_ = s;
    }

    protected final void setUrl(String s){
        url_ = s;
    }
}
