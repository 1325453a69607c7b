/*
 * Wraps one WebViewProxy, used as the platform WebView, as a browser window. The constructor wires
 * the chrome client, the page client and a download listener to it, then loads the user's settings
 * into its WebSettings, partly through ReflectWebSettings. Navigation, scrolling, zoom, key and
 * touch calls from the abstract window layer go straight to the WebView or the proxy. Close
 * requests instead travel as events through the engine and finish in a reply. Diagonal mode and
 * check-mark mode both end in updateZoomEnabled, which recomputes from both flags whether zooming
 * is allowed. After destroy the proxy field is null, so methods that reach the WebView must not be
 * called on a destroyed window.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Picture;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserEngine;
import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.browser.BrowserWindowCloseEvent;
import com.talbeza.android.nflifebrowser.browser.IBrowserSettings;
import com.talbeza.android.nflifebrowser.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * An implementation class of AbstractBrowserWindow for WebView.
 */
class BrowserWindow extends AbstractBrowserWindow implements WebView.PictureListener, DownloadListener {
	
	private static String LOGTAG = "nfb";

    /**
     * The WebView's scale range: its renderer's default page scale limits.
     */
    private static final float MIN_SCALE = 0.25f;
    /**
     * These are inclusive bounds: isMaxScale reports true from 5.0 upward and isMinScale from 0.25
     * downward.
     */
    private static final float MAX_SCALE = 5.0f;

    /**
     * The current WebViewProxy of this window.
     */
	private WebViewProxy webViewProxy_;
	/**
	 * The current CustomWebViewClient of this window.
	 */
    private final CustomWebViewClient webViewClient_;

    /**
     * See also {@link #setDiagonalMode(boolean)}.
     */
    private boolean diagonalMode_ = false;
    /**
     * See also {@link #setSslState(SslState)}.
     */
    private SslState prevSslState_ = SslState.NORMAL;
    /**
     * See also {@link #setCheckMarkMode(boolean)}.
     */
    private boolean autoFitCheckMarkMode_ = false;

