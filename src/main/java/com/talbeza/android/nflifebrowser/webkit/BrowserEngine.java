/*
 * Connects the abstract browser engine to Android's WebView stack. The constructor opens the
 * shared icon database in a private app directory, applies the stored cookie and diagonal-display
 * settings, and creates a WebView that never loads a page and is used only to pause and resume
 * timers. Most settings-change callbacks read one value from the new settings and push it into the
 * WebSettings of every open window, or into a process-wide object such as CookieManager. Clear
 * callbacks act on the icon database, WebViewDatabase, CookieManager or a WebView's cache.
 * createBrowserWindow wraps only WebViewProxy views, and destroy releases the timer view after the
 * base class has run.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserEngine;
import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.browser.IBrowserApp;
import com.talbeza.android.nflifebrowser.browser.IBrowserSettings;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

public final class BrowserEngine extends AbstractBrowserEngine {
    private static final String LOGTAG = "nfb";

    // タイマーの一時停止・再開に使うダミーWebView
    private WebView fakeView_;

    /**
     * The super call must come first, because every later step reaches the app through
     * getBrowserApp().
     */
    public BrowserEngine(IBrowserApp browserApp) {
        super(browserApp);

        Context context = getBrowserApp().getContext();

        // アイコンデータベースをオープン
        try {
            WebIconDatabase webIconDatabase = getWebIconDatabase();
            // getDir creates the private directory if it does not exist yet, so open always
            // receives an existing path.
            String dbPath = context.getDir(context.getString(R.string.test_dir_name_icon), Context.MODE_PRIVATE).getPath();
            webIconDatabase.open(dbPath);
        } catch (Exception e) {
            // Any failure is only logged at info level and then swallowed, so the cookie setup and
            // timer view creation below still run even when icons are unavailable.
            Log.i(LOGTAG, e.toString()); // Could be a RuntimeException
        }

        // Cookie有効無効の初期設定
        CookieSyncManager.createInstance(context);
        // Cookie acceptance is set on the process-wide CookieManager rather than per window, so it
        // covers windows that are created later too.
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(getBrowserApp().getBrowserSettings().getAcceptCookies());

        // DiagonalDisplayフラグ設定の初期化
        getBrowserApp().setDiagonalDisplay(getBrowserApp().getBrowserSettings().getDiagonalDisplay());

        // Any WebView instance can drive pauseTimers and resumeTimers, because those calls act on
        // every WebView in the process; this one is never shown or loaded.
        fakeView_ = new WebView(context); // URLを一度も読み込まないWebView
    }

    /**
     * Closes the icon database that the constructor opened, before the base class finishes its own
     * close handling.
     */
    @Override
    public void postCloseEvent() {
        // アイコンデータベースをクローズ する 
        getWebIconDatabase().close();
        super.postCloseEvent();
    }

    @Override
    public void pauseEngine() {
        // pauseTimers halts layout, parsing and JavaScript timers for all WebViews in the process,
        // not only for this hidden one.
        fakeView_.pauseTimers();
    }

    @Override
    public void resumeEngine() {
        fakeView_.resumeTimers();
    }

    @Override
    public void onConnectionChanged(boolean isBackgroundNetworkForbidden) {
        // If background network is forbidden (true), LOAD_CACHE_ELSE_NETWORK serves cached content
        // even when it is stale and goes to the network only on a cache miss; false restores
        // LOAD_DEFAULT.
        int cacheMode = (isBackgroundNetworkForbidden) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT;
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            // The cast relies on the window list holding BrowserWindow instances, which is the
            // only non-null type createBrowserWindow returns.
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            settings.setCacheMode(cacheMode);
        }
    }

    @Override
    public void destroy() {
        // Base cleanup runs first, and only then is the timer view destroyed; after this,
        // pauseEngine and resumeEngine have no view to call.
        super.destroy();
        fakeView_.destroy();
        fakeView_ = null;
    }

    @Override
    public void onChangeDefaultZoom(IBrowserSettings newBrowserSettings) {
        // スケールが更新されたらチェックマークをリセットする
        getBrowserApp().resetCheckMark();
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            // The zoom value goes through ReflectWebSettings instead of a direct WebSettings call.
            ReflectWebSettings.setDefaultZoom(settings, newBrowserSettings.getDefaultZoom());
        }
    }

    @Override
    public void onChangeEnableZoomControl(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            ReflectWebSettings.setEnableZoomControl(settings, newBrowserSettings.getEnableZoomControl());
        }
    }

    @Override
    public void onChangeLoadsImageAutomatically(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList() ) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            settings.setLoadsImagesAutomatically(newBrowserSettings.getLoadsImagesAutomatically());
        }
    }

    @Override
    public void onChangeLoadPageInOverviewMode(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            ReflectWebSettings.setLoadWithOverviewMode(settings, newBrowserSettings.getLoadPageInOverviewMode());
        }
    }

    @Override
    public void onChangeBlockPopupWindows(IBrowserSettings newBrowserSettings){
    }

    @Override
    public void onChangeJavaScriptEnabled(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            settings.setJavaScriptEnabled(newBrowserSettings.getJavaScriptEnabled());
        }
    }

    @Override
    public void onChangePluginsEnabled(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            ReflectWebSettings.setPluginsEnabled(settings, newBrowserSettings.getPluginsEnabled());
        }
    }

    @Override
    public void onChangeGeoLocationEnabled(IBrowserSettings newBrowserSettings) {
        // The base class handles the change first, and then each window's WebSettings receives the
        // same flag.
        super.onChangeGeoLocationEnabled(newBrowserSettings);
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            ReflectWebSettings.setGeolocationEnabled(settings, newBrowserSettings.getGeoLocationEnabled());
        }
    }

    @Override
    public void onChangeAutoFitPageEnabled(IBrowserSettings newBrowserSettings) {
        getBrowserApp().resetCheckMark();
        // Example: if auto-fit is true, the layout is NARROW_COLUMNS; if false, it is NORMAL. The
        // same layout applies to every window.
        WebSettings.LayoutAlgorithm layoutAlgorithm = newBrowserSettings.getAutoFitPageEnabled() ? WebSettings.LayoutAlgorithm.NARROW_COLUMNS : WebSettings.LayoutAlgorithm.NORMAL;
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow browserWindow = (BrowserWindow)window;
            WebSettings settings = browserWindow.getWebSettings();
            settings.setLayoutAlgorithm(layoutAlgorithm);
            // キャッシュ描画ビットマップの使用をWebviewに通知する
            View view = browserWindow.getView();
            // Only WebViewProxy views get the cached-draw-bitmap flag; other views just receive
            // the layout change.
            if ((view != null) && (view instanceof WebViewProxy)) {
                    WebViewProxy v = ((WebViewProxy)view);
                    v.doSetIsCacheDrawBitmap(newBrowserSettings.getAutoFitPageEnabled());
            }
        }
    }

    @Override
    public void onChangeDiagonalDisplay(IBrowserSettings newBrowserSettings) {
        // Diagonal display is stored on the app as a whole, not in per-window WebSettings.
        getBrowserApp().setDiagonalDisplay(newBrowserSettings.getDiagonalDisplay());
    }

    @Override
    public void onChangeAcceptCookies(IBrowserSettings newBrowserSettings) {
        CookieManager manager = CookieManager.getInstance();
        // As in the constructor, this changes the single process-wide cookie setting.
        manager.setAcceptCookie(newBrowserSettings.getAcceptCookies());
    }

    @Override
    public void onChangeSaveFormData(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            settings.setSaveFormData(newBrowserSettings.getSaveFormData());
        }
    }

    @Override
    public void onChangeCrossBookmark(IBrowserSettings newBrowserSettings) {
        // Nothing is applied here; the change is only logged.
        Log.i(LOGTAG, "BrowserEngine.onChangeCrossBookmark");
    }

    @Override
    public void onChangeRememberPasswords(IBrowserSettings newBrowserSettings) {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            BrowserWindow bw = (BrowserWindow)window;
            WebSettings settings = bw.getWebSettings();
            settings.setSavePassword(newBrowserSettings.getRememberPasswords());
        }
    }

    @Override
    public void onChangeShowSecurityWarnings(IBrowserSettings newBrowserSettings) {
        // This method is a stub.
    }

    /**
     * Removes all icons first, then clears the WebView cache through the first window that has a
     * WebView; if no window has one, only the icons are removed.
     */
    @Override
    public void onClearCache(IBrowserSettings newBrowserSettings) {
        // アイコンデータベースの全てのアイコンを削除する
        getWebIconDatabase().removeAllIcons();

        // WebViewのキャッシュ(例えば画像キャッシュなど)を消去
        for (AbstractBrowserWindow bWindow : getBrowserWindowList()) {
            View view = bWindow.getView();
            if (view == null) { continue; }
            if (view instanceof WebView) {
                ((WebView)view).clearCache(true);
                // Stopping after the first WebView avoids clearing the same shared cache again.
                break;
            }
        }
    }

    @Override
    public void onClearAllCookieData(IBrowserSettings newBrowserSettings) {
        // CookieManagerの保持しているクッキーを全て削除する
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * The stored form data in the shared database is cleared first, and then each window drops the
     * form history it holds itself.
     */
    @Override
    public void onClearFormData(IBrowserSettings newBrowserSettings) {
        // WebView内のフォームデータを削除する
        getWebViewDatabase().clearFormData();

        // After the deletion of Form data, delete the History of Form data.
        for (AbstractBrowserWindow bWindow : getBrowserWindowList()) {
            ((BrowserWindow)bWindow).clearFormData();
        }
    }

    @Override
    public void onClearPasswords(IBrowserSettings newBrowserSettings) {
        // WebViewデータベース内の記録してあるフォームユーザネーム、パスワードを削除する
        final WebViewDatabase wvDb = getWebViewDatabase();
        // Form-field credentials and HTTP authentication credentials are kept separately, so both
        // clears are needed.
        wvDb.clearUsernamePassword();

        // WebViewデータベース内の記録してあるHTTPユーザネーム、パスワードを削除する
        wvDb.clearHttpAuthUsernamePassword();
    }

    @Override
    protected AbstractBrowserWindow createBrowserWindow(View view) {
        // Any view that is not a WebViewProxy yields null, so the caller must handle the case
        // where no window is created.
        if (view instanceof WebViewProxy) {
            return new BrowserWindow(this, (WebViewProxy) view);
        } else {
            return null;
        }
    }

    private final WebViewDatabase getWebViewDatabase() {
        // Uses the app's context to obtain the shared WebViewDatabase instance.
        final WebViewDatabase wvDb = WebViewDatabase.getInstance(getBrowserApp().getContext());
        return wvDb;
    }

    private final WebIconDatabase getWebIconDatabase() {
        final WebIconDatabase wd = WebIconDatabase.getInstance();
        return wd;
    }
}
