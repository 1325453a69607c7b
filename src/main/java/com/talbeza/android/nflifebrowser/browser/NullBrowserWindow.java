/*
 * A do-nothing AbstractBrowserWindow. Every query returns a fixed neutral value: false, null, 0,
 * or a scale of 1. Every load, input, zoom, scroll and lifecycle call returns without effect. The
 * one exception is setEmbeddedTitleBar, which still forwards to the superclass. An object of this
 * type can stand where a window is expected, without any page, view or history behind it.
 */
package com.talbeza.android.nflifebrowser.browser;

import android.graphics.Picture;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * AbstractBrowserWindow 機能抑制版 
 */
class NullBrowserWindow extends AbstractBrowserWindow {
    public NullBrowserWindow() {
        // Both superclass constructor arguments are null, so no underlying objects are handed to
        // the base class.
        super(null, null);
    }

    //------------------------------------------------------------
    // ブラウザの表示内容関連
    //------------------------------------------------------------
    /** 現在閲覧しているページが、履歴を1つ戻ったページを持つかどうかを取得する*/
    public boolean canGoBack() { return false; }
    
    /** 現在閲覧しているページが、履歴を1つ進んだページを持つかどうかを取得する*/
    public boolean canGoForward() { return false; }
    
    /** 現在表示しているページのキャプチャ画像を取得する*/
    public Picture capturePicture() { return null; }
    
    /** 現在表示しているページの読み込みの進捗(%)を取得する */
    public int getProgress() { return 0; }

    /** 現在表示しているページのタイトルを取得する*/
    public String getTitle() { return null; }
    
    /** 現在表示しているページのURL文字列を取得する*/
    public String getUrl() { return null; }
    
    /**
     * 現在表示しているページのズーム値を取得する
     * @return ズーム値
     */
    public float getScale() { return 1; }

    /** 現在表示しているページのユーザーエージェント文字列を取得する*/
    public String getUserAgentString() { return null; }

    //------------------------------------------------------------
    // ユーザーからの入力処理など
    //------------------------------------------------------------
    /** 指定されたURLを読み込ませる */
    @Override
    protected void postLoadUrlEventImplement(String url) {
            // The URL is ignored whatever it is, null included, so nothing loads and no callback
            // follows.
            return;
    }
    
    /** WebView を破棄する */
    public void postCloseEvent() {
        return;
    }
    
    /**
     * 現在ページを中断する
     */
    public void postAbortEvent() {
        return;
    }
    
    /** キーダウンイベント*/
    public void postKeyDownEvent(int keyCode, KeyEvent event) {
        return;
    }
    
    /** キーアップイベント*/
    public void postKeyUpEvent(int keyCode, KeyEvent event) {
        return;
    }
    
    /**
     * 「進む」「戻る」を実行する
     * @param steps 進む/戻る数
     */
    public void postNavigateHistoryEvent(int steps) {
        return;
    }
    
    /**
     * 現在表示しているページをリロードする
     */
    public void postReloadEvent(boolean force) {
        return;
    }
    
    /** タッチイベント */
    public void postTouchEvent (MotionEvent ev) {
        return;
    }
    
    /**
     * アニメーションを変更する
     * @param extent アニメーションの長さ
     */
    public void setZoomAnimationLength(int extent) {
        return;
    }
    
    /**
     * コンテンツ中心を指定したズーム率にスムーズにズームを変更する.
     */
    public void animatedZoomToCenter(float factor) {
        return;
    }
    
    /**
     * 指定した座標に対しアニメーションなしでズームする
     * @param factor 変更する率
     * @param x 中心のX座標
     * @param y 中心のY座標
     */
    public void noAnimatedZoom(float factor, float x, float y) {
        return;
    }
    
    /**
     * アニメーションなしのズーム処理を終了する
     * @param factor 変更する率
     * @param x 中心のX座標
     * @param y 中心のY座標
     */
    public void noAnimatedZoomEnd(float factor, float x, float y) {
        return;
    }
    
    /**
     * Together with isMinScale, this reports no zoom bound as reached for any scale value.
     */
    public boolean isMaxScale(float scale) {
        return false;
    }
    
    public boolean isMinScale(float scale) {
        return false;
    }

    /**
     * This is the only member here that is not a no-op: the title bar view still reaches the
     * superclass, so embedding keeps the base behaviour.
     */
    public void setEmbeddedTitleBar(View view) {
        super.setEmbeddedTitleBar(view);
    }
    
    public void animatedScrollTo(int tx, int ty) {
    }
    
    public void stopScroll() {}

    public void captureNewPicture() {}
    
    public void scrollTo(int x, int y) {}
    
    /**
     * Every scroll position, extent and range below reads as 0, the same as an empty page at its
     * origin.
     */
    public int getScrollX() {
        return 0;
    }
    
    public int getVerticalScrollExtent() {
        return 0;
    }

    public int getVerticalScrollOffset() {
        return 0;
    }

    public int getVerticalScrollRange() {
        return 0;
    }

    public int getHorizontalScrollExtent() {
        return 0;
    }

    public int getHorizontalScrollOffset() {
        return 0;
    }

    public int getHorizontalScrollRange() {
        return 0;
    }
    
    /**
     * DoubleTapTimeout を設定する
     */
    public void setDoubleTapTimeout(int doubleTapTimeoutMsec) {}
    
    /**
     * リンクやImage のタイプを取得する
     */
    public int getHitTestResultType() { return 0; }
    
    /**
     * リンクやImage の追加データを取得する
     */
    public String getHitTestResultExtra() { return null; }
    
    /**
     * 選択しているリンクやImage の URL を Message に返す
     */
    public void requestFocusNodeHref(Message hrefMsg) {}
    
    /**
     * 選択モードに入る
     */
    public void enterSelectMode() {};
    
    /**
     * 選択モードを抜ける
     */
    public void exitSelectMode() {};
    
    /**
     * Diagonal Scroll モードを有効/無効化する
     */
    public void setDiagonalMode(boolean enabled) {};
    
    /**
     * CheckMark Mode を有効/無効化する
     */
    public void setCheckMarkMode(boolean enabled) {};

    /**
     * There is no page to pause or resume, so lifecycle calls change nothing.
     */
    public void onPause() {
        return;
    }
    
    public void onResume() {
        return;
    }

    /**
     * Replaces the superclass's pause-state refresh with nothing, so no pause state is
     * re-evaluated for this window.
     */
    @Override
    public void refreshPauseState() {
        return;
    }
};
