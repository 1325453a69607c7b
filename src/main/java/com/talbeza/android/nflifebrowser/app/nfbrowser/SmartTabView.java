/*
 * Shows browser windows as items in a WindowView, with a header for the selected item's title,
 * URL, bookmark and close buttons, and a row of page indicators. Adapter position 0 is the search
 * item and maps to window location -2; a position n above 0 maps to window location n-1, and the
 * location methods convert through that rule. Window events from BrowserApp and RSS changes from
 * HotTopicManager refresh the adapter, and most of them also post a short-delayed message whose
 * handler redraws the header and indicators. setup must run first, since the other methods use the
 * view and adapter it creates; destroy drops both observers and releases them.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

public class SmartTabView extends FrameLayout
	implements ITabViewAdapter, BrowserApp.IBrowserWindowObserver, HotTopicManager.IRssDataObserver
{

	private static final String LOGTAG = "nfb";
	/**
	 * One indicator per adapter position; updateIndicator reads entries 0 through
	 * BrowserApp.MAX_WINDOWS, so that constant must stay below this array's length of 9.
	 */
	private static final int INDICATOR_IDS[] = {R.id.indicator_0, R.id.indicator_1,
										R.id.indicator_2, R.id.indicator_3,
										R.id.indicator_4, R.id.indicator_5,
										R.id.indicator_6, R.id.indicator_7,
										R.id.indicator_8};

	/**
	 * Delay in milliseconds, so the redraw runs in a later pass of the message loop rather than
	 * inside the callback that requested it.
	 */
	private static final int UPDATE_DELAY_TIME = 1;
	private static final int UPDATE_ALL_VIEW = 1;

	private BrowserApp browserApp_;
	private WindowAdapter windowAdapter_;
	private WindowView windowView_;
	private ITabViewAdapter.TabViewListener tabViewListener_;
	/**
	 * Uses the looper of the thread that creates the view; pending messages are not merged, so
	 * several requests in a row redraw several times.
	 */
	private final Handler handler_ = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UPDATE_ALL_VIEW:	// 表示を更新する
				updateTitle();
				updateBookmarkButton();
				updateIndicator();
				break;
			default:
				Log.w(LOGTAG, "Unexpected handler message");
				break;
			}
		}
	};

	public SmartTabView(Context context) {
		super(context);
	}
	public SmartTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SmartTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ///////////////////////////////////////////////////////////////////////
	//                         Public methods
	//                  implements ITabViewAdapter
	// --------------------------------------------------------------------
	//
	public void setup(BrowserApp browserApp) {
		// Must run after the child views exist, since it looks them up by id, and before any
		// method that touches windowView_ or windowAdapter_.
		assert browserApp != null;
		browserApp_ = browserApp;
		// Viewの設定.
		windowView_ = (WindowView)findViewById(R.id.gallery);
		windowView_.setFadingEdgeLength(0);
		WindowItemListener windowItemListener = new WindowItemListener();
		windowView_.setOnItemSelectedListener(windowItemListener);
		windowView_.setOnItemClickListener(windowItemListener);
		windowView_.setOnItemLongClickListener(windowItemListener);
		windowView_.setOnSearchRequestedListener(windowItemListener);
		windowAdapter_ = new WindowAdapter(getContext(), browserApp);
		windowView_.setAdapter(windowAdapter_);
		// Both header buttons share the item listener, whose onClick reports the location selected
		// at tap time together with the button id.
		findViewById(R.id.command_bookmark).setFocusable(false);
		((ImageButton)findViewById(R.id.command_bookmark)).setOnClickListener(windowItemListener);
		findViewById(R.id.command_close).setFocusable(false);
		((ImageButton)findViewById(R.id.command_close)).setOnClickListener(windowItemListener);

		// RSSデータの変更をwatchする
		HotTopicManager manager = HotTopicManager.getInstance();
		// Removed only in destroy, so each setup needs a matching destroy.
		manager.registerObserver(this);

		// 初期アイテムを表示する
		notifyDataSetChanged();
	}
	/**
	 * Requires setup first, because browserApp_ is assigned there.
	 */
	public void registerListener(TabViewListener tabViewListener) {
		browserApp_.registerBrowserWindowObserver(this);
		tabViewListener_ = tabViewListener;
	}
	/**
	 * Must come before destroy, which sets browserApp_ to null.
	 */
	public void unregisterListener() {
		tabViewListener_ = null;
		browserApp_.unregisterBrowserWindowObserver(this);
	}
	public void destroy() {
		// Pending updates are dropped first so the handler never runs against the view nulled
		// below.
		handler_.removeMessages(UPDATE_ALL_VIEW);
		if (browserApp_ != null) {
			browserApp_.unregisterBrowserWindowObserver(this);
			browserApp_ = null;
		}
		tabViewListener_ = null;

		// RSSデータの変更監視を解除する
		HotTopicManager manager = HotTopicManager.getInstance();
		manager.unregisterObserver(this);

		if (windowView_ != null) {
			// リソースを解除
			for (int i = 0; i < windowView_.getChildCount(); ++i) {
				WindowItemView view = (WindowItemView)windowView_.getChildAt(i);
				// Clearing each thumbnail drawable's callback stops it from calling back into an
				// item view after destruction.
				view.getImageView().getDrawable().setCallback(null);
			}
			windowView_.destroy();
			windowView_ = null;
		}
		if (windowAdapter_ != null) {
			windowAdapter_.destroy();
			windowAdapter_ = null;
		}
	}
	public int getWindowLocationToOpenWindow() {
		int loc = getSelectedWindowLocation();
		// With the search item selected, new windows open at location 0; otherwise at the selected
		// window, e.g. adapter position 3 gives location 2.
		if (loc == -2) return 0;
		else return loc;
	}
	public int getWindowLocationToLoadUrl() {
		int loc =  getSelectedWindowLocation();
		// Unlike getWindowLocationToOpenWindow, the search item's -2 is passed through, so the
		// caller can tell the search page apart.
		if (loc == -2) return -2;	// 検索画面
		else return loc;
	}
	public void setVisibleWindowLocation(int location) {
		// Inverse of toWindowLocation: location -2 selects position 0, location 2 selects position
		// 3.
		windowView_.setSelection((location == -2) ? 0 : location + 1);
	}
	public void requestUpdateView() {
		handler_.sendMessageDelayed(
				handler_.obtainMessage(UPDATE_ALL_VIEW),
				UPDATE_DELAY_TIME);
	}
	public int getWindowLocationToSearch() {
		return 0;	// 検索は先頭のウィンドウ
	}
	@Override
	public int getFocusedPosition() {
		// Returns the raw adapter position, not a window location, so 0 means the search item.
		return windowView_.getSelectedItemPosition();
	}
	@Override
	public void setFocusedPosition(int position) {
		windowView_.setSelection(position);
	}

	// //////////////////////////////////////////////////////////////////////
	//                      implements IBrowserWindowObserver
	// --------------------------------------------------------------------
	//
	public void onCaptureNewPicture(AbstractBrowserWindow window) {
		// A new capture changes only the thumbnails, so no header redraw is requested.
		notifyDataSetChanged();
	}
	public void onTitleChanged(AbstractBrowserWindow window) {
		notifyDataSetChanged();
		requestUpdateView();
	}
	public void onWindowClosed(AbstractBrowserWindow window) {
		notifyDataSetChanged();
		requestUpdateView();
	}
	public void onWindowOpened(int location, AbstractBrowserWindow window) {
		notifyDataSetChanged();
		requestUpdateView();
	}

	//////////////////////////////////////////////////////////////////////////
	//                      implements IRssDataObserver
	// --------------------------------------------------------------------
	//
	@Override
	public void onRssDataChanged() {
		// ホットトピックのデータが更新された
		// アダプタにホットトピックの変更を通知する
		Log.i(LOGTAG, "onRssDataChanged");
		// Only the adapter is refreshed; the header is not redrawn for RSS changes.
		notifyDataSetChanged();
	}

	// //////////////////////////////////////////////////////////////////////
	//                           Private methods
	// --------------------------------------------------------------------
	//
	private class WindowItemListener
		implements WindowAdapterView.OnItemSelectedListener, WindowAdapterView.OnItemClickListener,
					WindowAdapterView.OnItemLongClickListener, View.OnClickListener,
					WindowAdapterView.OnSearchRequestedListener {

		public void onItemClick(WindowAdapterView<?> parent, View view, int position, long id) {
			WindowItemView itemView = (WindowItemView)view;
			// タップされた対象がウィンドウ・検索でない場合は何もしない
			if (itemView.getType() == WindowItemView.ITEM_TYPE.SEARCH_LIMITED
					|| itemView.getType() == WindowItemView.ITEM_TYPE.TOPIC) {
				// SEARCH items still reach onTabClick, with location -2.
				return;
			}
			// 対象ウィンドウを表示する
			int windowLocation = toWindowLocation(position);
			if (getTabViewListener() != null) {
				getTabViewListener().onTabClick(windowLocation);
			}
		}
		public void onItemSelected(WindowAdapterView<?> parent, View view,
										int position, long id) {
			int windowLocation = toWindowLocation(position);
			if (getTabViewListener() != null) {
				getTabViewListener().onTabSelected(windowLocation);
			}
			// Every selection change also redraws the header and indicators through the delayed
			// message.
			requestUpdateView();
		}
		public boolean onItemLongClick(WindowAdapterView<?> parent, View view,
											int position, long id) {
			WindowItemView itemView = (WindowItemView)view;
			// タップされた対象がウィンドウじゃない場合は何もしない
			if (itemView.getType() != WindowItemView.ITEM_TYPE.WINDOW) {
				// Non-window items report the long click as consumed, as does the case with no
				// listener.
				return true;
			}
			int windowLocation = toWindowLocation(position);
			if (getTabViewListener() != null) {
				return getTabViewListener().onTabLongClick(windowLocation);
			}
			return true;
		}
		/**
		 * The assert fails only when assertions are enabled; otherwise nothing happens.
		 */
		public void onNothingSelected(WindowAdapterView<?> parent) {
			// 未通知
			assert false;
		}
		public void onClick(View view) {
			int windowLocation = getSelectedWindowLocation();
			if (getTabViewListener() != null) {
				getTabViewListener().onTabCommand(windowLocation, view.getId());
			}
		}
		public void onSearchRequested(String keyword) {
			if (getTabViewListener() != null) {
				getTabViewListener().onSearch(keyword);
			}
		}

	}

	private final TabViewListener getTabViewListener() {return tabViewListener_;}

	private void notifyDataSetChanged() {
		windowAdapter_.notifyDataSetChanged();
	}

	private final void updateTitle() {
		// Reads the item selected when the delayed message runs, not the one named in the callback
		// that asked for the update.
		WindowItemView view = (WindowItemView)getWindowView().getSelectedView();
		if (view != null) {
			String title = null;
			String url = null;
			boolean isSearch = false;
			if (view.getType() == WindowItemView.ITEM_TYPE.SEARCH
					|| view.getType() == WindowItemView.ITEM_TYPE.SEARCH_LIMITED) {
				// 検索画面の場合
				isSearch = true;
			} else {
				title = view.getTitle();
				url = view.getUrl();
			}
			// Search items also get the untitled string, but window_title is hidden for them
			// below; a null URL parses to three empty strings.
			if (title == null) title = getResources().getString(R.string.common_title_untitled);
			// URL文字列を分解する
			TabViewUtil.DisplayUri uri = TabViewUtil.parseUrl(url);
			// 反映する
			((TextView)findViewById(R.id.window_title)).setText(title);
			((TextView)findViewById(R.id.window_url_scheme)).setText(uri.getScheme());
			((TextView)findViewById(R.id.window_url_scheme)).setVisibility(isSearch ? View.INVISIBLE : View.VISIBLE);
			((TextView)findViewById(R.id.window_url_host)).setText(uri.getHost());
			((TextView)findViewById(R.id.window_url_host)).setVisibility(isSearch ? View.INVISIBLE :  View.VISIBLE);
			((TextView)findViewById(R.id.window_url_path)).setText(uri.getPath());
			((TextView)findViewById(R.id.window_url_path)).setVisibility(isSearch ? View.INVISIBLE :  View.VISIBLE);
			((TextView)findViewById(R.id.window_title_search)).setVisibility(isSearch ? View.VISIBLE : View.INVISIBLE);

			// タイトルの切り替え
			if(view.getType() == WindowItemView.ITEM_TYPE.TOPIC){
				// Topic items hide the window header and both buttons and show the search header
				// instead.
				findViewById(R.id.msn_window).setVisibility(View.INVISIBLE);
				findViewById(R.id.window_title).setVisibility(View.INVISIBLE);
				findViewById(R.id.msn_search).setVisibility(View.VISIBLE);
				findViewById(R.id.command_close).setVisibility(View.INVISIBLE);
				findViewById(R.id.command_bookmark).setVisibility(View.INVISIBLE);
			}else{
				findViewById(R.id.msn_window).setVisibility(View.VISIBLE);
				findViewById(R.id.window_title).setVisibility(isSearch? View.INVISIBLE : View.VISIBLE);
				findViewById(R.id.msn_search).setVisibility(View.INVISIBLE);
				findViewById(R.id.command_close).setVisibility(isSearch ? View.INVISIBLE : View.VISIBLE);
				findViewById(R.id.command_bookmark).setVisibility(isSearch ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	private final void updateBookmarkButton() {
		WindowItemView view = (WindowItemView)getWindowView().getSelectedView();
		boolean selected = false;
		if (view != null) {
			final String url = view.getUrl();
			// The button is selected only when a bookmark matches the selected item's URL; with
			// nothing selected it is cleared.
			selected = BookmarkManager.getInstance().getBookmarkDataByUrl(url) != null;
		}
		((ImageButton)findViewById(R.id.command_bookmark)).setSelected(selected);
	}

	private final void updateIndicator() {
		final int windowCount = getWindowView().getCount();
		final int MAX = BrowserApp.MAX_WINDOWS;
		final int selectedIndex = getWindowView().getSelectedItemPosition();
		// Runs MAX+1 times, one indicator per adapter position. Indicator i is enabled while i is
		// below the count, e.g. with a count of 3, indicators 0 to 2 are enabled and the rest
		// disabled; only the one at the selected position is marked selected.
		for (int i = 0; i <= MAX; ++i) {
			final int id = INDICATOR_IDS[i];
			final boolean visible = i < windowCount;
			final boolean selected = i == selectedIndex;
			ImageView indicator = (ImageView)findViewById(id);
			indicator.setEnabled(visible);
			indicator.setSelected(selected);
		}
	}

	private final WindowView getWindowView() {return windowView_;}
	private final int toWindowLocation(int adapterPosition) {
		// Position 0 maps to -2; position 1 is window 0 and position 4 is window 3.
		return adapterPosition == 0 ? -2 : adapterPosition - 1;
	}
	private final int getSelectedWindowLocation() {
		int index = windowView_.getSelectedItemPosition();
		return toWindowLocation(index);
	}
}
