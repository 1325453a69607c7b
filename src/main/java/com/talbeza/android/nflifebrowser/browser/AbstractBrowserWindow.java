/*
 * Base for one browser view whose subclasses implement loading, input, scrolling, zoom and
 * selection. The base keeps the engine and view, an optional embedded title bar, zoom-possible
 * flags, the SSL state and a geolocation callback, and tells its single listeners only when a
 * value actually changes. pageFinished recomputes the zoom flags from the current scale and, on
 * Honeycomb or later, reapplies the pause state. destroy expects the engine to have removed the
 * window from its list already, then drops the engine and view. One shared NullBrowserWindow is
 * created lazily.
 */
package com.talbeza.android.nflifebrowser.browser;

import android.graphics.Picture;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.HoneycombUtil;

public abstract class AbstractBrowserWindow {
    /** ブラウザが現在処理している SSL/TLS 証明書の状態 */
    public static enum SslState {
        /** 有効な SSL/TLS 証明書を用いて HTTPS でマークアップを配信している状態. */
        VALID_SSL,
        /** SSL/TLS 証明書が無効である範囲を含む HTTPS で配信したマークアップを扱っている状態. */
        INVALID_SSL,
        /** 有効な SSL/TLS 証明書を用いない HTTPS, または HTTP でマークアップを配信している状態. */
        NORMAL
    }

    public interface IForceDisableGeoLocationCallback {
        // Geolocation APIの強制無効化を行うためのコールバック.
        public void forceDisableGeoLocation();
    }

    public interface ISslStateChangeListener {
        public void onSslStateChanged();
    }

    public interface IZoomPosibilityChangeListener {
        public void onZoomPosibilityChanged();
    }

    /**
     * Values that getHitTestResultType returns; SRC_IMAGE_ANCHOR is 8 and EDIT_TEXT is 9, so the
     * numbers are not in declaration order.
     */
    public static final int HIT_TEST_RESULT_TYPE_UNKNOWN = 0;
    public static final int HIT_TEST_RESULT_TYPE_ANCHOR = 1;
    public static final int HIT_TEST_RESULT_TYPE_PHONE = 2;
    public static final int HIT_TEST_RESULT_TYPE_GEO = 3;
    public static final int HIT_TEST_RESULT_TYPE_EMAIL = 4;
    public static final int HIT_TEST_RESULT_TYPE_IMAGE = 5;
    public static final int HIT_TEST_RESULT_TYPE_IMAGE_ANCHOR = 6;
    public static final int HIT_TEST_RESULT_TYPE_SRC_ANCHOR = 7;
    public static final int HIT_TEST_RESULT_TYPE_EDIT_TEXT = 9;

    public static final int HIT_TEST_RESULT_TYPE_SRC_IMAGE_ANCHOR = 8;

    private SslState sslState_ = SslState.NORMAL;
    private ISslStateChangeListener sslStateChangeListener_ = null;
    /**
     * Static, so the one instance is shared by every engine and window.
     */
    private static AbstractBrowserWindow nullBrowserWindow_; //単一インスタンスのみ存在する

    /**
     * While null, forceDisableGeoLocation does nothing.
     */
    private IForceDisableGeoLocationCallback disableGeoLocationCallback_;

    private AbstractBrowserEngine browserEngine_;
    private View view_;
    /**
     * Both flags stay false until the first updateScale call.
     */
    private boolean isZoomInPossible_;
    private boolean isZoomOutPossible_;

    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    private IZoomPosibilityChangeListener listener_;
    private View embeddedTitleBar_;

    public AbstractBrowserWindow(AbstractBrowserEngine browserEngine, View view) {
        browserEngine_ = browserEngine;
        view_ = view;
    }

    public AbstractBrowserEngine getBrowserEngine() {
        return browserEngine_;
    }

    public IBrowserApp getBrowserApp() {
        return getBrowserEngine().getBrowserApp();
    }

    public final void postLoadUrlEvent(String url) {
        if (DebugChecker.getInstance().isDebug() || !url.regionMatches(true, 0, "file:", 0, 5)) { // デバッグ時以外はfileスキームを読み込まない
            postLoadUrlEventImplement(url);
        }
    }

    // プログラムとしてのURL指定の処理本体
    protected abstract void postLoadUrlEventImplement(String url);
    public abstract void postTouchEvent(MotionEvent event);
    public abstract void onPause();
    public abstract void onResume();
    public abstract void postNavigateHistoryEvent(int stepMove);
    // 再読み込みイベントを実行する
    public abstract void postReloadEvent(boolean isUserReload);
    public abstract void postKeyDownEvent(int keyCode, KeyEvent event);
    public abstract void postKeyUpEvent(int keyCode, KeyEvent event);
    public abstract void postCloseEvent();
    public abstract void postAbortEvent();
    public abstract void animatedScrollTo(int x, int y);
    public abstract void scrollTo(int x, int y);
    public abstract int getHorizontalScrollOffset();
    public abstract int getVerticalScrollOffset();
    public abstract void stopScroll();
    public abstract int getScrollX();
    public abstract int getHorizontalScrollExtent();
    public abstract int getHorizontalScrollRange();
    public abstract int getVerticalScrollExtent();
    public abstract int getVerticalScrollRange();
    public abstract float getScale();
    public abstract boolean isMinScale(float scale);
    public abstract boolean isMaxScale(float scale);
    public abstract void noAnimatedZoomEnd(float scale, float px, float py);
    public abstract void animatedZoomToCenter(float scale);
    public abstract void noAnimatedZoom(float scale, float px, float py);
    public abstract int getProgress();
    public abstract String getTitle();
    public abstract String getUrl();
    public abstract String getUserAgentString();
    // CheckMark関連
    public abstract void enterSelectMode();
    public abstract void exitSelectMode();
    public abstract void captureNewPicture();
    public abstract Picture capturePicture();
    // チェックマークモードの切り替え
    public abstract void setCheckMarkMode(boolean checkMarkMode);
    public abstract void setDiagonalMode(boolean diagonalMode);
    public abstract String getHitTestResultExtra();
    public abstract int getHitTestResultType();
    // onPause, onResumeの状態を反映させる
    public abstract void refreshPauseState();
    // CheckMarkで選択されているリンクURL要求
    public abstract void requestFocusNodeHref(Message hrefMsg);
    public abstract boolean canGoBack();
    public abstract boolean canGoForward();
    public abstract void setZoomAnimationLength(int longAnimationDuration);
    public abstract void setDoubleTapTimeout(int doubleTapTimeOut);

