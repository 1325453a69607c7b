/*
 * Runs a state machine for a loading screen shown while a page loads. Browser callbacks and two
 * delayed handler messages move state_ through DORMANT, READY, VISITED, DRAW, RUN, CANCEL and
 * BACK. When a large page starts navigating, a Picture of it is stored. After a delay, part of
 * that picture around the scroll position is rendered into a bitmap held by imageView_, which
 * subclasses show beneath a dummy view built by getDummyView. If loading runs past the
 * long-loading timeout, the thumbnail window with its cancel button appears; most window, size and
 * menu events return everything to DORMANT through clear().
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

/**
 * ページの読み込み待ち画面を処理するための状態マシン。
 */
public abstract class LoadingManager {
    /** This state machine's state variable. */
    private State state_ = State.DORMANT;

    /** Internal state var. */
    private AbstractBrowserWindow browserWindow_ = null;

    /**
     * URL of the page being left, stored when a navigation enters READY; cancelThumbnailLoading
     * compares it with the window's current URL to choose between going back and aborting.
     */
    private String captureUrl_ = "";

    /**
     * キャプチャ画像が作成済みかを示すフラグ
     */
    private boolean isCaptured_ = false;

    /** Message type for handler_. */
    private static final int MSG_LONG_LOADING = 0;
    /**
     * Triggers captureImage() in VISITED or RUN; it is queued from READY, either by a history
     * update or by the long-loading timeout.
     */
    private static final int MSG_DELAY_CAPTURE = 1;

    /** Message delay time. */
    private static final int LONG_LOADING_TIMEOUT = 3000;
    /**
     * Both delays are in milliseconds: the long-loading check fires 3000 ms after a large page
     * starts, and the capture runs 1000 ms after its message is queued.
     */
    private static final int DELAY_CAPTURE_TIMEOUT = 1000;

    /**
     * Picture taken in onBeforePageStarted while still in DORMANT; captureImage draws it at the
     * window's current scale.
     */
    private Picture capturePicture_;
    /**
     * Distance from the capture bitmap's origin to the scroll position at capture time; imageView_
     * gets these values negated.
     */
    private int     captureScrollX_;
    private int     captureScrollY_;
    /**
     * Bitmap made by captureImage; the previous one is recycled before each new render.
     */
    private Bitmap  captureImage_;

    /**
     * imageView_ is created once and reused across loads; getDummyView stacks it under a content
     * view, and dummyView_ keeps that stack until clear() detaches both children.
     */
    private DummyBitmapView imageView_;
    private LinearLayout dummyView_;
    /**
     * Holds the thumbnail_close, thumbnail_cover and thumbnail_content child views looked up by
     * the constructor and by the show and hide helpers.
     */
    private View thumbnailWindow_;

    private static final String LOGTAG = "load";

    /**
     * ロード画面のステータス
     */
    public enum State {
        /**
         * DORMANT idle; READY picture stored and timer armed; VISITED history updated, capture
         * pending; DRAW dummy view shown before the timeout; RUN thumbnail window shown; CANCEL
         * back navigation posted; BACK the page after a cancel finished.
         */
        DORMANT,
        READY,
        VISITED,
        DRAW,
        RUN,
        CANCEL,
        BACK,
    }

