/*
 * Carries a JavaScript prompt's message, URL and default text to the app. It takes back both the
 * OK or Cancel choice and the entered text.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * IBrowserAppが持つJavaScriptHandlerを呼び出すためのイベントクラスです。
 *
 */
public abstract class JsPromptEvent extends CallbackEvent {
    private String message_;
    private String url_;
    private String defaultValue_;
    /**
     * Set by the handler through public setValue and read back only through protected getValue;
     * null until set.
     */
    private String value_;

    /**
     * Defaults to false, so an unanswered prompt counts as Cancel.
     */
    private boolean confirmed_ = false;

    public JsPromptEvent(AbstractBrowserWindow window) {
        super(window);
    }

    /**
     * JavaScriptより呼び出されたなPromptのデフォルト値を読み取ります。
     *
     * @return デフォルト値
     */
    public final String getDefaultValue(){
        return defaultValue_;
    }

    /**
     * JavaScriptより呼び出されたなPromptメッセージを読み取ります。
     *
     * @return 表示するメッセージ
     */
    public final String getMessage(){
        return message_;
    }

    /**
     * JavaScriptより呼び出されたなPromptのURLを読み取ります。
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
     * Promptに入力された値を読み取ります
     */
    protected final String getValue(){
        return value_;
    }
    
    public final void setValue(String s){
        value_ = s;
    }

    /**
     * The default text, message and URL can only be set by subclasses or same-package code.
     */
    protected final void setDefaultValue(String s){
        defaultValue_ = s;
    }

    protected final void setMessage(String s){
        message_ = s;
    }

    protected final void setUrl(String s){
        url_ = s;
    }
}
