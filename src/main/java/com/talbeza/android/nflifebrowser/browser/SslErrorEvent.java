/*
 * Holds the state of one SSL certificate error callback: a bit set of error kinds, the
 * certificate, and the proceed-or-cancel answer. Subclasses fill in the errors and certificate
 * through the protected final setters. The handler reads them with hasError and getCertificate and
 * answers with setResult, which getProceed then returns. proceed_ starts false, so an event that
 * is never answered reads as cancel.
 */
package com.talbeza.android.nflifebrowser.browser;

import android.net.http.SslCertificate;

import com.talbeza.android.nflifebrowser.util.Log;

/**
 * SSL証明書エラーを通知するイベント用の基底クラス
 */
public abstract class SslErrorEvent extends CallbackEvent {
    /**
     * Each constant is a bit index into errors_ (bit 1 << n). SSL_MAX_ERROR is the count and the
     * first invalid index.
     */
    public static final int SSL_NOTYETVALID = 0;
    public static final int SSL_EXPIRED     = 1;
    public static final int SSL_IDMISMATCH  = 2;
    public static final int SSL_UNTRUSTED   = 3;
    public static final int SSL_MAX_ERROR   = 4;

    private static String LOGTAG = "nfb";

    private int errors_ = 0;
    private boolean proceed_ = false;
    private SslCertificate certificate_;

    //************************************************************
    // コンストラクタ
    //************************************************************

    public SslErrorEvent(AbstractBrowserWindow browserWindow) {
        super(browserWindow);
    }

    //************************************************************
    // callback の結果
    //************************************************************
    /**
     * SSL証明書エラー時の 処理を継続するかどうかを設定する
     * @param proceed 可否(true:処理を継続する / false:処理を中断する)
     */
    public void setResult(boolean proceed) {
        proceed_ = proceed;
    }

    public boolean getProceed() {
        return proceed_;
    }

    //************************************************************
    // getter / setter 
    //************************************************************
    /**
     * 引数で指定されたエラーが発生しているかどうか
     * @param error : sslErrorType
     * @return errorType が発生しているかどうか
     */
    public boolean hasError(int error) {
        boolean result = true;

        // Indexes outside 0..3 are logged and answered false. For example, with errors_ = 6
        // (binary 110), hasError(2) tests mask 4 and returns true, while hasError(0) tests mask 1
        // and returns false.
        if(error < 0 || error >= SSL_MAX_ERROR) {
            Log.w(LOGTAG, "Invalid error type: " + error);
            result = false;
        } else {
            if((errors_ & (1 << error)) == 0)
                result = false;
        }
        return result;
    }

    public final SslCertificate getCertificate() {
        return certificate_;
    }

    protected final void setError(int error, boolean on) {
        // Invalid indexes are only logged and leave errors_ unchanged. Valid ones set or clear
        // just their own bit, so the other recorded errors stay as they were.
        if(error < 0 || error >= SSL_MAX_ERROR) {
            Log.w(LOGTAG, "Invalid error type: " + error);
        } else {
            if(on) {
                errors_ |= (1 << error);
            } else {
                errors_ &= ~(1 << error);
            }
        }
    }

    protected final void setCertificate(SslCertificate certificate) {
        certificate_ = certificate;
    }
};
