/*
 * Listener contract through which a browser window reports page loads, progress, drawing,
 * downloads, custom views, geolocation prompts and callback events to the app. The window also
 * reads settings, a Context and video placeholders through it. Most methods receive the
 * AbstractBrowserWindow that raised the event, so one app can serve several windows.
 */
package com.talbeza.android.nflifebrowser.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.view.View;

/**
 * ブラウザウィンドウからイベントを受け取るリスナのインターフェース。
 *
 */
public interface IBrowserApp {

    /**
     * ページロードが開始される直前に呼ばれるメソッドです。<br>
     * @param view
     * @param url
     * @return true ロードを中断するならtrue
     */
    public boolean onBeforePageStarted(AbstractBrowserWindow view, String url);

    /**
     * ページロードが開始されたときに呼び出されます。<br>
     * @param view
     * @param url
     */
    public void onPageStarted(AbstractBrowserWindow view, String url);

    /**
     * ページロードが完了したときに呼び出されます。<br>
     * @param view
     * @param url
     */
    public void onPageFinished(AbstractBrowserWindow view, String url);
    public void onLoadResource(AbstractBrowserWindow view);
    public void doUpdateVisitedHistory(AbstractBrowserWindow view,String url, boolean isReload);
    
    /**
     * These events pass only the window, not the new value.
     */
    public void onProgressChanged(AbstractBrowserWindow view);
    public void onSizeChanged(AbstractBrowserWindow view);
    public void onWindowClosed(AbstractBrowserWindow view);
    public void onCaptureNewPicture(AbstractBrowserWindow view, Picture picture);
    public void onTitleChanged(AbstractBrowserWindow view);
    public void onHistoryChanged(AbstractBrowserWindow view);
    public void onScaleChanged(AbstractBrowserWindow view);
    public void onRequestFocus(AbstractBrowserWindow view);
    
    /**
     * No window is passed, so the download is not tied to a source window here.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    
    /**
     * x and y are view coordinates of the press; the boolean is returned to the caller.
     */
    public boolean onShortPressed(AbstractBrowserWindow view, int x, int y);

    /**
     * The callback's onCustomViewHidden reports that the custom view was dismissed.
     */
    public boolean onShowCustomView(View view, ICustomViewCallback callback);
    public void onHideCustomView();
    
    /**
     * The app answers through callback.invoke with the origin, the decision and whether to
     * remember it.
     */
    public void onShowGeoLocationPermission(AbstractBrowserWindow view, String origin, IGeolocationPermissionsCallback callback);
    public void onHideGeoLocationPermission(AbstractBrowserWindow view);
    
    // その他必須のメソッド
    
    /**
     * 処理を実行する。
     * @param event イベント
     */
    public void processCallback(CallbackEvent event);

    /**
     * チェックマークをクリアする。
     */
    public void resetCheckMark();

    /** 
     * 詳細設定
     * 横線引き込み機能のON/OFF
     */
    public void setDiagonalDisplay(boolean ifEnable);
    
    public IBrowserSettings getBrowserSettings();
    
    public Context getContext();
    
    /**
     * Poster image and progress view used for video content.
     */
    public Bitmap getDefaultVideoPoster();
    public View getVideoLoadingProgressView();
}
