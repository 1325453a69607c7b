/*
 * Coordinates the browser engine and the browser activity: it opens and closes browser windows,
 * tracks which window is current, and turns engine callback events into dialogs whose answers go
 * back to the engine. The engine reports page, title, progress and window changes through the
 * callback methods; most of them reach the activity only when they concern the current window,
 * while window open, close, title and picture events also reach every registered observer.
 * Dialog-driven events store a default result first, let the buttons overwrite it, and call
 * doReply from the dismiss listener. The single instance must be created with initialize before
 * getInstance is used, and release destroys it.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserEngine;
import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.browser.BrowserWindowCloseEvent;
import com.talbeza.android.nflifebrowser.browser.BrowserWindowOpenEvent;
import com.talbeza.android.nflifebrowser.browser.CallbackEvent;
import com.talbeza.android.nflifebrowser.browser.CheckMarkMode;
import com.talbeza.android.nflifebrowser.browser.ErrorEvent;
import com.talbeza.android.nflifebrowser.browser.FormPasswordSaveEvent;
import com.talbeza.android.nflifebrowser.browser.HttpAuthenticationEvent;
import com.talbeza.android.nflifebrowser.browser.IBrowserApp;
import com.talbeza.android.nflifebrowser.browser.IBrowserSettings;
import com.talbeza.android.nflifebrowser.browser.ICustomViewCallback;
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissionsCallback;
import com.talbeza.android.nflifebrowser.browser.JsAlertEvent;
import com.talbeza.android.nflifebrowser.browser.JsBeforeUnloadEvent;
import com.talbeza.android.nflifebrowser.browser.JsConfirmEvent;
import com.talbeza.android.nflifebrowser.browser.JsPromptEvent;
import com.talbeza.android.nflifebrowser.browser.SslErrorEvent;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.HoneycombUtil;
import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.webkit.BrowserEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton that receives engine callbacks and check mark listener events, and owns
 * the engine plus the notion of the current window.
 */