    public final View getView() {
        return view_;
    }

    // TitleBarを一体表示させたい場合に使う。
    public void setEmbeddedTitleBar(View embeddedTitleBar) {
        embeddedTitleBar_ = embeddedTitleBar;
    }

    public View getEmbeddedTitleBar() {
        return embeddedTitleBar_;
    }

    // 一体表示しているTitleBarの高さ（なければ0）
    public int getTitleBarHeight() {
        // View.getHeight is 0 before the bar is laid out, so this can also be 0 with a bar set.
        if (embeddedTitleBar_!=null) {
            return embeddedTitleBar_.getHeight();
        } else {
            return 0;
        }
    }

    // ページ読み込み完了時の処理（url は使用しない）
    public void pageFinished(String url) {
        // PageFinishedのタイミングでScaleの判定をする
        float scale = getScale();
        // The zoom flags are refreshed here because the page load can change the scale.
        updateScale(scale);
        // Honeycomb以降ではPageLoad後にPause状態を再設定する
        if (HoneycombUtil.IS_HONEYCOMB_OR_LATER) {
            refreshPauseState();
        }
    }

    public void updateScale(float scale) {
        // At the minimum scale zoom-out turns off, and at the maximum zoom-in turns off; between
        // the two, both stay on.
        final boolean isZoomOutPossibleNew = !isMinScale(scale);
        final boolean isZoomInPossibleNew = !isMaxScale(scale);
        // Both flags are compared before being overwritten, so the listener fires only when at
        // least one of them flips.
        boolean isChanged = ((isZoomInPossibleNew != isZoomInPossible_ || isZoomOutPossibleNew != isZoomOutPossible_));
        isZoomInPossible_ = isZoomInPossibleNew;
        isZoomOutPossible_ = isZoomOutPossibleNew;
        if (isChanged && listener_ != null) {
            listener_.onZoomPosibilityChanged();
        }
    }

    public boolean isZoomInPossible() {
        return isZoomInPossible_;
    }

    public boolean isZoomOutPossible() {
        return isZoomOutPossible_;
    }

    public void setListener(IZoomPosibilityChangeListener listener) {
        listener_ = listener;
    }

    public void forceDisableGeoLocation() {
        // The engine calls this on each window when geolocation is disabled in settings.
        if (disableGeoLocationCallback_!= null) {
            disableGeoLocationCallback_.forceDisableGeoLocation();
        }
    }

    public void setDisableGeoLocationCallback(IForceDisableGeoLocationCallback callback) {
        disableGeoLocationCallback_ = callback;
    }

    /**
     * 現在処理している SSL/TLS 証明書の状態を取得する
     * @return SSL/TLS 証明書の状態
     */
    public SslState getSslState() {
        return sslState_;
    }

    /**
     * SSL/TLS 証明書の状態を変更する
     * @param newSslState 新しい SSL/TLS 証明書の状態
     */
    public void setSslState(SslState newSslState) {
        // The listener is told only on a real change; setting the same state again is silent.
        boolean isChanged = sslState_ != newSslState;
        sslState_ = newSslState;

        if (sslStateChangeListener_ != null && isChanged) {
            sslStateChangeListener_.onSslStateChanged();
        }
    }

    /**
     * ブラウザの SSL/TLS 証明書の状態変化を通知する Listener の登録を解除する
     */
    public void removeSslStateChangeListener() {
        sslStateChangeListener_ = null;
    }

    /**
     * ブラウザの SSL/TLS 証明書の状態が変化した際の通知先 Listener を設定する
     * @param listener 変化を通知する Listener
     */
    public void setSslStateChangeListener(ISslStateChangeListener listener) {
        sslStateChangeListener_ = listener;
    }

    // 既定では何もしない
    public void hideZoomControl() {
    }

    public static AbstractBrowserWindow getNullBrowserWindow() {
        // Created on first call; later calls return the same object.
        if (nullBrowserWindow_ == null) {
            nullBrowserWindow_ = new NullBrowserWindow();
        }
        return nullBrowserWindow_;
    }

    public void destroy() {
        // These asserts run only when assertions are enabled; the engine's closeBrowserWindow and
        // destroy both remove the window from the list before calling this.
        assert(browserEngine_!= null);
        assert(!browserEngine_.getBrowserWindowList().contains(this));
        // After this, getBrowserApp throws NullPointerException because the engine is gone.
        browserEngine_ = null;
        view_ = null;
    }
}
