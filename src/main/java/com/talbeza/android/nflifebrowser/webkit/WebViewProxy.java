/*
 * Extends WebView in several ways. It exposes the protected scroll metrics and the super key and
 * touch handling to other classes, zooms without animation around a chosen point, and reaches
 * non-public WebView and WebViewCore members through reflection for pausing, resuming, redrawing,
 * zoom controls and animation. pause() and resume() read the paused flag before changing it;
 * depending on the platform level and that flag, they also pause or resume the core's picture
 * updates. The window set through setBrowserWindow is used only when a password save needs the
 * user's answer. Every reflective helper catches all exceptions, so a missing member turns its
 * call into a no-op with at most a log line.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.talbeza.android.nflifebrowser.browser.FormPasswordSaveEvent;
import com.talbeza.android.nflifebrowser.util.HoneycombUtil;
import com.talbeza.android.nflifebrowser.util.Log;

import java.lang.reflect.Method;

public class WebViewProxy extends WebView {
    /**
     * Must be set before onSavePassword gets a non-null resumeMsg, because it is dereferenced
     * there without a check.
     */
    private BrowserWindow browserWindow_;

    // アニメーションなしの拡大縮小
    // The WebView's public zoom call scales by a factor about the view's centre; the renderer
    // keeps the scale in its range and reports the new one to onScaleChanged. The scroll then
    // moves the pivot (px, py) back to where it was, so the zoom is about the pivot.
    public void noAnimatedZoom(float sx, float px, float py) {
        // Example: at scale 1.0 with sx 2.0, factor is 2.0. On a 480x800 view with pivot (100,
        // 200), the scroll is round((100-240)*1) = -140 by round((200-400)*1) = -200.
        float factor = sx / getScale();
        zoomBy(factor);
        scrollBy(Math.round((px - getWidth() / 2.0f) * (factor - 1)), Math.round((py - getHeight() / 2.0f) * (factor - 1)));
    }
    // アニメーションなしの拡大縮小終了時
    public void noAnimatedZoomEnd(float sx, float px, float py) {
        // The end of a gesture applies the same zoom once more with the final values; no state is
        // kept between the two calls.
        noAnimatedZoom(sx, px, py);
    }

    public void animatedZoomToCenter(float sx) {
        // Scales about the view centre with no compensating scroll, so unlike noAnimatedZoom the
        // content under a given point can move.
        zoomBy(sx / getScale());
    }

    public final void doKeyDown(int keyCode, KeyEvent event) {
        // Goes straight to WebView's handling, skipping any onKeyDown override in subclasses, and
        // drops its boolean result; doKeyUp and doTouchEvent do the same.
        super.onKeyDown(keyCode, event);
    }

    public final void doKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
    }

    public final void doTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
    }

    public int getVerticalScrollExtent() {
        // These public wrappers return the protected compute* scroll values unchanged, so code
        // outside the View can read the extent, offset and range.
        return super.computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    // ■■■■■ Public ■■■■■

    public int getHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public WebViewProxy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebViewProxy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewProxy(Context context) {
        super(context);
    }

    public void setBrowserWindow(BrowserWindow browserWindow) {
        browserWindow_ = browserWindow;
    }

    /**
     * With no resume message, the credentials are saved at once and false tells the caller nothing
     * is pending. With a message, the choice is posted as a FormPasswordSaveEvent, and the WebView
     * waits until reply() sends the message.
     */
    boolean onSavePassword(final String schemePlusHost, final String username, final String password, final Message resumeMsg) {
        boolean handled;
        if (resumeMsg == null) {
            savePassword(schemePlusHost, username, password);
            handled = false;
        } else {
            browserWindow_.getBrowserEngine().postCallbackEvent(new FormPasswordSaveEvent(browserWindow_) {
                @Override
                protected void reply() {
                    // REMEMBER_PASSWORD stores the pair, and NEVER_REMEMBER_PASSWORD stores a null
                    // user and password for the site. Any other result saves nothing, and
                    // resumeMsg is sent in every branch.
                    switch (getResult()) {
                        case REMEMBER_PASSWORD: // 保存する
                            WebViewProxy.this.savePassword(schemePlusHost, username, password);
                            break;
                        case NEVER_REMEMBER_PASSWORD: // 保存しない
                            WebViewProxy.this.savePassword(schemePlusHost, null, null);
                            break;
                    }
                    resumeMsg.sendToTarget();
                }
            });
            handled = true;    // The resumeMsg will be handled later
        }
        return handled;
    }

    void pause() {
        // The flag is read before onPause changes it. Below Honeycomb, the core's picture updates
        // are always paused; on Honeycomb or later, only when the view was not already paused, so
        // a second pause leaves the core alone.
        boolean paused = reflectWebViewIsPaused();
        reflectWebViewOnPause();
        if (!HoneycombUtil.IS_HONEYCOMB_OR_LATER || !paused) {
            reflectWebViewCorePauseUpdatePicture();
        }
    }

    void resume() {
        // Mirrors pause(). If isPaused cannot be reached, the flag reads false; on Honeycomb or
        // later, pause() then still pauses the core, but resume() skips the core resume and the
        // redraw.
        boolean paused = reflectWebViewIsPaused();
        reflectWebViewOnResume();
        if (!HoneycombUtil.IS_HONEYCOMB_OR_LATER || paused) {
            reflectWebViewCoreResumeUpdatePicture();
            reflectWebViewCoreContentDraw();
        }
    }

    void refreshPauseState() {
        // WebViewのpause/resume状態を同期させる
        boolean paused = reflectWebViewIsPaused();
        // An already paused view is resumed and paused again, so WebView's own pause handling runs
        // once more; an active view is left alone, and the core's picture updates are not touched.
        if(paused) {
            reflectWebViewOnResume();
            reflectWebViewOnPause();
        }
    }

    void hideZoomControl() {
        ZoomButtonsController controller =  reflectGetZoomButtonsController();
        // The controller is null when the reflective getter is missing or fails, and then nothing
        // is hidden.
        if (controller != null) {
            controller.setVisible(false);
        }
    }

    void doAbortAnimation() {
        reflectAbortAnimation();
    }

    void doSetIsCacheDrawBitmap(boolean b) {
        reflectSetIsCacheDrawBitmap(b);
    }

    void doEnableSmartZoom() {
        reflectEnableSmartZoom();
    }

    // ■■■■■ reflection ■■■■■

    private boolean reflectWebViewIsPaused() {
        boolean result = false;
        try {
            final Class<?>[] parameterTypes = new Class[]{};
            final Object[] params = new Object[]{};
            final Method method = WebView.class.getDeclaredMethod("isPaused", parameterTypes);
            // A missing method or any failure yields false, so callers treat the view as not
            // paused.
            result = (Boolean)(method.invoke(this, params));
        } catch (Exception e) {
            Log.w("WebViewProxy", e.toString());
        }
        return result;
    }
    private void reflectWebViewOnPause() {
        try {
            final Class<?>[] parameterTypes = new Class[]{};
            final Object[] params = new Object[]{};
            final Method method = WebView.class.getDeclaredMethod("onPause", parameterTypes);
            method.invoke(this, params);
        } catch (Exception e) {
            Log.w("WebViewProxy", e.toString());
        }
    }
    private void reflectWebViewCorePauseUpdatePicture() {
        try {
            final Class<?> clazz = Class.forName("android.webkit.WebViewCore");
            final Object webviewcore = reflectWebViewGetWebViewCore();
            // pauseUpdatePicture is looked up as a static method that takes a WebViewCore, hence
            // the null receiver and the core as argument. Any exception from this block falls
            // through to the pauseUpdate attempt, which has the same signature.
            final Method method2 = clazz.getDeclaredMethod("pauseUpdatePicture", new Class[] {clazz});
            method2.setAccessible(true);
            method2.invoke(null, new Object[]{webviewcore});
        } catch (Exception e) {
            // pauseUpdatePictureが無い場合はpauseUpdateを試す
            try {
                // Only a failure of this second attempt is logged; the first attempt's exception
                // is discarded.
                final Class<?> clazz = Class.forName("android.webkit.WebViewCore");
                final Object webviewcore = reflectWebViewGetWebViewCore();
                final Method method3 = clazz.getDeclaredMethod("pauseUpdate", new Class[] {clazz});
                method3.setAccessible(true);
                method3.invoke(null, new Object[]{webviewcore});
            } catch (Exception f) {
                Log.w("WebViewProxy", f.toString());
            }
        }
    }
    private void reflectWebViewCoreResumeUpdatePicture() {
        try {
            final Class<?> clazz = Class.forName("android.webkit.WebViewCore");
            final Object webviewcore = reflectWebViewGetWebViewCore();
            // Same static-method pattern as the pause helper, with resumeUpdate as the second name
            // to try.
            final Method method2 = clazz.getDeclaredMethod("resumeUpdatePicture", new Class[] {clazz});
            method2.setAccessible(true);
            method2.invoke(null, new Object[]{webviewcore});
        } catch (Exception e) {
            // resumeUpdatePictureが無い場合はresumeUpdateを試す
            try {
                final Class<?> clazz = Class.forName("android.webkit.WebViewCore");
                final Object webviewcore = reflectWebViewGetWebViewCore();
                final Method method3 = clazz.getDeclaredMethod("resumeUpdate", new Class[] {clazz});
                method3.setAccessible(true);
                method3.invoke(null, new Object[]{webviewcore});
            } catch (Exception f) {
                Log.w("WebViewProxy", f.toString());
            }
        }
    }
    private void reflectWebViewOnResume() {
        try {
            final Class<?>[] parameterTypes = new Class[]{};
            final Object[] params = new Object[]{};
            final Method method = WebView.class.getDeclaredMethod("onResume", parameterTypes);
            method.invoke(this, params);
        } catch (Exception e) {
            Log.w("WebViewProxy", e.toString());
        }
    }
    private void reflectWebViewCoreContentDraw() {
        try {
            final Class<?> clazz = Class.forName("android.webkit.WebViewCore");
            // contentDraw is an instance method invoked on the core. A null core from the getter
            // makes invoke throw NullPointerException, which is caught and logged.
            final Method method = clazz.getDeclaredMethod("contentDraw", (Class[])null);
            method.setAccessible(true);
            method.invoke(reflectWebViewGetWebViewCore(), (Object[])null);
        } catch (Exception e) {
            Log.w("WebViewProxy", e.toString());
        }
    }
    private Object reflectWebViewGetWebViewCore() {
        Object webviewcore = null;
        try {
            final Class<?>[] parameterTypes = new Class[]{};
            final Object[] params = new Object[]{};
            // Returns null when the getter is missing or fails, and the core helpers pass that
            // null on.
            final Method method = WebView.class.getDeclaredMethod("getWebViewCore", parameterTypes);
            method.setAccessible(true);
            webviewcore = method.invoke(this, params);
        } catch (Exception e) {
            Log.w("WebViewProxy", e.toString());
        }
        return webviewcore;
    }
    private ZoomButtonsController reflectGetZoomButtonsController() {
        ZoomButtonsController result = null;
        try {
            // A result of any other type throws ClassCastException, which the catch turns into
            // null.
            final Method method = WebView.class.getDeclaredMethod("getZoomButtonsController", (Class[])null);
            method.setAccessible(true);
            result = (ZoomButtonsController)method.invoke(this, (Object[])null);
        } catch (Exception e) {
            Log.i("WebViewProxy", e.toString());
        }
        return result;
    }
    private void reflectAbortAnimation() {
        try {
            final Method method = WebView.class.getDeclaredMethod("abortAnimation", (Class[])null);
            method.setAccessible(true);
            method.invoke(this, (Object[])null);
        } catch (Exception e) {
            Log.w("WebViewProxy", e.toString());
        }
    }
    private void reflectSetIsCacheDrawBitmap(boolean b) {
        try {
            Class<?>[] cs = new Class[]{boolean.class};
            Object[] os = new Object[]{b};
            // No log on failure: without this method, the request simply has no effect.
            Method m = WebView.class.getDeclaredMethod("setIsCacheDrawBitmap", cs);
            m.invoke(this, os);
        } catch (Exception e) {
        }
    }
    private void reflectEnableSmartZoom() {
        try {
            Class<?>[] cs = new Class[]{};
            Object[] os = new Object[]{};
            // As with setIsCacheDrawBitmap, failures are ignored without a log.
            Method m = WebView.class.getDeclaredMethod("enableSmartZoom", cs);
            m.invoke(this, os);
        } catch (Exception e) {
        }
    }
}