public class BrowserApp implements IBrowserApp, 
                                  IBrowserCallback, 
                                  CheckMarkMode.ICheckMarkCountChangeListener, 
                                  CheckMarkMode.ICheckMarkModeChangeListener,
                                  CheckMarkMode.ICheckMarkActiveChangeListener {

	/**
	 * Receives window lifecycle, title and picture notifications for all windows, not just the
	 * current one; observers are held in a HashSet, so notification order is not defined and
	 * registering the same instance twice has no extra effect.
	 */
	public static interface IBrowserWindowObserver {
		/**
         * A new {@link AbstractBrowserWindow} instance is created.
         * @param windowId Position at which the new BrowserWindow was opened
         * @param window Instance of the given BrowserWindow
         */
        public void onWindowOpened(int windowId, AbstractBrowserWindow window);

        /**
         * A new {@link AbstractBrowserWindow} instance is closed(to be destroyed). 
         * @param window instance of given BrowserWindow
         */
        public void onWindowClosed(AbstractBrowserWindow window);

        /**
         * Invoked when the title changed.
         * @param window instance of given BrowserWindow
         */
        public void onTitleChanged(AbstractBrowserWindow window);

        /**
         * Invoked when a new picture is captured.
         * @param window instance of given BrowserWindow
         */
        public void onCaptureNewPicture(AbstractBrowserWindow window);
	}
	
	/**
	 * Double-tap timeout handed to the current window while check mark mode is on, in place of
	 * ViewConfiguration.getDoubleTapTimeout().
	 */
	private static final int CHECKMARKMODE_DOUBLE_TAP_TIMEOUT = 175;
	/**
	 * Tag used for every log call in this class.
	 */
	private static String LOGTAG = "nfb";

	/** 同時に存在できるウィンドウの上限数 */
	public static final int MAX_WINDOWS = 8;
	
	/** Singleton instance */
	private static BrowserApp singleton_;

	/**
	 * Cleared by destroy; methods that reach the activity after that point are not guarded against
	 * a null activity.
	 */
	private BrowserActivity activity_;
	/** 唯一のブラウザエンジン。 */
	private AbstractBrowserEngine browserEngine_;
	/** 
	 * 現在のウィンドウ。常にnullではない。
	 * （すべてのウィンドウが閉じられた場合でも代わりの「null window」を使う。）
	 */
	private AbstractBrowserWindow currentBrowserWindow_ = AbstractBrowserWindow.getNullBrowserWindow();
	/** 登録されている {@link IBrowserWindowObserver} 群 */
	private Set<IBrowserWindowObserver> observers_ = new HashSet<IBrowserWindowObserver>();
	/** 一時保留したコールバックイベント */
	private CallbackEvent suspendedCallbackEvent_;
	/**
	 * While true, processCallback parks the incoming event in suspendedCallbackEvent_ instead of
	 * handling it; resumeProcessCallback clears it and replays the parked event.
	 */
	private boolean suspendProcessCallback_ = false;
	/**
	 * Non-null only while the window-limit dialog is showing; the popup permission dialog's
	 * dismiss listener checks it to decide whether it still owns the reply to the open event.
	 */
	private AlertDialog windowLimitDialog_ = null;

	/**
	 * FIXME: for hack
	 * @return true if initialized
	 */
	public static boolean isInitialized() {
		return singleton_ != null;
	}

	/**
	 * Valid only between initialize and release; the assert is the only guard, so with assertions
	 * disabled this simply returns null.
	 */
	public static BrowserApp getInstance() {
		assert singleton_ != null;
		return singleton_;
	}
	
	/**
	 * Must be called once before getInstance; the constructor also creates the engine, passing
	 * this instance as its callback.
	 */
	public static void initialize(BrowserActivity activity) {
		assert singleton_ == null;
		singleton_ = new BrowserApp(activity);
	}

	/**
	 * Destroys the current window state and the engine before dropping the singleton, so a later
	 * initialize starts from scratch.
	 */
	public static void release() {
		assert singleton_ != null;
		singleton_.destroy();
		singleton_ = null;
	}

	/**
	 * Creates the view first and asks the engine to open a window at the given list position on
	 * it, then wires the geolocation callback, the check mark mode with this object as all three
	 * of its listeners, and a fresh search state built from the activity's language state.
	 */
	public BrowserView createBrowserView(int index) {
		// 新しいウィンドウを開く。
		BrowserView browserView = new BrowserView(getActivity());
		browserView.setOnCreateContextMenuListener(getActivity());
		AbstractBrowserWindow newBrowserWindow = getBrowserEngine().openBrowserWindow(browserView, index);
		if (newBrowserWindow == null) {
			// A null window from the engine is turned into an exception, so callers never get a
			// view without a window attached.
			throw new IllegalArgumentException("can not open BrowserWindow.");
		}
		newBrowserWindow.setDisableGeoLocationCallback(browserView);
		browserView.attachedToBrowserWindow(newBrowserWindow);

		// チェックマークモードの生成
		CheckMarkMode checkMarkMode = new CheckMarkMode();
		browserView.setCheckMarkMode(checkMarkMode);

		checkMarkMode.setCheckMarkCountListener(this);
		checkMarkMode.setCheckMarkModeChangeListener(this);
		checkMarkMode.setCheckMarkActiveChangeListener(this);

		// 検索状態の生成
		SearchLanguageState languageState = getActivity().createSearchLanguageState();
		SearchState searchState = new SearchState(languageState);
		browserView.setSearchState(searchState);


		return browserView;
	}

	/**
	 * ズーム率変更通知
	 */
	@Override
	public void onScaleChanged(AbstractBrowserWindow window) {
		// Zoom changes in background windows are ignored; the activity only shows the zoom of the
		// current window.
		if (getCurrentBrowserWindow() == window) {
			getActivity().onScaleChanged(window);
		}		
	}
	
	/**
	 * 存在しているウィンドウの数を応答する。
	 * 
	 * @return 存在しているウィンドウの数
	 */
	public final int getBrowserWindowCount() {
		// Returns 0 once destroy has dropped the engine, so callers can ask for the count at any
		// time.
		return (getBrowserEngine() != null) ?
				getBrowserEngine().getBrowserWindowList().size() : 0;
	}

	/**
	 * The current {@link IBrowserWindow} instance the user is looking at.
	 * 現在表示されている {@link IBrowserWindow} インスタンスを応答する。
	 * 
	 * @return Current {@link BrowserWindow} instance the user is looking at.
	 * FIXME: Call getView() to obtain the View whenever necessary.
	 */
	public final AbstractBrowserWindow getCurrentBrowserWindow() {
		return currentBrowserWindow_;
	}

	/**
	 * 現在表示されている {@link IBrowserWindow} インスタンスがnullでないかを応答する
	 * （すべてのウィンドウが閉じられたときのみnull）。
	 */
	public boolean hasAvailableCurrentBrowserWindow() {
		// The null window stands in when no real window is current, so this is the way to tell "no
		// window" apart, since currentBrowserWindow_ itself is replaced with the null window by
		// setCurrentBrowserWindow.
		return currentBrowserWindow_ != null && currentBrowserWindow_ != AbstractBrowserWindow.getNullBrowserWindow();
	}

	/**
	 * 指定された {@link IBrowserWindow} インスタンスのスクリーンショットを、
	 * ブックマークに適したサイズのビットマップとして返す。
	 * この処理は時間を使用するため UI スレッドで呼び出すべきではない
	 * 
	 * @return スクリーンショットのビットマップ
	 */
	public Bitmap makeThumbnailBitmap(AbstractBrowserWindow window) {
		// Any failure in capturing or scaling is logged and reported as a null bitmap rather than
		// thrown.
		Bitmap bitmap = null;
		try {
			Picture picture = window.capturePicture();
			bitmap = makeThumbnailBitmapFromPicture(picture);
		} catch (Exception e) {
			Log.w(LOGTAG, e.toString());
		}
		return bitmap;
	}

	/**
	 * 指定されたPicture画像を、ブックマークに適したサイズのビットマップとして返す。
	 * この処理は時間を使用するため UI スレッドで呼び出すべきではない
	 * 
	 * @return スクリーンショットのビットマップ
	 */
	public Bitmap makeThumbnailBitmapFromPicture(Picture picture) {
		Bitmap bitmap = null;
		try {
			int width = getContext().getResources()
					.getDimensionPixelSize(R.dimen.bookmark_thumbnail_width);
			int height = getContext().getResources()
					.getDimensionPixelSize(R.dimen.bookmark_thumbnail_height);

			// サムネイルと同じ縦横比になるように切り出す範囲を求める
			int actualWidth = picture.getWidth();
			int actualHeight = picture.getHeight();
			// Compares aspect ratios by cross-multiplying to avoid division: with a 100x80
			// thumbnail and a 480x1200 picture, 480*80=38400 < 1200*100=120000, so the picture is
			// taller and only its top 384 pixels (80*480/100) are kept.
			if (actualWidth * height < actualHeight * width) {
				actualHeight = height * actualWidth / width;
			} else {
				// Wider-than-thumbnail case: with a 100x80 thumbnail and a 1200x480 picture the
				// kept width is 100*480/80=600, so only the left 600 pixels appear.
				actualWidth = width * actualHeight / height;
			}
			// A zero-width picture leaves actualWidth at 0 in both branches, which would give an
			// infinite scale, so no bitmap is made.
			if (actualWidth > 0)
			{
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// One uniform scale from the kept width maps the cropped region onto the
				// thumbnail; in the 600-pixel example the scale is 100/600, about 0.167, and
				// anything drawn past the bitmap edges is clipped.
				float scale = (float) width / (float) actualWidth;
				canvas.scale(scale, scale);
				picture.draw(canvas);
			}
			else
			{
				Log.w(LOGTAG, "failed to make thumbnail bitmap, picture width is zero.");
			}
		} catch (Exception e) {
			Log.w(LOGTAG, e.toString());
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 指定された {@link IBrowserWindow} インスタンスのブックマークを作成または削除する。
	 * UI スレッドから呼び出すべきではない
	 * 
	 * @param window 作成または削除するウィンドウ
	 * @return ブックマークを作成した場合は true
	 */
	public boolean toggleBookmark(AbstractBrowserWindow window) {
		// Deletes or creates based on the current URL only; the title and thumbnail are read just
		// when a new bookmark is created.
		String url = window.getUrl();
		// すでに登録されているかチェックする。
		BookmarkData bookmarkData = BookmarkManager.getInstance().getBookmarkDataByUrl(url);
		boolean toBeCreated;
		if (bookmarkData == null) {
			// ブックマークを作成する。
			String title = window.getTitle();
			Bitmap thumbnail = makeThumbnailBitmap(window);
			BookmarkManager.getInstance().create(title, url, thumbnail);
			toBeCreated = true;
		} else {
			// 同じ URL のブックマークを削除する。
			do {
				BookmarkManager.getInstance().delete(bookmarkData.getId());
				bookmarkData = BookmarkManager.getInstance().getBookmarkDataByUrl(url);
			} while (bookmarkData != null);
			toBeCreated = false;
		}
		return toBeCreated;
	}

	/**
	 * Registers 'observer' to observe the events related to {@link IBrowserWindow} interface.
	 * 「IBrowserWindow」関係についてのイベントを監視したい場合、'observer'を登録する。
	 * 
	 * @param observer An instance to be notified various events about
	 * 「IBrowserWindow」に対するさまざまなイベントを通知するインスタンス
	 */
	public void registerBrowserWindowObserver(IBrowserWindowObserver observer) {
		assert(null != observer);
		observers_.add(observer);
	}

	/**
	 * Unregisters 'observer'.
	 * 「observer」を登録解除する。
	 * 
	 * @param observer Previously registered instance to be notified various events 
	 *        about {@link IBrowserWindow).
	 *        以前登録された、「IBrowserWindow」に対するさまざまなイベントを通知するインスタンス
	 */
	public void unregisterBrowserWindowObserver(IBrowserWindowObserver observer) {
		assert(null != observer);
		observers_.remove(observer);
	}

	/**
	 * 全てのウィンドウにおいて、動画再生を含む処理を一時停止する。
	 */
	public void pauseEngine() {
		browserEngine_.pauseEngine();
	}

	/**
	 * 一時停止状態のウィンドウを再開する。
	 */
	public void resumeEngine() {
		browserEngine_.resumeEngine();
	}
	
	// IBrowserCallback

	/**
	 * コンテンツのロード要求を通知する
	 * @return true:ロード要求を拒否する
	 */
	@Override
	public boolean onBeforePageStarted(AbstractBrowserWindow window, String url) {
		// Only the current window may have a load request vetoed by the activity; background
		// windows always get false, so their loads go ahead.
		return getCurrentBrowserWindow() == window ?  
				getActivity().onBeforePageStarted(window, url) : false;
	}

	/** ページロード開始通知 */
	@Override
	public void onPageStarted(AbstractBrowserWindow window, String url) {
		// The static requestUrl_ holds the URL being loaded by whichever window started last, and
		// is reset to an empty string in onPageFinished.
		BrowserActivity.requestUrl_ = url;
		if (getCurrentBrowserWindow() == window) {
			getActivity().onPageStarted(window, url);
		}
		// The view is told about the start regardless of whether its window is current, so
		// background windows keep their own page state.
		View view = window.getView();
		if (view != null) {
			assert (view instanceof BrowserView);
			((BrowserView) view).onPageStarted();
		}
	}
	/** 外部リソースアクセス発生通知 */
	@Override
	public void onLoadResource(AbstractBrowserWindow window) {
		if (getCurrentBrowserWindow() == window) {
			getActivity().onLoadResource(window);
		}
	}
	/** 移動結果をヒストリに更新するタイミングの通知 */
	@Override
	public void doUpdateVisitedHistory(
				AbstractBrowserWindow window, String url, boolean isReload) {
		// about: 以外のページではサムネイル用の画像を取得する
		if (!url.startsWith("about:")) {
			window.captureNewPicture();
		}
		if (getCurrentBrowserWindow() == window) {
			getActivity().doUpdateVisitedHistory(window, url, isReload);
		}
	}
	/** new picture captured */
	@Override
	public void onCaptureNewPicture(AbstractBrowserWindow window, Picture picture) {
		// ブラウザの全ヒストリ情報（履歴表示用）を保存する。
		Bitmap thumbnail = null;
		// The history entry is appended for every window, current or not; a failed thumbnail just
		// means a null thumbnail is stored, and storage errors are logged at debug level only.
		thumbnail = makeThumbnailBitmapFromPicture(picture);
		String title = window.getTitle();
		String url = window.getUrl();
		try {
			HistoryManager.getInstance().appendToList(title, url, thumbnail);
		} catch (Exception e) {
			Log.d(LOGTAG, e.toString());
		}
		if (getCurrentBrowserWindow() == window) {
			getActivity().onCaptureNewPicture(window, picture);
		}
		for(IBrowserWindowObserver observer : observers_) {
			observer.onCaptureNewPicture(window);
		}
	}
	/** ページロード終了通知 */
	@Override
	public void onPageFinished(AbstractBrowserWindow window, String url) {
		// Clears the in-progress URL set by onPageStarted.
		BrowserActivity.requestUrl_ = "";
		View view = window.getView();
		assert (view != null);
		assert (view instanceof BrowserView);
		((BrowserView) view).getSearchState().loadEnd(url);
		if (getCurrentBrowserWindow() == window) {
			// lastUrl_ is only updated for the current window, matching what
			// setCurrentBrowserWindow stores on a switch.
			BrowserActivity.lastUrl_ = window.getUrl();
			getActivity().onPageFinished(window, url);
		}
		View v = window.getView();
		if (v != null) {
			assert (v instanceof BrowserView);
			((BrowserView) v).onPageFinished(url);
		}
	}
	/** 表示に必要なコンテキストを取得 */
	@Override
	public Context getContext() {
		return getActivity();
	}
	/** 表示に必要な設定を取得 */
	@Override
	public IBrowserSettings getBrowserSettings() {
		return BrowserSettings.getInstance();
	}
	/** ヒストリ情報が変更されたことを通知する */
	@Override
	public void onHistoryChanged(AbstractBrowserWindow window) {
		if (getCurrentBrowserWindow() == window) {
			getActivity().onHistoryChanged(window);
		}
	}
	/** プログレス情報が変更されたことを通知する */
	@Override
	public void onProgressChanged(AbstractBrowserWindow window) {
		if (getCurrentBrowserWindow() == window) {
			getActivity().onProgressChanged(window);
		}
	}
	/** ウィンドウがフォーカスを取得したことを通知する */
	@Override
	public void onRequestFocus(AbstractBrowserWindow window) {
		// A window asking for focus becomes current without the slide animation.
		if (window != getCurrentBrowserWindow()) {
			setCurrentBrowserWindow(window);
		}
	}
	/**
	 * サイズ変更を通知する。
	 * @param window サイズ変更対象のウィンドウ。
	 */
	@Override
	public void onSizeChanged(AbstractBrowserWindow window) {
		if (window == getCurrentBrowserWindow()) {
			getActivity().onSizeChanged(window);
		}
	}
	/** タイトル変更を通知する */
	@Override
	public void onTitleChanged(AbstractBrowserWindow window) {
		if (getCurrentBrowserWindow() == window) {
			getActivity().onTitleChanged(window);
		}

		for(IBrowserWindowObserver observer : observers_) {
			observer.onTitleChanged(window);
		}
	}
	/**
	 * ウィンドウがクローズしたことを通知する
	 */
	@Override
	public void onWindowClosed(AbstractBrowserWindow window) {
		// A callback parked while callbacks were suspended would otherwise wait forever for a
		// window that no longer exists, so it is answered now using whatever result it already
		// holds.
		if (suspendedCallbackEvent_ != null) {
			if (suspendedCallbackEvent_.getBrowserWindow() == window) {
				suspendedCallbackEvent_.doReply();
				suspendedCallbackEvent_ = null;
			}
		}
		// 該当ウィンドウが「カレントで表示」されているときの処理を行なう。
		if (getCurrentBrowserWindow() == window) {
			// The activity hears about the close before the current window is swapped for the null
			// window, so it can still inspect the closing window.
			getActivity().onWindowClosed(window);
			setCurrentBrowserWindow(null);
		}

		// メモリ解放
		View view = window.getView();
		if (view != null) {
			assert(view instanceof BrowserView);
			BrowserView browserView = (BrowserView) view;
			browserView.destroy();
		}

		for(IBrowserWindowObserver observer : observers_) {
			observer.onWindowClosed(window);
		}
	}
	
	@Override
	public void setDiagonalDisplay(boolean isDiagonal) {
		getActivity().setDiagonalDisplay(isDiagonal);		
	}

	/**
	 * 新しいウィンドウを開く。
	 * @param url 新しいウィンドウに表示するURL。nullでもよく、その場合はどのURLも表示せずに
	 *            新しく空のウィンドウを開く。
	 * @param index 新しく開くウィンドウの位置（ウィンドウリスト内のインデックス）。
	 */
	public AbstractBrowserWindow openWindow(String url, int index) {
		// createBrowserView throws if the engine cannot open a window, so nothing below runs in
		// that case.
		BrowserView browserView = createBrowserView(index);

		// 画面サイズでレイアウトしておく
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Lays the view out at full display size before any page is loaded, so the new window
		// already has real dimensions even though it is not on screen yet.
		browserView.layout(0, 0, metric.widthPixels, metric.heightPixels);
		AbstractBrowserWindow win = browserView.getBrowserWindow();

		// On Honeycomb and later the new window starts paused, since it is opened in the
		// background; it is not made current here.
		if (HoneycombUtil.IS_HONEYCOMB_OR_LATER) {
			win.onPause();
		}
		
		if (url != null) {
			// The load is posted to the window rather than run inline, and skipped entirely for a
			// null URL, leaving a blank window.
			win.postLoadUrlEvent(url);
		}

		// Observers hear about the window before the activity, using the index that was requested
		// from the engine.
		for(IBrowserWindowObserver observer : observers_) {
			observer.onWindowOpened(index, win);
		}

		getActivity().onWindowOpened(win);

		return win;
	}
	
	/**
	 * Reset checkmarks on all BrowserWindows.
	 */
	@Override
	public void resetCheckMark() {
		// Windows whose view is not a BrowserView have no check mark mode and are skipped.
		for (AbstractBrowserWindow window: getBrowserEngine().getBrowserWindowList()) {
			if (window.getView() instanceof BrowserView) {
				BrowserView browserView = (BrowserView)window.getView();
				CheckMarkMode checkMarkMode = browserView.getCheckMarkMode();
				checkMarkMode.removeAllCheckMarks();
			}
		}
	}

	/**
	 * 新しいウィンドウを開く。
	 * タブレット利用時は、新しいウィンドウを現在のウィンドウのすぐ右隣に開く。
	 *
	 * @param url 新しいウィンドウに表示するURL。nullでもよく、その場合はどのURLも表示せずに
	 *            新しく空のウィンドウを開く。
	 */
	public AbstractBrowserWindow openNewWindow(String url) {
		// The current window's list position decides where the new one goes; for the null window
		// indexOf gives -1, which getLocationToOpenWindow turns into 0 on tablets.
		int index = getLocationToOpenWindow(getBrowserEngine().getBrowserWindowList().indexOf(currentBrowserWindow_));
		return openWindow(url, index);
	}

	/**
	 * タップ検出を通知する。
	 * @param rawX タップX座標（0スタート）
	 * @param rawY タップY座標（0スタート）
	 * @return trueの場合イベント消費済み
	 */
	@Override
	public boolean onShortPressed(AbstractBrowserWindow window, int rawX, int rawY) {
		View view = window.getView();
		assert view != null;
		assert view instanceof BrowserView;
		return ((BrowserView) view).onShortPressed(rawX, rawY);
	}

	// CheckMarkMode.ICheckMarkCountChangeListener
	// チェックマークカウント変更通知
	@Override
	public void onCheckMarkCountChange() {
		getActivity().updateToolBarState();
	}

	// CheckMarkMode.ICheckMarkActiveChangeListener
	// チェックマーク表示ON/OFF通知
	@Override
	public void onCheckMarkActiveChange() {
		getActivity().updateToolBarState();
	}

	// CheckMarkMode.ICheckMarkModeChangeListener
	// チェックマークモード変更通知
	@Override
	public void onCheckMarkModeChange() {
		// Only a real BrowserView has a check mark mode; when the current window is the null
		// window this does nothing.
		if (currentBrowserWindow_.getView() instanceof BrowserView) {
			getActivity().updateToolBarState();

			CheckMarkMode checkMarkMode = ((BrowserView) currentBrowserWindow_.getView()).getCheckMarkMode();

			int timeout;
			int orientation;
			// Entering check mark mode shortens the double-tap timeout and locks orientation;
			// leaving restores the system timeout and the activity's own orientation lock.
			if (checkMarkMode.isCheckMarkMode()) {
				timeout = CHECKMARKMODE_DOUBLE_TAP_TIMEOUT;
				// The lock is chosen only when no marks exist yet, so once marks are placed the
				// orientation picked at that time is kept; a landscape screen locks to landscape
				// and every other orientation locks to portrait.
				if (checkMarkMode.getCount() == 0) {
					switch(getActivity().getResources().getConfiguration().orientation) {
						case Configuration.ORIENTATION_LANDSCAPE:
							// ライン表示にした時に縦長に表示されるように、横にロックする
							checkMarkMode.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						default:
							// ライン表示にした時に縦長に表示されるように、縦にロックする
							checkMarkMode.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
					}
				}
				orientation = checkMarkMode.getOrientation();
			} else {
				timeout = ViewConfiguration.getDoubleTapTimeout();
				orientation = getActivity().getOrientationLockMode();
			}
			// タイマのタイムアウト時間を変更する
			getActivity().changeRequestedOrientation(orientation);
			currentBrowserWindow_.setDoubleTapTimeout(timeout);
			currentBrowserWindow_.setCheckMarkMode(checkMarkMode.isCheckMarkMode());
		}
	}

	// IBrowserCallback

	/** ネイティブエンジンからのコールバック処理 */
	@Override
	public void processCallback(CallbackEvent event) {
		// コールバック処理の抑止中はイベントを保留する
		// 処理停止後コールバック処理を受けずウィンドウが削除された場合には
		// レスポンス待ち状態のまま放置されるので考慮する
		if (suspendProcessCallback_) {
			// At most one event is expected to be parked, since the engine waits for a reply
			// before sending another.
			assert suspendedCallbackEvent_ == null;
			suspendedCallbackEvent_ = event;
		} else {
			// An event from a background window first makes that window current with animation, so
			// its dialog appears over its own page; open and close events are left alone because
			// their handlers choose the next current window themselves.
			if (event.getBrowserWindow() != null
					&& event.getBrowserWindow() != getCurrentBrowserWindow()
					&& !(event instanceof BrowserWindowOpenEvent || event instanceof BrowserWindowCloseEvent)) {
				// カレントではないウィンドウがrequestFocusして来た、または内部処理でカレントウィンドウを開く、閉じるに変更する場合
				// 他の処理より先に実行する
				setCurrentBrowserWindow(event.getBrowserWindow(),true);
			}
			// Runs after the possible switch above, so the activity is notified for any event that
			// belongs to the window now current.
			if (event.getBrowserWindow() == getCurrentBrowserWindow()) {
				getActivity().onProcessCallback(getCurrentBrowserWindow());
			}
			// Each branch takes over replying to the event; the fallback replies immediately so
			// the engine is never left waiting on an unknown type.
			if (event instanceof JsAlertEvent) {
				processJsAlert((JsAlertEvent)event);
			} else if (event instanceof JsBeforeUnloadEvent) {
				processJsBeforeUnload((JsBeforeUnloadEvent)event);
			} else if (event instanceof JsConfirmEvent) {
				processJsConfirm((JsConfirmEvent)event);
			} else if (event instanceof JsPromptEvent) {
				processJsPrompt((JsPromptEvent)event);
			} else if (event instanceof BrowserWindowCloseEvent) {
				processBrowserWindowClose((BrowserWindowCloseEvent)event);
			} else if (event instanceof BrowserWindowOpenEvent) {
				processBrowserWindowOpen((BrowserWindowOpenEvent)event);
			} else if (event instanceof SslErrorEvent) {
				processSslError((SslErrorEvent)event);
			} else if (event instanceof FormPasswordSaveEvent) {
				processFormPasswordSave((FormPasswordSaveEvent)event);
			} else if (event instanceof HttpAuthenticationEvent) {
				processHttpAuthentication((HttpAuthenticationEvent)event);
			} else if (event instanceof ErrorEvent) {
				processError((ErrorEvent)event);
			} else {
				Log.w(LOGTAG, "Unexpected callback event: " + event.toString());
				event.doReply();
			}
		}
	}

	/** JAVASCRIPTコールバックalert()表示処理 */
	@Override
	public final void processJsAlert(final JsAlertEvent event) {
		// The dialog title is built from the scheme and host of the page's URL, so the user sees
		// which site raised the dialog.
		Uri uri = Uri.parse(event.getUrl());
		String title = getContext().getString(R.string.js_dialog_title,
				uri.getScheme(), uri.getHost());
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMessage(event.getMessage())
				.setPositiveButton(R.string.common_button_ok, null)
				.setCancelable(false)
				.create();
			// Not cancelable, so OK is the only way out; the dismiss listener then replies once
			// the dialog closes.
			DialogManager.showDialog(getContext(), dialog,
				new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						event.doReply();
					}
			});
	}

	/** JAVASCRIPTコールバックwindow.onbeforeonload()表示処理 */
	@Override
	public final void processJsBeforeUnload(final JsBeforeUnloadEvent event) {
		String message = getContext().getString(
				R.string.js_dialog_before_unload, event.getMessage());
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setMessage(message)
				.setPositiveButton(R.string.common_button_ok,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						event.setResult(true);
					}
				}).setNegativeButton(R.string.common_button_cancel, null)
				.create();
		// False is stored before showing, so Cancel, which has no listener, and the back key both
		// reply false; OK overwrites it with true before the dismiss listener replies.
		event.setResult(false);
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					event.doReply();
				}
			});
	}

	/** JAVASCRIPTコールバックconfirm()表示処理 */
	@Override
	public final void processJsConfirm(final JsConfirmEvent event) {
		Uri uri = Uri.parse(event.getUrl());
		String title = getContext().getString(R.string.js_dialog_title,
				uri.getScheme(), uri.getHost());
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMessage(event.getMessage())
				.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						event.setResult(true);
					}
				})
				.setNegativeButton(R.string.common_button_cancel, null)
				.create();
		// Same default-then-overwrite scheme as the unload dialog: only OK turns the stored result
		// to true before the reply on dismiss.
		event.setResult(false);
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					event.doReply();
				}
			});
	}

	/** JAVASCRIPTコールバックprompt()表示処理 */
	@Override
	public final void processJsPrompt(final JsPromptEvent event) {
		// promptダイアログレイアウト
		View view = LayoutInflater.from(getContext()).inflate(R.layout.js_prompt, null);
		// メッセージ
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText(event.getMessage());
		// 入力欄
		final EditText value = (EditText) view.findViewById(R.id.value);
		value.setText(event.getDefaultValue());
		// ダイアログ表示
		Uri uri = Uri.parse(event.getUrl());
		String title = getContext().getString(R.string.js_dialog_title,
				uri.getScheme(), uri.getHost());
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.common_button_ok,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is copied only when OK is pressed; on cancel the event
						// keeps its default value untouched and a false result.
						event.setValue(value.getText().toString());
						event.setResult(true);
					}
				})
				.setNegativeButton(R.string.common_button_cancel, null)
				.create();
		event.setResult(false);
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					event.doReply();
				}
			});
	}

	/** ウィンドウクローズ処理 */
	@Override
	public void processBrowserWindowClose(BrowserWindowCloseEvent event) {
		// With more than one window only the current-window choice is handled here; with one
		// window the null window takes over and the multi-site navigation is shown instead.
		if (1 < getBrowserWindowCount()) {
			// ウィンドウが複数あるので、カレントウィンドウだけを閉じる。

			// 「カレントで表示中」の場合は、他ウィンドウをカレントにする。
			if (getCurrentBrowserWindow() == event.getBrowserWindow()) {
				// 「右」にあるウィンドウをカレントにする。ただし、これが最も右にある場合は、
				// 「左」にあるウィンドウをカレントにする。
				int index = getBrowserEngine().getBrowserWindowList().indexOf(getCurrentBrowserWindow());
				// The right neighbour becomes current unless the closing window is the last in the
				// list; for example with three windows, closing index 2 moves to index 1 and
				// closing index 0 moves to index 1.
				if (index == getBrowserWindowCount() - 1) {
					index = index - 1;
				} else {
					index = index + 1;
				}
				AbstractBrowserWindow nextBrowserWindow = getBrowserEngine()
						.getBrowserWindowList().get(index);
				setCurrentBrowserWindow(nextBrowserWindow, true);
			}
		} else {
			// ここに来る場合はすべてのウィンドウが閉じられたので、current window に代わりの
			// 「null window」（何もしない空のウィンドウ）をセットする代わりに、マルチサイト
			// ナビゲーションを表示する。
			setCurrentBrowserWindow(null);
			getActivity().showMultiSiteNavigation();
		}
		// The close is always accepted, and the reply is sent straight away since no dialog is
		// involved.
		event.setResult(true);
		event.doReply();
	}

	/**
	 * ウィンドウオープン処理。
	 * TODO 異常処理のテスト
	 */
	@Override
	public void processBrowserWindowOpen(final BrowserWindowOpenEvent event) {
		// The new window is placed relative to the window that asked to open it, not the current
		// one.
		int index = getLocationToOpenWindow(getBrowserEngine().getBrowserWindowList().indexOf(event.getBrowserWindow()));

		if (event.getUserGesture()) {
			// ポップアップウィンドウの動作確認用ログ出力
			Log.i(LOGTAG, "Window is dialog: " + event.getDialog());
			// User-initiated opens skip the permission prompt; the reply carries the new view, or
			// is deferred to the limit dialog's dismiss when eight windows already exist.
			if (getBrowserWindowCount() < MAX_WINDOWS) {
				AbstractBrowserWindow nextBrowserWindow = openWindow(null, index);
				setCurrentBrowserWindow(nextBrowserWindow, true);
				event.setBrowserView(nextBrowserWindow.getView());
				event.doReply();
			} else {
				showWindowLimitDialog(event);
			}
		} else {
			// FIXME ポップアップ・ブロッキングの処理
			if (getBrowserSettings().getBlockPopupWindows() == true) {
				// Blocked popups get a reply with no view set, which leaves the request unanswered
				// by a window.
				event.doReply();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.popup_window_dialog_title)
						.setMessage(R.string.popup_window_dialog_message)
						.setPositiveButton(R.string.popup_window_dialog_button_allow,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ポップアップウィンドウの動作確認用ログ出力
								if(event.getDialog()) {
									Log.i(LOGTAG, "pop-up window");
								}

								// The window count is checked again at click time because other
								// windows may have been opened while the prompt was showing.
								if (getBrowserWindowCount() < MAX_WINDOWS) {
									AbstractBrowserWindow nextBrowserWindow = openWindow(null, index);
									setCurrentBrowserWindow(nextBrowserWindow, true);
									event.setBrowserView(nextBrowserWindow.getView());
								} else {
									showWindowLimitDialog(event);
								}
							}
						})
						.setNegativeButton(R.string.popup_window_dialog_button_block, null)
						.setCancelable(false)
						.create();
				// onClick runs before onDismiss, so if the limit dialog was opened from Allow the
				// field is already set and the reply is left to that dialog; otherwise, for Allow
				// or Block, the reply is sent here.
				DialogManager.showDialog(getContext(), dialog, new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (windowLimitDialog_ == null) {
							event.doReply();
						}
					}
				});
			}
		}
	}

	/** HTTPS接続時のSSLエラー警告表示 */
	@Override
	public void processSslError(SslErrorEvent event) {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.ssl_warnings, null);
		final AbstractBrowserWindow window = event.getBrowserWindow();
        
		AlertDialog dialog = new AlertDialog.Builder(getContext())
			.setTitle(R.string.ssl_warning_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(v)
			.setPositiveButton(R.string.ssl_warning_button_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					event.setResult(true);
				}
			})
			.setNegativeButton(R.string.common_button_cancel, null)
			.create();
		// Cancel, with no listener, leaves the stored false; only Continue sets true before the
		// dismiss listener acts.
		event.setResult(false);
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// When getProceed() reports false the load is aborted, and a window with no
					// history and no URL gets about:blank so it is not left with nothing loaded.
					if (!event.getProceed()) {
						window.postAbortEvent();
						if (!window.canGoBack() && window.getUrl() == null) {
							window.postLoadUrlEvent("about:blank");
						}
					}
					event.doReply();
				}
			});
	}

	/**
	 * パスワードを保存するかどうかをユーザに選択させるダイアログを
	 * 表示します。
	 * @param event パスワード保存のイベント
	 */
	@Override
	public void processFormPasswordSave(final FormPasswordSaveEvent event) {
		// パスワードを保存するかどうかダイアログで確認し、リプライ
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.remember_password_label)
				.setMessage(R.string.remember_password_message)
				.setPositiveButton(R.string.remember_password_notnow, null)
				.setNeutralButton(R.string.remember_password_remember,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 保存する
						event.setResult(FormPasswordSaveEvent.REMEMBER_PASSWORD);
					}
			}).setNegativeButton(R.string.remember_password_never,
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 今後保存しない
					event.setResult(FormPasswordSaveEvent.NEVER_REMEMBER_PASSWORD);
				}
			}).create();
		// 今は保存しない
		event.setResult(FormPasswordSaveEvent.NOT_REMEMBER_PASSWORD_NOW);
		// The stored default is NOT_REMEMBER_PASSWORD_NOW, which the positive "not now" button
		// keeps because it has no listener; Remember and Never overwrite it before the reply on
		// dismiss.
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					event.doReply();
				}
			});
	}
	
	@Override
	public void processHttpAuthentication(final HttpAuthenticationEvent event) {
		// The title shows the host and realm asking for credentials.
		String title = getContext().getString(R.string.http_auth_title,
				event.getHost(), event.getRealm());
		final View view = LayoutInflater.from(getContext()).inflate(
				R.layout.http_authentication, null);
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(view)
				.setPositiveButton(R.string.http_auth_button_ok,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String username = ((EditText) view
								.findViewById(R.id.http_auth_username))
								.getText().toString();
						String password = ((EditText) view
								.findViewById(R.id.http_auth_password))
								.getText().toString();
						event.setUsername(username);
						event.setPassword(password);
						event.setProceed(true);
					}
				}).setNegativeButton(R.string.common_button_cancel, null)
				.create();
		// Opens the soft keyboard with the dialog so the user can type the username at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Proceed is false unless OK was pressed; only OK copies both fields into the event.
		event.setProceed(false);
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					event.doReply();
				}
			});
	}
	
	@Override
	public void processError(final ErrorEvent event) {
		int err = event.getErrorCode();
		String desc = event.getDescription();
		// エラーコード 2 はファイルエラー
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(err == 2 ?
						R.string.errordialog_fileerror_dialog_title :
						R.string.errordialog_networkerror_dialog_title)
				.setMessage(desc).setPositiveButton(R.string.common_button_ok,
						null).create();

		// This dialog only informs; the reply is sent when it is dismissed and carries no user
		// choice.
		DialogManager.showDialog(getContext(), dialog,
			new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					event.doReply();
				}
			});
	}

	/** カレントウィンドウの設定 */
	public final void setCurrentBrowserWindow(
			AbstractBrowserWindow newCurrentBrowserWindow) {
		// Switches without animation.
		setCurrentBrowserWindow(newCurrentBrowserWindow, false);
	}

	/** 現在のウィンドウが使えない状態のとき、有効なウィンドウを初期設定する。 */
	public void setDefaultCurrentWindow() {
		// Requires at least one open window, because index 0 of the window list is taken.
		assert getBrowserWindowCount() > 0;

		// A real current window is left alone, so this only fills the gap after all windows were
		// closed or before any was chosen.
		if (currentBrowserWindow_ == null ||
			currentBrowserWindow_ == AbstractBrowserWindow.getNullBrowserWindow()) {
			AbstractBrowserWindow defaultWindow = getBrowserEngine().getBrowserWindowList().get(0);
			setCurrentBrowserWindow(defaultWindow);
		}
	}

	/** 開放処理 */
	public void destroy() {
		// Clearing the current window first runs the normal background steps on the old view and
		// notifies the activity while both the engine and the activity still exist.
		setCurrentBrowserWindow(null);

		if (browserEngine_ != null) {
			browserEngine_.destroy();
			browserEngine_ = null;
		}
		this.activity_ = null;
	}

	/**
	 * カレントウィンドウを設定する。
	 */
	protected final void setCurrentBrowserWindow(AbstractBrowserWindow newCurrentBrowserWindow, boolean doAnimation) {
		// The old window is detached only when it is actually being replaced; choosing the same
		// window again skips its background steps.
		if (currentBrowserWindow_ != null
				&& currentBrowserWindow_ != newCurrentBrowserWindow) {
			currentBrowserWindow_.setEmbeddedTitleBar(null);
			// SslStateの表示をリセット
			currentBrowserWindow_.removeSslStateChangeListener();
			
			// 旧カレントウィンドウを背景状態にする。
			View oldBrowserView = currentBrowserWindow_.getView();
			if (oldBrowserView != null) {
				assert(oldBrowserView instanceof BrowserView);
				((BrowserView) oldBrowserView).goToBackground();
				// 言語予測状態の無効化
				SearchLanguageState languageState = ((BrowserView) oldBrowserView).getSearchState().getLanguageState();
				if (languageState != null) {
					languageState.removeAllListeners();
				}
			}
		}
		// Indices are read before the field changes and are used only for the slide direction; a
		// window not in the list, such as the null window, gives -1.
		int oldIndex = getBrowserEngine().getBrowserWindowList().indexOf(currentBrowserWindow_);
		int newIndex = getBrowserEngine().getBrowserWindowList().indexOf(newCurrentBrowserWindow);

		currentBrowserWindow_ = newCurrentBrowserWindow;
		
		// A null argument is replaced by the null window, so currentBrowserWindow_ is never null
		// after this method.
		if (currentBrowserWindow_ == null) {
			currentBrowserWindow_ = AbstractBrowserWindow.getNullBrowserWindow();
		}
		// Every new current window, including the null window, gets the activity as its SSL state
		// listener, matching the removal on the old window above.
		currentBrowserWindow_.setSslStateChangeListener(activity_);
		// 新カレントウィンドウをフォアグランド状態にする。
		View newBrowserView = currentBrowserWindow_.getView();
		if (newBrowserView != null) {
			assert(newBrowserView instanceof BrowserView);
			// フォアグランド設定
			((BrowserView) newBrowserView).goToForeground();
			if (doAnimation && oldIndex != newIndex) {
				// The new view starts one parent width to the right when it sits after the old
				// window in the list, or to the left when before, and slides into place over 1000
				// ms; for example moving from index 2 to 3 gives dt = 1.0.
				float dt = (newIndex < oldIndex) ? -1.0f : 1.0f;
				TranslateAnimation ta = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, dt,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				ta.setDuration(1000);
				newBrowserView.startAnimation(ta);
			}
		}
		getActivity().onCurrentBrowserWindowChanged(getCurrentBrowserWindow());
		// 現在のURLを保存する。
		String url = currentBrowserWindow_.getUrl();
		// A window with no URL, such as the null window, records an empty string as lastUrl_.
		if (url == null) {
			url = "";
		}
		BrowserActivity.lastUrl_ = url;
	}

	/**
	 * Private so instances come only from initialize; the engine gets this object as its callback
	 * target.
	 */
	private BrowserApp(BrowserActivity activity) {
		activity_ = activity;
		// ブラウザエンジン
		browserEngine_ = new BrowserEngine(BrowserApp.this);
	}

	/**
	 * ブラウザエンジンを保持する実体クラス。
	 * @return BrowserApp#browserEngine_
	 */
	protected final AbstractBrowserEngine getBrowserEngine() {
		return browserEngine_;
	}

	/** ブラウザアクティビティ */
	private final BrowserActivity getActivity() {
		return activity_;
	}

	/** コールバック処理の抑止 */
	public void suspendProcessCallback() {
		// Events arriving from now on are held, not shown, until resumeProcessCallback.
		suspendProcessCallback_ = true;
	}

	/** コールバック処理の再開 */
	public void resumeProcessCallback() {
		if (suspendProcessCallback_) {
			// The flag is cleared before replaying, otherwise processCallback would just park the
			// same event again.
			suspendProcessCallback_ = false;
			if (suspendedCallbackEvent_ != null) {
				processCallback(suspendedCallbackEvent_);
				// Cleared only after dispatch, and onWindowClosed may already have answered and
				// cleared the parked event while it was waiting.
				suspendedCallbackEvent_ = null;
			}
		}
	}
	
	@Override
	public void onHideGeoLocationPermission(AbstractBrowserWindow window) {
		View view = window.getView();
		// The view both hides and ends its geolocation prompt state, whether or not the window is
		// current.
		if (view != null) {
			assert (view instanceof BrowserView);
			((BrowserView) view).hideGeoLocation();
			((BrowserView) view).endGeoLocation();
		}
	}

	@Override
	public void onShowGeoLocationPermission(AbstractBrowserWindow window, String origin,
			IGeolocationPermissionsCallback callback) {
		View view = window.getView();
		if (view != null) {
			assert (view instanceof BrowserView);
			((BrowserView) view).startGeoLocation(origin, callback);
			// The prompt state is started in every window, but the panel is shown only for the
			// current window so a background page cannot show it over another page.
			if (window == getCurrentBrowserWindow()) {
				((BrowserView) view).showGeoLocation();
			} else {
				((BrowserView) view).hideGeoLocation();
			}
		}
	}
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype,
			long contentLength) {
		getActivity().onDownloadStart(url, userAgent, contentDisposition,
				mimetype, contentLength);
	}
	@Override
	public boolean onShowCustomView(View view, ICustomViewCallback callback) {
		return getActivity().onShowCustomView(view, callback);
	}
	@Override
	public void onHideCustomView() {
		getActivity().onHideCustomView();
	}
	@Override
	public Bitmap getDefaultVideoPoster() {
		return getActivity().getDefaultVideoPoster();
	}

	@Override
	public View getVideoLoadingProgressView() {
		return getActivity().getVideoLoadingProgressView();
	}
	
	private void showWindowLimitDialog(final BrowserWindowOpenEvent event) {
		// The field is assigned before the dialog is shown, so the popup prompt's dismiss listener
		// in processBrowserWindowOpen sees it as non-null and leaves the reply to this dialog.
		windowLimitDialog_ = new AlertDialog.Builder(getContext())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.popup_window_limit_dialog_title)
		.setMessage(R.string.popup_window_limit_dialog_message)
		.setPositiveButton(R.string.common_button_ok,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// windowLimitDialog_ = null にはここでせず、ダイアログが閉じられるタイミングにする
			}
		}).create();
		DialogManager.showDialog(getContext(), windowLimitDialog_,
				new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Replies with no view set, since no window could be opened, then clears the field
				// so the next popup prompt replies normally again.
				event.doReply();
				windowLimitDialog_ = null;
			}
		});
	}

	/** 新しいウィンドウを開くときの、配置位置を取得する */
	private int getLocationToOpenWindow(int indexOfCurrentWindow) {
		// On tablets the new window goes just right of the given index, for example index 2 gives
		// 3; otherwise the given index is used unchanged, including -1 when the window was not
		// found.
		boolean isTabletSize = ActivityUtil.isTabletMode(getActivity());
		int index = indexOfCurrentWindow;
		if (isTabletSize) {
			// タブレット利用時のみ、新規ウィンドウは現在表示中のウィンドウの右側に開く
			index = indexOfCurrentWindow + 1;
		}
		return index;
	}
}
