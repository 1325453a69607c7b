/*
 * Carries an error code, a description and the failing URL as a CallbackEvent for the app's error
 * handling. It is abstract, so each use creates a concrete subclass.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * IBrowserAppが持つErrorHandlerを呼び出すためのイベントクラスです。
 *
 */
public abstract class ErrorEvent extends CallbackEvent {
    /**
     * Ten codes, 0x00 to 0x09, intended for setErrorCode.
     */
    public static final int ERROR_AUTHENTICATION            = 0x00;
    public static final int ERROR_FAILED_SSL_HANDSHAKE      = 0x01;
    public static final int ERROR_FILE_NOT_FOUND            = 0x02;
    public static final int ERROR_IO                        = 0x03;
    public static final int ERROR_PROXY_AUTHENTICATION      = 0x04;
    public static final int ERROR_REDIRECT_LOOP             = 0x05;
    public static final int ERROR_TIMEOUT                   = 0x06;
    public static final int ERROR_TOO_MANY_REQUESTS         = 0x07;
    public static final int ERROR_UNKNOWN                   = 0x08;
    public static final int ERROR_UNSUPPORTED_AUTH_SCHEME   = 0x09;

    /**
     * Defaults to 0, which equals ERROR_AUTHENTICATION, if setErrorCode is never called.
     */
    private int errorcode_;
    /**
     * Both stay null until set, so handlers must allow a missing description or URL.
     */
    private String description_ = null;
    private String failingUrl_ = null;

    public ErrorEvent(AbstractBrowserWindow window) {
        super(window);
    }

    /**
     * ErrorCode設定
     * @param error エラーコード(ERROR_XXX)
     */
    public void setErrorCode(int error){
        errorcode_ = error;
    }

    /**
     * エラーの詳細説明文の設定
     * @param desc
     */
    public void setDescription(String desc){
        description_ = desc;
    }

    /**
     * エラーの原因となったURLを設定
     * @param url URLの文字列
     */
    public void setFailingUrl(String url){
        failingUrl_ = url;
    }

    /**
     * エラーコード取得
     * @return ErrorEvent.ERROR_XXX
     */
    public int getErrorCode(){
        return errorcode_;
    }

    /**
     * エラーの詳細説明文の取得
     * @return エラーの詳細説明
     */
    public String getDescription(){
        return description_;
    }

    /**
     * エラーの原因となったURLの取得
     * @return エラーの原因となったURL
     */
    public String getFailingUrl(){
        return failingUrl_;
    }
}
