/*
 * A WebView proxy that sits between user input and its attached browser window, forwarding most
 * touch and key events through the window's post methods while keeping a check-mark mode and a
 * geolocation prompt for itself. In check-mark mode, short presses become marks in document
 * coordinates, and fast vertical flicks jump to the next or previous mark, which
 * onCheckMarkSelected then scrolls into view. A touch that moves past the system touch slop starts
 * a repeating handler task that re-shows the parent's zoom buttons until scrolling settles. The
 * geolocation panel is inflated in the constructor, filled by startGeoLocation, answered by its
 * share or decline button, and hidden or re-shown as the view goes to background or foreground;
 * the pending callback field decides whether it reappears. The window reference starts as the
 * getNullBrowserWindow placeholder and goes back to it on destroy.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.browser.CheckMark;
import com.talbeza.android.nflifebrowser.browser.CheckMarkMode;
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissionsCallback;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.webkit.WebViewProxy;

public class BrowserView extends WebViewProxy implements CheckMarkMode.ICheckMarkAdded, CheckMarkMode.ICheckMarkSelected, AbstractBrowserWindow.IForceDisableGeoLocationCallback {
    private static String LOGTAG = "nfb";

    // チェックマークモードでのドラッグ動作に要求されるフリック速度(pixel/ms 単位)
    private static final double FLICK_VELOCITY = 1.550;

    // スクロール監視の間隔(ms).
    private static final long TOUCH_SCROLL_TIMEOUT_ = 250;


    /**
     * Replaced by attachedToBrowserWindow and restored to the placeholder by destroy, so calls on
     * it are not made on null before attachment or after destruction.
     */
    private AbstractBrowserWindow browserWindow_ = AbstractBrowserWindow.getNullBrowserWindow();
    /**
     * This view registers itself as the added and selected listener only in setCheckMarkMode, not
     * for this default instance.
     */
    private CheckMarkMode checkMarkMode_  = new CheckMarkMode();
    private SearchState searchState_;
    /**
     * Set on each check-mark-mode ACTION_DOWN from deleteAllClearButton; while it is true,
     * onShortPressed adds no mark, so a tap that clears buttons does not also place a mark.
     */
    private boolean isDeleted_ = false;
    private float touchDownX_;
    private float touchDownY_;
    /**
     * Kept squared so the slop test in onTouchEvent compares dx*dx + dy*dy without a square root.
     */
    private int touchSlopSquare_;
    /**
     * This field and the three below capture the state at a check-mark-mode ACTION_DOWN, which
     * isFlick and the next/previous search read at ACTION_UP.
     */
    private float savedY_;
    private long savedEventTime_;
    private float savedScrollX_;
    private float savedScrollY_;

    private View geolocationGroup_;
    /**
     * Non-null only while a permission request is unanswered; showGeoLocation and onPageFinished
     * decide what to do from it.
     */
    private IGeolocationPermissionsCallback geoLocationCallback_ = null;
    private String geoLocationOrigin_ = "";

    /**
     * True from the moment the slop is exceeded until ACTION_UP or ACTION_CANCEL; while it is
     * true, touchScroll_ keeps polling.
     */
    private boolean confirmTouchMove_ = false;
    private Handler handler_ = new Handler();
    /**
     * Last scroll position seen by touchScroll_; a change between ticks means scrolling (for
     * example a fling) is still going on.
     */
    private int prevScrollX_;
    private int prevScrollY_;

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public BrowserView(Context context) {
        super(context);
        this.init();
    }

    /**
     * 関連付いているBrowserWindowを変更設定するためのメソッド．<br>
     *     BrowserWindow(WebView)からの呼び出し以外の目的で，別途呼び出すべきではない．
     * @param browserWindow
     */
    public void attachedToBrowserWindow(AbstractBrowserWindow browserWindow) {
        this.browserWindow_ = browserWindow;
    }

    public void setCheckMarkMode(CheckMarkMode checkMarkMode) {
        this.checkMarkMode_ = checkMarkMode;
        // Registering here means new marks get an overlay view and selected marks are scrolled to.
        this.checkMarkMode_.setCheckMarkAddedListener(this);
        this.checkMarkMode_.setCheckMarkSelectedListener(this);
    }

    public CheckMarkMode getCheckMarkMode() {
        return this.checkMarkMode_;
    }

    public SearchState getSearchState() {
        return this.searchState_;
    }

    public void setSearchState(SearchState searchState) {
        this.searchState_ = searchState;
    }

    @Override
    public void onCheckMarkSelected(CheckMark checkMark, boolean isNext) {
        // Halts any scroll already in progress before the animated scroll to the mark starts.
        browserWindow_.stopScroll();

        int docX = checkMark.getX();
        int docY = checkMark.getY();
        float scale = browserWindow_.getScale();
        int curScrollY = this.getScrollY();
        int visibleWidth = getWidth();

        // チェックマークが横方向の中央に来るようにスクロールする
        int newScrollX = (int)Math.ceil(docX * scale - (visibleWidth / 2 )) ;
        // Vertically the mark is placed at the top edge of the view, not centred.
        int newScrollY = (int)Math.ceil(docY * scale);
        if(curScrollY == newScrollY){
            //現在のscrollyおなじだと、アニメーションがおこらない。
            newScrollY = isNext ?  (newScrollY +1) : (newScrollY -1);
        }

        browserWindow_.animatedScrollTo(newScrollX, newScrollY);
    }

    @Override
    public void onCheckMarkAdded(CheckMark checkMark) {
        final CheckMarkMode checkMarkMode = this.checkMarkMode_;
        // Each mark gets its own overlay view, added as a child of this view.
        final CheckMarkView checkMarkView = new CheckMarkView(this.getContext(), this, checkMarkMode);
        checkMark.setCheckMarkView(checkMarkView);
        addView(checkMarkView);
        // アドレスバーをCheckMarkViewの上に表示
        bringChildToFront(browserWindow_.getEmbeddedTitleBar());
        checkMarkView.onBrowserScaleChanged(checkMark);

        //バーのクリックイベントの登録
        checkMarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckMarkView cmview = (CheckMarkView)v;
                if(!cmview.isIgnore()){   // 無視フラグが立っている場合は消さない
                    checkMarkMode.removeCheckMark((CheckMarkView) v);
                }
            }
        });
        //長押しでCLEARボタンを表示させる
        checkMarkView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                CheckMarkView cmview = (CheckMarkView)v;
                // Setting the ignore flag on long press keeps the click that can follow it from
                // removing the mark, because onClick checks isIgnore.
                checkMarkMode.setHaveClear(cmview, true);
                ((CheckMarkView) v).setIgnore(true);
            }

        });
    }

    @Override
    public void destroy() {
        // The placeholder is swapped in before super.destroy, so later calls made through this
        // view reach it instead of the old window.
        this.browserWindow_ = AbstractBrowserWindow.getNullBrowserWindow();
        super.destroy();
    }

    public final AbstractBrowserWindow getBrowserWindow() {
        return this.browserWindow_;
    }

    public View getGeolocationGroup() {
        return geolocationGroup_;
    }

    public void goToBackground() {
        checkMarkMode_.goToBackground();
        // Only the panel is hidden; the pending callback is kept, so goToForeground can show it
        // again.
        hideGeoLocation();
        browserWindow_.onPause();
    }

    public void goToForeground() {
        checkMarkMode_.goToForeground();
        // The panel reappears only if a request is still unanswered.
        showGeoLocation();
        browserWindow_.onResume();
    }

    public void endGeoLocation() {
        // Both panel buttons call this before invoking the callback, so a later
        // forceDisableGeoLocation does not answer the same request again.
        geoLocationCallback_ = null;
    }

    @Override
    public void forceDisableGeoLocation() {
        // A pending request is answered as denied without remembering it, and then dropped.
        if (geoLocationCallback_ != null) {
            geoLocationCallback_.invoke(geoLocationOrigin_, false, false);
            geoLocationCallback_ = null;
        }
        hideGeoLocation();
    }
    /**
     * Fills the panel and rebinds both buttons to this origin and callback, but does not make the
     * panel visible; showGeoLocation does that.
     */
    public void startGeoLocation(final String origin, final IGeolocationPermissionsCallback callback) {
        geoLocationCallback_ = callback;
        geoLocationOrigin_ = origin;
        TextView msg = (TextView) geolocationGroup_.findViewById(R.id.geo_domain);
        msg.setText(origin + " " + getContext().getString(R.string.geolocation_dialog_message));
        final BrowserView view = this;
        final CheckBox chk = (CheckBox) geolocationGroup_.findViewById(R.id.geo_remember);
        // The remember box starts unchecked for every request.
        chk.setChecked(false);
        Button share = (Button) geolocationGroup_.findViewById(R.id.geo_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.endGeoLocation();
                // The third argument passes whether the user asked to remember the choice.
                callback.invoke(origin, true, chk.isChecked());
                geolocationGroup_.setVisibility(View.GONE);
                if (chk.isChecked()) {
                    Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.geolocation_dialog_allow_toast), Toast.LENGTH_LONG);
                    // The toast is only shown when the choice is remembered, and it sits above the
                    // toolbar by the toolbar height.
                    toast.setGravity(Gravity.BOTTOM, 0, (int)getResources().getDimension(R.dimen.toolbar_height));
                    toast.show();
                }
            }
        });
        Button decline = (Button) geolocationGroup_.findViewById(R.id.geo_decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.endGeoLocation();
                callback.invoke(origin, false, chk.isChecked());
                geolocationGroup_.setVisibility(View.GONE);
                if (chk.isChecked()) {
                    Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.geolocation_dialog_dont_allow_toast), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, (int)getResources().getDimension(R.dimen.toolbar_height));
                    toast.show();
                }
            }
        });
    }

    public void showGeoLocation() {
        if (geoLocationCallback_ != null) {
            geolocationGroup_.setVisibility(View.VISIBLE);
        }
    }

    public void hideGeoLocation() {
        geolocationGroup_.setVisibility(View.GONE);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        ViewParent parent = getParent();
        // When the parent frame reports isDiagonal, the requested rectangle is ignored and the
        // whole view is invalidated.
        if (parent != null && parent instanceof BrowserFrameLayout && ((BrowserFrameLayout) parent).isDiagonal()) {
            invalidate();
        } else {
            super.invalidate(l, t, r, b);
        }
    }

    /**
     * Converts a view point to document coordinates as (scroll + point - title bar height) /
     * scale; for example, scrollY 600, y 100, title bar 50 and scale 2 give floor(650 / 2) = 325.
     * It returns true whenever check-mark mode is on, even when isDeleted_ stops a mark from being
     * added.
     */
    public boolean onShortPressed(int x, int y) {
        boolean handledThis = false;

        if (checkMarkMode_.isCheckMarkMode()) {
            if(!isDeleted_) {
                float scale = browserWindow_.getScale();
                final int titleBarHeight = browserWindow_.getTitleBarHeight();
                final int docX = (int)Math.floor((getScrollX() + x)/scale);
                final int docY = (int)Math.floor((getScrollY() + y - titleBarHeight)/scale);
                checkMarkMode_.addCheckMark(docX, docY);
            }
            handledThis = true;
        }
        return handledThis;
    }

    public void onPageStarted() {
        checkMarkMode_.pageStarted();
    }

    public void onPageFinished(String url) {
        // While a request is pending, the label keeps its origin text instead of being overwritten
        // with the page URL.
        if (geoLocationCallback_ == null) {
            TextView msg = (TextView) geolocationGroup_.findViewById(R.id.geo_domain);
            msg.setText(url);
        }

        checkMarkMode_.pageFinished(url);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Starts as true, so keys forwarded to the window in the default case are reported as
        // consumed.
        boolean handled = true;
        switch (keycode) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
            handled = super.onKeyDown(keycode, event);
            break;
        case KeyEvent.KEYCODE_BACK: // 戻るボタンのハンドル．
            // Back first leaves check-mark mode, then steps back one history entry, and only when
            // neither applies is it left unhandled.
            if (checkMarkMode_.isCheckMarkMode()) {
                (checkMarkMode_).togleMode();
            } else if (getBrowserWindow().canGoBack()) {
            	getBrowserWindow().postNavigateHistoryEvent(-1);
            } else {
            	handled = false;
                // 履歴が残っていないので，何もせずfalseを返し，呼び出し元へ処理を伝播させる．
            }
            break;
        default:
            getBrowserWindow().postKeyDownEvent(keycode, event);
            break;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent event) {
        boolean handled = true;
        switch (keycode) {
        case KeyEvent.KEYCODE_MENU:
            handled = super.onKeyUp(keycode, event);
            break;
        case KeyEvent.KEYCODE_BACK: // 戻るボタンのハンドル
            // The back key-up is consumed with no action, matching the handling done on key-down.
            break;
        default:
            getBrowserWindow().postKeyUpEvent(keycode, event);
            break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handledThis = false;
        CheckMarkMode checkMarkMode = this.checkMarkMode_;
        boolean isCmMode = checkMarkMode.isCheckMarkMode();
        // The check-mark handler sees the event first; when it consumes a flick, the event is not
        // forwarded to the window at all.
        if(isCmMode){
            handledThis = this.processCheckMarkModeTouch(ev);
            if (handledThis) {
                return true;
            }
        }

        // 前回の移動位置を保持
        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX_ = ev.getX();
            touchDownY_ = ev.getY();
            confirmTouchMove_ = false;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (confirmTouchMove_) {
                // 移動終了
                prevScrollX_ = this.getScrollX();
                prevScrollY_ = this.getScrollY();
                confirmTouchMove_ = false;
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    && getBrowserWindow().getBrowserApp().onShortPressed(getBrowserWindow(), (int) ev.getX(), (int) ev.getY())) {
                // A tap used up by the app (a check mark) reaches the page as a cancel, not a click.
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!confirmTouchMove_) {
                int dx = (int)(ev.getX() - touchDownX_);
                int dy = (int)(ev.getY() - touchDownY_);
                // しきい値を超えた場合，イベントとして発行
                if ((dx*dx + dy*dy) >= touchSlopSquare_) {
                    // 移動開始
                    confirmTouchMove_ = true;
                    this.onTouchScrollStarted();
                    // The poll is posted only on the first crossing of the slop in a gesture, so
                    // one gesture starts one chain of ticks.
                    handler_.postDelayed(touchScroll_, TOUCH_SCROLL_TIMEOUT_);
                }
            }
        }
        // Every event not consumed by check-mark mode is forwarded, including an ACTION_UP changed
        // to ACTION_CANCEL above, and true is always returned.
        getBrowserWindow().postTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return super.onTrackballEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        Log.i(LOGTAG, "BrowserView.onSizeChanged("+w+","+h+","+ow+","+oh+")");
        super.onSizeChanged(w,h,ow,oh);
    }

    private Runnable touchScroll_ = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself while the finger is down or the scroll position changed since the
            // last tick, re-showing the zoom buttons each time; the first tick after release with
            // no change ends the chain.
            if (confirmTouchMove_ || prevScrollX_ != getScrollX() || prevScrollY_ !=getScrollY()) {
                prevScrollX_ = getScrollX();
                prevScrollY_ = getScrollY();
                handler_.postDelayed(this, TOUCH_SCROLL_TIMEOUT_);
                onTouchScroll();
            } else {
                onTouchScrollFinished();
            }
        }
    };

    private void onTouchScrollStarted() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof BrowserFrameLayout) {
            ((BrowserFrameLayout) parent).showZoomButtons();
        }
    }
    private void onTouchScroll() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof BrowserFrameLayout) {
            ((BrowserFrameLayout) parent).showZoomButtons();
        }
    }

    private void onTouchScrollFinished() {
        // とりあえずなし
    }

    /**
     * コンストラクタ共通処理を行う．
     */
    private void init() {
        // Inflated without a parent; owners reach it through getGeolocationGroup, and it starts
        // hidden.
        geolocationGroup_ = inflate(getContext(), R.layout.geolocation_dialog, null);
        hideGeoLocation();

        ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        int touchSlop = configuration.getScaledTouchSlop();
        this.touchSlopSquare_ = touchSlop*touchSlop;
    }

    private boolean processCheckMarkModeTouch(MotionEvent ev) {
        // Returns true only when ACTION_UP is a flick and nextCheckMark or prevCheckMark reports
        // an animated scroll; every other event falls through to normal handling.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            savedY_ = ev.getY();
            savedEventTime_ = ev.getEventTime();
            savedScrollX_ = this.getScrollX();
            savedScrollY_ = this.getScrollY();

            isDeleted_ = checkMarkMode_.deleteAllClearButton();
        }
        if(ev.getAction() == MotionEvent.ACTION_UP) {
            if(this.isFlick(ev.getY(), ev.getEventTime())){
                final float scale = browserWindow_.getScale();
                // The search uses the viewport as it was at ACTION_DOWN, in document units; for
                // example, a 480 px width at scale 1.5 becomes 320.
                final int docX = (int)Math.floor(savedScrollX_/scale);
                final int docY = (int)Math.floor(savedScrollY_/scale);
                final int width = (int) Math.ceil(this.getWidth()/scale);   // スケーリングしてるので，切り上げて余白を含める
                final int height = (int) Math.ceil(this.getHeight()/scale); // スケーリングしてるので，切り上げて余白を含める
                final boolean scrollAnimated;

                // Upward movement (y decreasing) selects the next mark; downward selects the
                // previous one.
                if (isFlickNext(ev.getY())) {
                    scrollAnimated = checkMarkMode_.nextCheckMark(docX, docY, width, height);
                } else {
                    scrollAnimated = checkMarkMode_.prevCheckMark(docX, docY, width, height);
                }

                if(scrollAnimated)
                    return true;
            }
        }
        return false;
    }

    /**
     * フリック速度をもとに，フリック動作を行ったかを判定する．
     * @param y
     * @param time
     * @return
     */
    private boolean isFlick(float y, long time){
        // Only vertical distance counts, taken as an absolute value, so flicks in both directions
        // are measured the same way.
        float distance = y - savedY_;
        float time2 = time - savedEventTime_;
        if(distance < 0)
            distance = -distance;

        float velocity = distance / time2;
        if(velocity > FLICK_VELOCITY)
            return true;
        return false;
    }

    /**
     * フリックの移動方向を返す.
     * @param y
     * @return true:次へ, false:前へ
     */
    private boolean isFlickNext(float y){
        return (y - savedY_) < 0 ? true : false;
    }
}