    /**
     * Constructor.
     * @param browserEngine The browser engine which creates this.
     * @param webView WebView object wrapped by this class.
     */
    public BrowserWindow(final AbstractBrowserEngine browserEngine, final WebViewProxy webView) {
        super(browserEngine, webView);
        // The proxy must be stored before getWebView() is called below, because that getter only
        // returns this field; the proxy also gets a reference back to this window.
        webViewProxy_ = webView;
        webViewProxy_.setBrowserWindow(this);

        final WebView webView2 = getWebView();

        // The page client is kept in a final field, while the chrome client is created here and
        // held only by the WebView.
        webViewClient_ = new CustomWebViewClient(this);
        webView2.setWebViewClient(webViewClient_);
        webView2.setWebChromeClient(new CustomWebChromeClient(this));

        webView2.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Downloads that pages start arrive at onDownloadStart, which hands them to the app.
        webView2.setDownloadListener(this);

        // Set WebSettings parameters
        final WebSettings webSettings = webView2.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        // Specifies whether the webview is allowed to open new window from javascript.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);

        webSettings.setSupportZoom(true);
        ReflectWebSettings.setDatabaseEnabled(webSettings, true);
        ReflectWebSettings.setDomStorageEnabled(webSettings, true);

        final Context appContext = getBrowserApp().getContext();

        // Databases and geolocation data live in app-private directories that getDir creates on
        // demand (mode 0 is private).
        final String databasePath = appContext.getDir("databases", 0).getPath();
        ReflectWebSettings.setDatabasePath(webSettings, databasePath);

        final String databaseGeoPath = appContext.getDir("geolocationdatabase", 0).getPath();
        ReflectWebSettings.setGeolocationDatabasePath(webSettings, databaseGeoPath);

        // From here on, values come from the user's IBrowserSettings rather than fixed defaults.
        final IBrowserSettings params = getBrowserSettings();

        ReflectWebSettings.setDefaultZoom(webSettings, params.getDefaultZoom());

        // The user setting decides the final value, replacing the true set a few lines above.
        webSettings.setLoadsImagesAutomatically(params.getLoadsImagesAutomatically());
        ReflectWebSettings.setLoadWithOverviewMode(webSettings, 
                params.getLoadPageInOverviewMode());

        webSettings.setJavaScriptEnabled(params.getJavaScriptEnabled());

        ReflectWebSettings.setPluginsEnabled(webSettings, params.getPluginsEnabled());
        ReflectWebSettings.setGeolocationEnabled(webSettings, params.getGeoLocationEnabled());

        // Auto-fit couples narrow-column layout with the proxy's cached draw bitmap;
        // setDiagonalMode restores the same bitmap flag from this setting when diagonal mode ends.
        webSettings.setLayoutAlgorithm(params.getAutoFitPageEnabled() ? 
                WebSettings.LayoutAlgorithm.NARROW_COLUMNS : WebSettings.LayoutAlgorithm.NORMAL);
        getWebViewProxy().doSetIsCacheDrawBitmap(params.getAutoFitPageEnabled());

        webSettings.setSaveFormData(params.getSaveFormData());
        webSettings.setSavePassword(params.getRememberPasswords());

        // UserAgentにLifeBrowserのバージョンを含める
        webSettings.setUserAgentString(genUserAgentString(appContext));

        // Zoom controls start from the user setting alone, while updateZoomEnabled later also
        // requires that neither diagonal mode nor check-mark mode is on.
        ReflectWebSettings.setEnableZoomControl(webSettings, params.getEnableZoomControl());
        
        getWebViewProxy().doEnableSmartZoom();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public boolean canGoBack() {
        return getWebView().canGoBack();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public boolean canGoForward() {
        return getWebView().canGoForward();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public Picture capturePicture() {
        return getWebView().capturePicture();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public int getProgress() {
        return getWebView().getProgress();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public String getTitle() {
        return getWebView().getTitle();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public String getUrl() {
        return getWebView().getUrl();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public float getScale() {
        return getWebView().getScale();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public String getUserAgentString() {
        return getWebSettings().getUserAgentString();
    }


    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postCloseEvent() {
        // Closing is not immediate: the event goes through the engine, and reply() closes the
        // window only if the handler set proceed, otherwise the window stays open.
        getBrowserEngine().
        	postCallbackEvent(new BrowserWindowCloseEvent(this) {
            @Override
            public void reply() {
                if (getProceed()) {
                    getBrowserEngine().closeBrowserWindow(getBrowserWindow());
                }
            }
        });
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postKeyDownEvent(final int keyCode, final KeyEvent event) {
        getWebViewProxy().doKeyDown(keyCode, event);
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postKeyUpEvent(final int keyCode, final KeyEvent event) {
        getWebViewProxy().doKeyUp(keyCode, event);
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postTouchEvent(MotionEvent motionEvent) {
    	getWebViewProxy().doTouchEvent(motionEvent);
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postAbortEvent() {
        // Stops the load and rolls the SSL state back to the value saved by the latest
        // changeSslState. For example, NORMAL followed by changeSslState(X) and then an abort
        // restores NORMAL, and a second abort sets that same saved value again.
        getWebView().stopLoading();
        super.setSslState(prevSslState_);
    }

    /**
     * Changes the SSL state, remembering the previous one to restore on abort.
     */
    public void changeSslState(final SslState sslState) {
        // The current state is saved before it is overwritten so postAbortEvent can restore
        // exactly this value; only one level is kept.
        prevSslState_ = super.getSslState();
        super.setSslState(sslState);
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postReloadEvent(boolean force) {
        getWebView().reload();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void postNavigateHistoryEvent(final int steps) {
    	Log.i(LOGTAG, "enter postNavigate: " + steps);
        // Negative steps go back and positive steps go forward, as WebView.goBackOrForward
        // defines.
        getWebView().goBackOrForward(steps);
    	Log.i(LOGTAG, "leave postNavigate: " + steps);
    }

    
    @Override
    public void setZoomAnimationLength(int animationLengthMillis) {
    }

    
    @Override
    public void animatedZoomToCenter(final float scale) {
    	getWebViewProxy().animatedZoomToCenter(scale);
	}


    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void noAnimatedZoom(float scale, float x, float y) {
    	getWebViewProxy().noAnimatedZoom(scale, x, y);
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void noAnimatedZoomEnd(float scale, float x, float y) {
    	getWebViewProxy().noAnimatedZoomEnd(scale, x, y);
    }

    @Override
    public void setEmbeddedTitleBar(View view) {
        // The superclass records the view first; the WebView call below only adds to that.
        super.setEmbeddedTitleBar(view);
        if (getWebView() == null) {
            return;
        }
        try {
            // The method is looked up on WebView by reflection. Every failure is logged and
            // swallowed, so this method returns normally even when the platform lacks the method;
            // for InvocationTargetException the wrapped cause is what gets logged.
            WebView.class.getDeclaredMethod(
                "setEmbeddedTitleBar", new Class<?>[]{View.class}
            ).invoke(getWebView(), new Object[]{view});
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, e.toString());
        } catch (SecurityException e) {
            Log.e(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.e(LOGTAG, e.getCause().toString());
        } catch (NoSuchMethodException e) {
            Log.e(LOGTAG, e.toString());
        }
    }

    @Override
    public void animatedScrollTo(int destScrollX, int destScrollY) {
    	// Scrolls at once through scrollTo; no animation runs here.
    	doPinToScroll(destScrollX, destScrollY);
    }

    @Override
	public void stopScroll() {
		doAbortAnimation();
	}

    @Override
    public void captureNewPicture() {
        // Capture is one-shot: the listener is registered here and removed again in onNewPicture
        // after the first picture arrives.
        getWebView().setPictureListener(this);
    }
    
    /**
     * (Implements WebView.PictureListener)
     */
	@Override
	public void onNewPicture(WebView view, Picture picture) {
        getBrowserApp().onCaptureNewPicture(this, picture);
        // Unregistering keeps later redraws from reaching the app, so captureNewPicture must be
        // called again to get another picture.
        view.setPictureListener(null);
	}

	/**
	 * (Implements DownloadListener)
	 */
    @Override
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
        getBrowserApp().onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
    }

    @Override
    public final void destroy() {
    	// Superclass cleanup runs before the WebView is destroyed. Afterwards getWebView and
    	// getWebViewProxy return null, and only null-checking methods such as setEmbeddedTitleBar
    	// and enterSelectMode stay usable.
    	super.destroy();
        getWebView().destroy();
        
        webViewProxy_ = null;
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void onPause() {
    	getWebViewProxy().pause();
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void onResume() {
    	getWebViewProxy().resume();
    }
    
    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void refreshPauseState() {
    	getWebViewProxy().refreshPauseState();
    }


    public final void clearFormData() {
        getWebView().clearFormData();
    }

    /**
     * @return Returns the webview setting object.
     */
    public WebSettings getWebSettings() {
        final WebSettings webSettings = getWebView().getSettings();
        return webSettings;
    }

    @Override
    public void scrollTo(int x, int y) {
        getWebView().scrollTo(x, y);
    }

    @Override
    public int getScrollX() {
        return getWebView().getScrollX();
    }

    @Override
    public int getVerticalScrollExtent() {
        return getWebViewProxy().getVerticalScrollExtent();
    }

    @Override
    public int getVerticalScrollOffset() {
        return getWebViewProxy().getVerticalScrollOffset();
    }

    @Override
    public int getVerticalScrollRange() {
        return getWebViewProxy().getVerticalScrollRange();
    }

    @Override
    public int getHorizontalScrollExtent() {
        return getWebViewProxy().getHorizontalScrollExtent();
    }

    @Override
    public int getHorizontalScrollOffset() {
        return getWebViewProxy().getHorizontalScrollOffset();
    }

    @Override
    public int getHorizontalScrollRange() {
        return getWebViewProxy().getHorizontalScrollRange();
    }

    @Override
    public boolean isMaxScale(float scale) {
        // In check-mark mode both isMaxScale and isMinScale report true whatever the scale, so the
        // window appears pinned at both limits.
        if (autoFitCheckMarkMode_) {
            return true;
        }
        // For example, 5.0 and 6.0 return true, while 4.9 returns false.
        return scale >= MAX_SCALE;
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
	@Override
    public boolean isMinScale(float scale) {
        if (autoFitCheckMarkMode_) {
            return true;
        }
        // For example, 0.25 and 0.1 return true, while 1.0 returns false.
        return scale <= MIN_SCALE;
    }
	
	/**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void setDoubleTapTimeout(int msec) {
    	// nop
    }
    
	/**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public int getHitTestResultType() {
        final WebView.HitTestResult hitTestResult = getWebView().getHitTestResult();
        // The value stays 0 when there is no hit result or when its type is none of the cases
        // listed.
        int hitTestResultType = 0;
        if (null != hitTestResult) {
            // The returned type codes share the values of WebView.HitTestResult; unknown types give 0.
            switch (hitTestResult.getType()) {
            case WebView.HitTestResult.ANCHOR_TYPE:
            	hitTestResultType = 1;
            	break;
            case WebView.HitTestResult.PHONE_TYPE:
            	hitTestResultType = 2;
            	break;
            case WebView.HitTestResult.GEO_TYPE:
            	hitTestResultType = 3;
            	break;
            case WebView.HitTestResult.EMAIL_TYPE:
            	hitTestResultType = 4;
            	break;
            case WebView.HitTestResult.IMAGE_TYPE:
            	hitTestResultType = 5;
            	break;
            case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
            	hitTestResultType = 6;
            	break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            	hitTestResultType = 7;
            	break;
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
            	hitTestResultType = 8;
            	break;
            case WebView.HitTestResult.EDIT_TEXT_TYPE:
            	hitTestResultType = 9;
            	break;
            default:
            	break;
            }
        }
        
        return hitTestResultType;
    }
    
    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public String getHitTestResultExtra() {
        final WebView.HitTestResult hitTestResult = getWebView().getHitTestResult();
        // This is null when the WebView has no hit test result; otherwise it is the extra that the
        // result carries, such as the URL of an anchor.
        String hitTestResultExtra = null;
        if (null != hitTestResult) {
            hitTestResultExtra = hitTestResult.getExtra();
        }
        
        return hitTestResultExtra;
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void requestFocusNodeHref(final Message msg) {
        // The WebView fills msg with data about the focused link and sends it to msg's target.
        getWebView().requestFocusNodeHref(msg);
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void enterSelectMode() {

        if (getWebView() == null) {
            return;
        }
        try {
            // Makes a reflective no-argument call to WebView's emulateShiftHeld; failures are only
            // logged, as in setEmbeddedTitleBar.
            WebView.class.getDeclaredMethod(
                "emulateShiftHeld", new Class<?>[]{}
                ).invoke(getWebView(), new Object[]{});
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, e.toString());
        } catch (SecurityException e) {
            Log.e(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.e(LOGTAG, e.getCause().toString());
        } catch (NoSuchMethodException e) {
            Log.e(LOGTAG, e.toString());
        }
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void exitSelectMode() {
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void setDiagonalMode(boolean diagonalMode) {
        // The flag is stored first because updateZoomEnabled reads it.
        diagonalMode_ = diagonalMode;
        if (diagonalMode) {
            // Diagonal mode always turns the cached draw bitmap off; leaving it restores the
            // auto-fit setting, matching the constructor.
            getWebViewProxy().doSetIsCacheDrawBitmap(false);
        } else {
            final IBrowserSettings params = getBrowserSettings();
            getWebViewProxy().doSetIsCacheDrawBitmap(params.getAutoFitPageEnabled());
        }
        updateZoomEnabled();
    }
    
    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void setCheckMarkMode(boolean state) {
        // Check-mark mode only takes effect with auto-fit enabled: state true with auto-fit off
        // stores false, so the zoom limits behave normally.
        autoFitCheckMarkMode_ = state && getBrowserSettings().getAutoFitPageEnabled();
        updateZoomEnabled();
    }
    
    /**
     * (Overrides AbstractBrowserWindow)
     */
    @Override
    public void hideZoomControl() {
        // Acts only when the user enabled zoom controls.
        if (getBrowserSettings().getEnableZoomControl()) {
        	getWebViewProxy().hideZoomControl();
        }
    }

    /**
     * (Overrides AbstractBrowserWindow)
     */
	@Override
	protected void postLoadUrlEventImplement(String url) {
        getWebView().loadUrl(url);
    }
	
	/**
	 * @return A WebViewProxy object managed by this object.
	 */
    protected final WebViewProxy getWebViewProxy() {
        return webViewProxy_;
    }
    
    /**
     * @return A WebView object managed by this object.
     */
    private WebView getWebView() {
        // WebViewProxy is a WebView, so this returns the same object as getWebViewProxy, and null
        // after destroy.
        return webViewProxy_;
    }

    private void doPinToScroll(final int destScrollX, final int destScrollY) {
        getWebView().scrollTo(destScrollX, destScrollY);
    }

    private void doAbortAnimation() {
		getWebViewProxy().doAbortAnimation();
    }

    /**
     * Zooming is allowed only outside the diagonal and check mark modes.
     */
    private void updateZoomEnabled() {
        // Zooming is on only when both flags are false, and the zoom control also needs the user
        // setting. For example, neither mode with the setting on gives true, while check-mark mode
        // gives false either way.
        final boolean zoomSupport = !diagonalMode_ && !autoFitCheckMarkMode_;
        final WebSettings webSettings = getWebSettings();
        webSettings.setSupportZoom(zoomSupport);
        // The current scale is passed to updateScale right after zoom support changes.
        updateScale(getScale());
        
        final IBrowserSettings params = getBrowserSettings();
        ReflectWebSettings.setEnableZoomControl(webSettings, zoomSupport && 
                                                params.getEnableZoomControl());
    }

    private IBrowserSettings getBrowserSettings() {
        return getBrowserApp().getBrowserSettings();
    }
    
    /**
     * Builds the user agent string from the OS version, the locale, the device model
     * and the application version without its last component.
     */
    private static String genUserAgentString(final Context context) {
        // The fallbacks are "1.0" when the package lookup fails, and plain "Android" with an empty
        // build name for SDK levels not listed below.
        final String defaultVersion = "1.0";
        final String defaultName = "Android";
        
        String osVer = defaultName;
        String codeNameExtra = "";

        // Only these SDK levels get a numbered OS version and a build code name; for example,
        // FROYO yields "Android 2.2" and "Build/FROYO".
        switch (Build.VERSION.SDK_INT) {
        case Build.VERSION_CODES.DONUT:
            osVer = "Android 1.6";
            codeNameExtra = "DONUT";
            break;
        case Build.VERSION_CODES.ECLAIR:
            osVer = "Android 2.0";
            codeNameExtra = "ECLAIR";
            break;
        case Build.VERSION_CODES.ECLAIR_0_1:
            osVer = "Android 2.0.1";
            codeNameExtra = "ECLAIR";
            break;
        case Build.VERSION_CODES.ECLAIR_MR1:
            osVer = "Android 2.1";
            codeNameExtra = "ECLAIR";
            break;
        case Build.VERSION_CODES.FROYO:
            osVer = "Android 2.2";
            codeNameExtra = "FROYO";
            break;
        case Build.VERSION_CODES.GINGERBREAD:
            osVer = "Android 2.3";
            codeNameExtra = "GINGERBREAD";
            break;
        case Build.VERSION_CODES.GINGERBREAD_MR1:
            osVer = "Android 2.3.3";
            codeNameExtra = "GINGERBREAD";
            break;
        case Build.VERSION_CODES.HONEYCOMB:
            osVer = "Android 3.0";
            codeNameExtra = "HONEYCOMB";
            break;
        default:
            break;
        }
        
    	String installedPackageVer = defaultVersion;
        try {
            final String appVersionName =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Drops the last dot-separated component, so versionName "2.1.5" gives "2.1".
            installedPackageVer = appVersionName.substring(0, appVersionName.lastIndexOf('.'));
        }
        catch (final PackageManager.NameNotFoundException e) {
        	Log.w(LOGTAG, e.toString());
        }
        
        // The locale is lower-cased with Locale.US rules so the default locale's case mapping
        // can't change it; for example, en_US becomes en_us.
        final StringBuilder sb = new StringBuilder().
            append("Mozilla/5.0 (Linux; U; ").
            append(osVer).
            append("; ").
            append(Locale.getDefault().toString().toLowerCase(Locale.US)).
            append("; ").
            append(android.os.Build.MODEL).
            append(" Build/").
            append(codeNameExtra).
            append(") AppleWebKit/530.17 (KHTML, like Gecko)").
            append(" Version/4.0").
            append(" NetFrontLifeBrowser/").
            append(installedPackageVer).
            append(" Mobile (Dragonfruit)");
        return sb.toString();
    }
}
