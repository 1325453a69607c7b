package com.talbeza.android.nflifebrowser.browser;

/**
 * IBrowserAppが持つJavaScriptHandlerを呼び出すためのイベントクラスです。
 *
 */
public abstract class JsBeforeUnloadEvent extends CallbackEvent {
    private String message_;
    private String url_;

    /**
     * Defaults to false, meaning stay on the page when the handler never calls setResult.
     */
    private boolean confirmed_ = false;

    public JsBeforeUnloadEvent(AbstractBrowserWindow window) {
        super(window);
    }

    /**
     * JavaScriptより装丁されたなBefore unloadメッセージを読み取ります。
     *
     * @return 表示するメッセージ
     */
    public final String getMessage(){
        return message_;
    }

    /**
     * JavaScriptより呼び出されたはunloadのURLを読み取ります。
     * @return URL
     */
    public final String getUrl(){
        return url_;
    }

    /**
     * ユーザーの選択を取得します。
     * @return true 「はい(離れる)」, false 「いいえ(留まる)」
     */
    public final boolean getConfirmed(){
        // The value comes from setResult. A getter named getConfirmed is paired with a setter
        // named setResult.
        return confirmed_;
    }
    
    /**
     * ユーザーの選択を設定します。
     * @param b true 「はい(離れる)」, false 「いいえ(留まる)」
     */
    public final void setResult(boolean b){
        confirmed_ = b;
    }

    /**
     * Message and URL are set by subclasses and cannot be overridden because the setters are
     * final.
     */
    protected final void setMessage(String s){
        message_ = s;
    }

    protected final void setUrl(String s){
        url_ = s;
    }
}