    public LoadingManager(Context context, View thumbnailWindow) {
        thumbnailWindow_ = thumbnailWindow;

        // cancel ボタンのイベントサポート
        thumbnailWindow.findViewById(R.id.thumbnail_close).setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cancelThumbnailLoading();
                }
                // Returning false leaves the touch unconsumed, so the close view's own touch
                // handling still runs after the cancel.
                return false;
            }
        });

        thumbnailWindow.findViewById(R.id.thumbnail_cover).setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    clear();
                }
                // Returns true for every event on the cover, not only ACTION_UP, so the cover
                // consumes all touches it receives and resets the screen on release.
                return true;
            }
        });

        imageView_ = new DummyBitmapView(context);
        imageView_.setTag(imageView_);
    }

    /**
     * Acts only in READY, VISITED, DRAW or RUN. If the window can go back and its URL already
     * differs from captureUrl_, a back navigation is posted, the state becomes CANCEL and the
     * thumbnail window is shown empty; onPageFinished later moves it to BACK. Otherwise the load
     * is aborted and everything resets.
     */
    public void cancelThumbnailLoading() {
        // キャンセルボタンを押した時の処理

        if (state_ != State.BACK &&
                state_ != State.CANCEL &&
                state_ != State.DORMANT) {
            if(getBrowserWindow().canGoBack() == true &&
                    !captureUrl_.equals(getBrowserWindow().getUrl())) {
                getBrowserWindow().postNavigateHistoryEvent(-1);
                transState(State.CANCEL);
                showThumbnailWindow(null); // draw thumbnail
            } else {
                getBrowserWindow().postAbortEvent();
                clear();
            }
        }
    }

    /**
     * Acts only in DORMANT; in every other state a new page start is ignored, so a navigation
     * already being tracked keeps its timers.
     */
    public final void onBeforePageStarted(AbstractBrowserWindow win) {
        Log.d(LOGTAG, "onBeforePageStarted");
        assert(win != null);

        switch (state_) {
        case DORMANT:
            // WindowManager を取得する
            WindowManager windowManager = (WindowManager)win.getBrowserApp().getContext().
                getSystemService(Context.WINDOW_SERVICE);
            // ディスプレイのインスタンス生成
            Display disp = windowManager.getDefaultDisplay();
            // 画面サイズ
            int display_height = disp.getHeight();
            // capture
            capturePicture_ = win.capturePicture();

            // ページが画面に収まる場合は何もしない
            if (!(capturePicture_.getHeight() * win.getScale() < display_height - 200)) {
                // Reached when the scaled picture height is at least the display height minus 200:
                // on an 800 px display with scale 1.5, a 500 px picture gives 750 ≥ 600 and starts
                // tracking, while a 300 px picture gives 450 < 600 and stays DORMANT.
                captureUrl_ = win.getUrl();

                // 長時間ロード判定用のタイマーを設定する
                handler_.sendMessageDelayed(
                        handler_.obtainMessage(MSG_LONG_LOADING), LONG_LOADING_TIMEOUT);
                transState(State.READY);
                // browserWindow_ is set only here and nulled in clear(), so getBrowserWindow() has
                // a window in every state except DORMANT.
                browserWindow_ = win;
            }
            break;
        }
    }

    /**
     * From READY, queues the 1000 ms capture and moves to VISITED. In RUN the dummy view is built
     * if a capture exists; otherwise the capture came too late and everything resets. Other states
     * ignore the call.
     */
    public final void doUpdateVisitedHistory() {
        Log.d(LOGTAG, "doUpdateVisitedHistory");

        switch (state_) {
        case READY:
            handler_.sendMessageDelayed(handler_.obtainMessage(MSG_DELAY_CAPTURE), DELAY_CAPTURE_TIMEOUT);
            transState(State.VISITED);
            break;
        case RUN:
            if(isCaptured_ == true) {
                if(dummyView_ == null) {
                    showDummyView();
                }
            } else {
                // capture が遅れている場合は処理をクリアする。
                Log.d(LOGTAG, "capturing is too late");
                clear();
            }
            break;
        }
    }

    /**
     * In VISITED with a capture ready, the dummy view is shown and the state becomes DRAW; without
     * a capture everything resets. In RUN the browser view is moved into the thumbnail window,
     * after building the dummy view if needed.
     */
    public final void onCaptureNewPicture() {
        Log.d(LOGTAG, "onCaptureNewPicture");

        switch (state_) {
        case READY:
            assert(false);
            break;

        case VISITED:
            if(isCaptured_ == true) {
                transState(State.DRAW);
                showDummyView();
            } else {
                Log.d(LOGTAG, "capture is too late");
                clear();
            }
            break;

        case DRAW:
            // DO NOTHING
            break;

        case RUN:
            if(isCaptured_ == true) {
                if(dummyView_ == null) {
                    showDummyView();
                }
                showThumbnailWindow(getBrowserWindow().getView());
            } else {
                Log.d(LOGTAG, "capturing is too late");
                // capture が遅れている場合は処理をクリアする。
                clear();
            }
            break;
        }
    }

    /**
     * After a cancel, the first finished page only moves CANCEL to BACK, so the thumbnail window
     * stays; the next finish or any other reset event clears it.
     */
    public final void onPageFinished() {
        Log.d(LOGTAG, "onPageFinished");
        switch (state_) {
        case CANCEL:
            transState(State.BACK);
            break;

        default:
            clear();
            break;
        }
    }

    public final void onCurrentWindowChanged() {
        clear();
    }

    public final void onWindowOpened() {
        clear();
    }

    public final void onWindowClosed() {
        clear();
    }

    public final void onScaleChanged() {
        // なにもしない
    }

    public final void onSizeChanged() {
        clear();
    }

    public final void onProcessCallback() {
        clear();
    }

    public final void onCreateOptionsMenu() {
        clear();
    }

    public final void onConfigurationChanged() {
        clear();
    }

    public final void onCommandX() {
        clear();
    }

    public final State getState() {
        return state_;
    }

    /**
     * True in every state except DORMANT, including CANCEL and BACK.
     */
    public final boolean isLoadingMode() {
        return (state_ != State.DORMANT);
    }

    protected abstract void showDummyView();

    /**
     * Called by clear() only after dummyView_ has been emptied and set to null.
     */
    protected abstract void hideDummyView();

    /**
     * Receives true after the thumbnail window is made visible and false after it is hidden.
     */
    protected abstract void onShowThumbnailWindow(boolean isShown);

    /**
     * Builds a vertical LinearLayout with content on top at full width and imageView_ below, and
     * records it in dummyView_ so later callbacks skip rebuilding. clear() must remove both
     * children, or the reused imageView_ would still have a parent on the next load.
     */
    protected final View getDummyView(View content) {
        assert(isCaptured_);
        Log.d(LOGTAG, "showDummyView");
        assert(dummyView_ == null);

        LinearLayout ll = new LinearLayout(content.getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(imageView_, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dummyView_ = ll;
        return ll;
    }

    private final AbstractBrowserWindow getBrowserWindow() {
        return browserWindow_;
    }

    /**
     * Runs 3000 ms after a tracked page start unless clear() removed it. From READY it queues the
     * capture and shows an empty thumbnail window. From VISITED it shows the dummy view and the
     * empty window if a capture exists, otherwise resets. From DRAW it moves the browser view into
     * the window.
     */
    private final void onLongLoading() {
        Log.d(LOGTAG, "onLoadWait");

        switch (state_) {
        case READY:
            handler_.sendMessageDelayed(handler_.obtainMessage(MSG_DELAY_CAPTURE), DELAY_CAPTURE_TIMEOUT);
            transState(State.RUN);
            showThumbnailWindow(null);
            break;
        case VISITED:
            if(isCaptured_ == true) {
                transState(State.RUN);
                showDummyView();
                showThumbnailWindow(null);
            } else {
                clear();
            }
            break;
        case DRAW:
            transState(State.RUN);
            showThumbnailWindow(getBrowserWindow().getView());
            break;
        }
    }

    /**
     * The state is left unchanged here; the next browser callback reads isCaptured_ and either
     * shows the dummy view or resets.
     */
    private final void onDelayCapture() {
        Log.d(LOGTAG, "onDelayCapture");

        switch (state_) {
        case VISITED:
        case RUN:
            captureImage();
            // state の変更は外でやる
            break;
        }
    }

    /**
     * Does nothing when already DORMANT, so repeated calls are harmless. READY has never shown the
     * window or dummy view, so hiding is skipped there. Both pending messages are removed so a
     * late timer cannot act on the next navigation.
     */
    private final void clear() {
        if (state_ == State.DORMANT) {
            return;
        }

        Log.d(LOGTAG, "clear");


        if (state_ != State.READY) {
            hideThumbnailWindow();

            if(dummyView_ != null) {
                dummyView_.removeAllViews();
                dummyView_ = null;

                hideDummyView();
            }
        }

        browserWindow_ = null;

        transState(State.DORMANT);

        handler_.removeMessages(MSG_LONG_LOADING);
        handler_.removeMessages(MSG_DELAY_CAPTURE);

        isCaptured_ = false;
    }

    /**
     * Renders an area up to twice the view's size around the current scroll position from the
     * stored picture, clamped to the scaled picture bounds. In both axes bitmapLeft plus offsetX
     * stays equal to the scroll position.
     */
    private final void captureImage() {
        AbstractBrowserWindow w = getBrowserWindow();
        View view = w.getView();
        // ------- capture code ---------------------------
        Picture pict = capturePicture_;

        if (captureImage_ != null) {
            captureImage_.recycle();
        }

        // capture
        float readScale = w.getScale();

        int width = view.getWidth();
        int height = view.getHeight();

        // 横方向: 表示幅の2倍の範囲を、現在のスクロール位置を中心に切り出す
        int offsetX = width / 2;
        int bitmapWidth = (width * 2);
        int bitmapLeft = w.getView().getScrollX() - offsetX;

        // Example with width 480 and picture width 1000 at scale 1.5, so 1500 scaled: at scrollX
        // 600, left = 360 and offsetX = 240, which fits. At scrollX 900, left = 660 overruns 1500
        // by 120, so left becomes 540 and offsetX becomes 360.
        if(bitmapWidth > pict.getWidth() * readScale) {
            bitmapWidth = (int)(pict.getWidth() * readScale);
            bitmapLeft = 0;
            offsetX = w.getView().getScrollX();
        } else if(bitmapLeft + bitmapWidth > pict.getWidth() * readScale) {
            int move = (int)(bitmapLeft + bitmapWidth - pict.getWidth() * readScale);

            bitmapLeft -= move;
            offsetX += move;
        }

        // Near the left edge, for example scrollX 100 with offsetX 240, left would be -140; it is
        // clamped to 0 with offsetX = 100.
        if(bitmapLeft < 0) {
            bitmapLeft = 0;
            offsetX = w.getView().getScrollX();
        }

        // 縦方向も同様
        int offsetY = height / 2;
        int bitmapHeight = (height * 2);
        int bitmapTop = w.getView().getScrollY() - offsetY;

        if(bitmapHeight > pict.getHeight() * readScale) {
            bitmapHeight = (int)(pict.getHeight() * readScale);
            bitmapTop = 0;
            offsetY = w.getView().getScrollY();
        } else if(bitmapTop + bitmapHeight > pict.getHeight() * readScale) {
            int move = (int)(bitmapTop + bitmapHeight - pict.getHeight() * readScale);

            bitmapTop -= move;
            offsetY += move;
        }

        if(bitmapTop < 0) {
            bitmapTop = 0;
            offsetY = w.getView().getScrollY();
        }

        // A view not yet laid out or an empty picture gives zero size, so no bitmap is made,
        // isCaptured_ stays false, and the waiting callbacks reset.
        if(bitmapWidth > 0 && bitmapHeight > 0) {
            captureImage_ = Bitmap.createBitmap(
                    bitmapWidth,
                    bitmapHeight,
                    Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(captureImage_);
            // Translating before scaling puts bitmapLeft and bitmapTop in scaled pixels, the same
            // units as the bounds computed above.
            canvas.translate(-bitmapLeft, -bitmapTop);
            canvas.scale(readScale, readScale);
            pict.draw(canvas);

            // --------------------------------------------
            // update
            captureScrollX_ = offsetX;
            captureScrollY_ = offsetY;
            imageView_.setImageBitmap(captureImage_);
            imageView_.setImageOffset(-captureScrollX_, -captureScrollY_);
            isCaptured_ = true;
        }
    }

    private final void transState(State s) {
        Log.d(LOGTAG, "LoadingManager.transState: " + state_ + " > " + s);
        state_ = s;
    }

    /**
     * A null contentView leaves the frame empty; callers pass the browser view once a new picture
     * arrives in DRAW or RUN.
     */
    private final void showThumbnailWindow(View contentView) {
        FrameLayout content = (FrameLayout) thumbnailWindow_.findViewById(R.id.thumbnail_content);
        content.removeAllViews();
        if(contentView != null) {
            content.addView(contentView);
        }
        thumbnailWindow_.setVisibility(View.VISIBLE);

        onShowThumbnailWindow(true);
    }

    /**
     * Emptying the frame detaches any browser view that showThumbnailWindow moved into it.
     */
    private void hideThumbnailWindow() {
        FrameLayout content = (FrameLayout) thumbnailWindow_.findViewById(R.id.thumbnail_content);

        thumbnailWindow_.setVisibility(View.INVISIBLE);
        content.removeAllViews();

        onShowThumbnailWindow(false);
    }

    /** Define what to do when a message sent by handler_ arrives. */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Messages are delivered through the looper of the thread that built this manager;
            // clear() removes both kinds, so none fire after a reset.
            if (msg.what == MSG_LONG_LOADING) {
                onLongLoading();
            } else if (msg.what == MSG_DELAY_CAPTURE) {
                onDelayCapture();
            }
        }
    };
}
