/*
 * Runs a navigation screen that shows a tab strip of open browser windows above a GL-drawn list
 * surface, which switches among history, bookmark and scrapbook adapters and swaps in a matching
 * command bar. onCreate builds the tab view, the three anonymous adapters, the search button and
 * the surface, then may start a one-time bookmark import. Bookmark and history changes arrive
 * through listeners that are registered in onResume and removed in onPause; each handler refreshes
 * adapters, requests a render, then updates the command bar and the empty-list text. The screen
 * closes by setting a result, either a chosen window index or a search request with location and
 * focus, and finishing. isInImportBookmarkMode_ keeps the bookmark listener off while the
 * background import runs.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.DialogResult;
import com.talbeza.android.nflifebrowser.util.Log;

public class MsnActivity extends Activity implements View.OnClickListener,
                                                     BookmarkManager.OnChangedListener,
                                                     HistoryManager.OnChangedListener,
                                                     ITabViewAdapter.TabViewListener
{
	//-------------------------------------------- public
	public static final int RESULT_SELECT_WINDOW = 1;
	/**
	 * RESULT_SELECT_WINDOW comes back from onTabClick with the picked window index under "index".
	 * RESULT_SELECT_SEARCH comes from setResultSelectSearch with the search location and focused
	 * position, plus a keyword when onSearch triggered it.
	 */
	public static final int RESULT_SELECT_SEARCH = 2;
	public static final int RESULT_SELECT_BACK   = 3;
	/**
	 * EXTRA_SEARCH_LOCATION is the same "index" key that onTabClick writes literally. onResume
	 * also reads it from the launching intent to find the window a search was started from.
	 */
	public static String    EXTRA_SEARCH_LOCATION  = "index";
	public static String    EXTRA_FOCUSED_POSITION = "focusedPosition";
	public static String    EXTRA_SEARCH_KEYWORD   = "keyword";

	private static final String  LOGTAG                          = "nfb";
	private static final String  KEY_IMPORT_BOOKMARK_VERSION     = "import_bookmark_version";
	private static final String  KEY_IS_FIRST_BOOT               = "is_first_boot";
	/**
	 * When the version stored in preferences is lower than this value, importBookmarkIfNeeded
	 * takes the import path on the next onCreate. The stored value reads as 0 when absent, so a
	 * fresh install always imports.
	 */
	private        static final int     IMPORT_BOOKMARK_VERSION          = 5;
	/**
	 * The preferences file name is the package name with this suffix appended.
	 */
	private         static final String  SHARED_PREFERENCE_NAME           = "_msn_activity_preferences";

	/*
	 * アプリ側ページアダプタ インターフェース
	 */
	interface IMsnAdapter
	{
		/**
		 * This layout is inflated into the command bar when the adapter becomes current.
		 * setCommandBar only wires the bookmark, history and scrap layouts.
		 */
		public int getCommandBarLayoutId();
		public boolean isEmpty();

		public int getCount();
		public AbstractMsnItem getItem(int index, AbstractMsnItem convertView);
		/**
		 * Called with the tapped row. In the history adapter, isMaFunction toggles that page's
		 * bookmark instead of opening it.
		 */
		public void onTap(int index, boolean isMaFunction);
		/**
		 * Reports the first visible row. Only the history adapter uses it, to keep the date filter
		 * label in step with scrolling.
		 */
		public void onScrollChanged(int firstVisibleItem);

		public void registerDataSetObserver(IMsnDataSetObserver observer);
		public void unregisterDataSetObserver();
		public void notifyDataSetChanged();
	}

	interface IMsnDataSetObserver
	{
		public void onChanged();
	}

	/*
	 * member variables
	 */
	// TabViewAdapter.
	private                         ITabViewAdapter         tabView_                = null;
	/**
	 * Holds a string resource id with two jobs. It selects the history ordering (most visited
	 * gives VISITS, anything else gives DATE) and it is shown as the filter label.
	 * updateCommandBar overwrites it from the date of the top visible row.
	 */
	private                         int                     historyFilterId_        = R.string.history_menu_order_time_today;
	/**
	 * Stays -1 until the first setCommandBar call. updateCommandBar and updateNoItemText branch on
	 * it, so neither does anything meaningful before a command bar exists.
	 */
	private                         int                     commandbarId_           = -1;
	/**
	 * Index of the first visible history row, set by scrolling and by changeHistoryFilter.
	 */
	private                         int                     historyHeadIndex_       = 0;
	/**
	 * Set from the import task's onPreExecute until its onPostExecute handles OK or STOP. While it
	 * is set, onResume leaves the bookmark listener unregistered and onDestroy cancels the import.
	 */
	private                         boolean                 isInImportBookmarkMode_ = false;
	// OpenGL SurfaceView.
	private                         ListSurfaceView         surface_                = null;
	// IMsnAdapter
	private                         BookmarkAdapter         bookmarkAdapter_        = null;
	private                         HistoryAdapter          historyAdapter_         = null;
	private                         ScrapAdapter            scrapAdapter_           = null;
	private                         MsnSearchButton         searchButton_           = null;
	// Whether this activity is initialized or not.
	private                         boolean                 isInitialized_          = false;
	//-------------------------------------------- public method

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The screen is built only when DebugChecker has an instance. Otherwise isInitialized_
		// stays false and the activity finishes, and onDestroy relies on that flag to skip
		// teardown.
		if (DebugChecker.getInstance() != null) {
			isInitialized_ = true;

			setContentView(R.layout.multisitenavigation);
			tabView_ = (ITabViewAdapter)findViewById(R.id.tab_view);
			// The tab view is set up with the browser app before this activity registers as its
			// listener.
			getTabView().setup(getBrowserApp());
			getTabView().registerListener(this);
			int windowLocation = -2; // -2 is the location index of the search button.
			// Searches the engine's window list for the current window. If none matches, the tab
			// view stays at the search button position -2.
			AbstractBrowserWindow currentWindow = getBrowserApp().getCurrentBrowserWindow();
			for (int i = 0; i < getBrowserApp().getBrowserWindowCount(); i++) {
				if (currentWindow == getBrowserApp().getBrowserEngine().getBrowserWindowList().get(i)) {
					windowLocation = i;
					break;
				}
			}
			getTabView().setVisibleWindowLocation(windowLocation);

			// These shared item resources are released by finalizeResources in onDestroy.
			AbstractMsnItem.initializeResources(getResources());

			historyHeadIndex_ = 0;
			// Reapplies the ordering for the stored filter. historyFilterId_ starts at the today
			// filter, so a new activity orders history by date.
			if (historyFilterId_ == R.string.history_menu_order_most_visited) {
				HistoryManager.getInstance().setOrderType(HistoryManager.OrderType.VISITS);
			} else {
				HistoryManager.getInstance().setOrderType(HistoryManager.OrderType.DATE);
			}

			// On scroll, the history adapter records the head row and refreshes the label. On tap
			// it either toggles the bookmark for that page or opens the page in a new window.
			historyAdapter_ = new HistoryAdapter() {
				@Override
				public void onScrollChanged(int firstVisibleItem) {
					historyHeadIndex_ = firstVisibleItem;
					updateCommandBar();
				}
				@Override
				public void onTap(int index, boolean isMaFunction) {
					HistoryData data = getHistoryData(index);
					if (isMaFunction) {
						// An existing bookmark is found by URL and deleted; if the lookup returns
						// null, nothing is deleted. Otherwise a bookmark is created with the page
						// thumbnail, and any exception is only logged.
						if (data.isBookmarked()) {
							BookmarkData bookmarkData = getBookmarkManager().getBookmarkDataByUrl(data.getUrl());
							if (bookmarkData != null) {
								int id = bookmarkData.getId();
								getBookmarkManager().delete(id);
							}
						} else {
							try {
								getBookmarkManager().create(data.getTitle(), data.getUrl(), data.getThumbnailBitmap());
							} catch (Exception e) {
								Log.w(LOGTAG, e.toString());
							}
						}
					} else {
						requestOpenWindow(data.getUrl());
					}
				}
			};

			bookmarkAdapter_ = new BookmarkAdapter() {
				@Override
				public void onScrollChanged(int firstVisibleItem) {
				}
				@Override
				public void onTap(int index, boolean isMaFunction) {
					BookmarkData data = getBookmarkData(index);
					String url = data.getUrl();
					// A javascript: URL is run inside an existing window through requestLoadUrl
					// instead of opening a new window.
					if (URLUtil.isJavaScriptUrl(url)) {
						requestLoadUrl(url);
					} else {
						requestOpenWindow(url);
					}
				}
			};

			scrapAdapter_ = new ScrapAdapter() {
				@Override
				public void onScrollChanged(int firstVisibleItem) {
				}
				@Override
				public void onTap(int index, boolean isMaFunction) {
					// Open the scrapbook in edit mode.
					ScrapbookData data = getScrapbookData(index);
					// A null scrapbook is ignored. Otherwise ScrapbookActivity opens in edit mode
					// with the scrapbook id in the "ID" extra.
					if (data != null) {
						Intent intent = new Intent(getApplicationContext(), ScrapbookActivity.class);
						intent.setAction(Intent.ACTION_EDIT);
						intent.putExtra("ID", data.getId());
						startActivity(intent);
					}
				}
			};

			searchButton_ = (MsnSearchButton)findViewById(R.id.msn_search);
			searchButton_.setup(getBrowserApp());
			searchButton_.setOnClickListener(this);

			// This must run after the three adapters exist, because setGLSurface hands them to the
			// surface as an array.
			setGLSurface();

			importBookmarkIfNeeded();
		} else {
			// Not initialized, just finish MsnActivity.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Set empty view here.
		setContentView(new View(this));
		super.onDestroy();

		// Teardown happens only if onCreate built the screen. Clearing the flag first also stops a
		// still-running import's onPostExecute from re-registering the listener or refreshing
		// views.
		if (isInitialized_) {
			isInitialized_ = false;

			// unregisters all listeners to clear all resource.
			getBookmarkManager().unregisterOnChangedListener(this);
			HistoryManager.getInstance().unregisterOnVisitHistoryListChangedListener(this);

			if (isInImportBookmarkMode_) {
				// Cancels an import that has not reached onPostExecute yet.
				getBookmarkManager().cancelImportBookmark();
			}

			AbstractMsnItem.finalizeResources();

			// Each component is destroyed and then nulled, so nothing here is released twice.
			if (tabView_ != null) {
				tabView_.unregisterListener();
				tabView_.destroy();
				tabView_ = null;
			}
			if (surface_ != null) {
				surface_.destroy();
				surface_ = null;
			}
			if (bookmarkAdapter_ != null) {
				bookmarkAdapter_.destroy();
				bookmarkAdapter_ = null;
			}
			if (historyAdapter_ != null) {
				historyAdapter_.destroy();
				historyAdapter_ = null;
			}
			if (scrapAdapter_ != null) {
				scrapAdapter_.destroy();
				scrapAdapter_ = null;
			}
			if (searchButton_ != null) {
				searchButton_.destroy();
				searchButton_ = null;
			}
		}
	}

	// Menu creation.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.msn_option, menu);
		return true;
	}

	// Menu update.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Item states come from ActivityUtil before the default preparation runs.
		ActivityUtil.updateMenuItems(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true even for ids not handled here.
		switch (item.getItemId()) {
			case R.id.command_lock_unlock:
				ActivityUtil.toggleOrientationLockMode(this);
				break;
			case R.id.command_preferences:
				startActivity(new Intent(this, PreferenceActivity.class));
				break;
			case R.id.command_help:
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isConsumed = true;
		// Back with no usable current window sends the whole task to the background and consumes
		// the key. Back with a usable window falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getBrowserApp().hasAvailableCurrentBrowserWindow()) {
			moveTaskToBack(true);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			BrowserActivity.getDataSender().onUserAction("msn-search-key");
			// The search key behaves like the search button, but only below MAX_WINDOWS; at the
			// limit a toast is shown and the activity stays.
			if (getBrowserApp().getBrowserWindowCount() < BrowserApp.MAX_WINDOWS) {
				// Detaches the tab view listener before the result is set and the activity
				// finishes.
				getTabView().unregisterListener();
				setResultSelectSearch();
				finish();
			} else {
				displayNotification(getString(R.string.msn_window_limit));
			}
		} else {
			// In debug mode, digit keys open the bookmark at that position; for example, KEYCODE_3
			// opens position 3 only if at least four bookmarks are listed. The key is still passed
			// on to the default handling afterwards.
			if (DebugChecker.getInstance().isDebug()) {
			  	if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
					int position = keyCode - KeyEvent.KEYCODE_0;
					BookmarkData data = position < bookmarkAdapter_.getCount() ? bookmarkAdapter_.getBookmarkData(position) : null;
					if (data != null) {
						String url = data.getUrl();
						if (URLUtil.isJavaScriptUrl(url)) {
							requestLoadUrl(url);
						} else {
							requestOpenWindow(url);
						}
					}
			  	}
			}
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}

	// BookmarkManager.OnChangedListener
	@Override
	public void onBookmarkCreated(BookmarkData data)
	{
		// Every bookmark callback funnels into the same full refresh.
		notifyBookmarkItemChanged();
	}

	@Override
	public void onBookmarkDeleted(BookmarkData data)
	{
		notifyBookmarkItemChanged();
	}

	@Override
	public void onBookmarkUpdated(BookmarkData data1, BookmarkData data2)
	{
		notifyBookmarkItemChanged();
	}

	@Override
	public void onBookmarkFilterChanged()
	{
		// A filter change also scrolls the list back to its first row.
		bookmarkAdapter_.notifyDataSetChanged();
		getListSurface().scrollCurrentList(0);
		getListSurface().requestRender();
		updateCommandBar();
		updateNoItemText();
	}

	// HistoryManager.OnChangedListener
	@Override
	public void onVisitHistoryAdded(HistoryData newData)
	{
		notifyHistoryChanged();
	}

	@Override
	public void onVisitHistoryOrderChanged()
	{
	}

	@Override
	public void onVisitHistoryCleared()
	{
		notifyHistoryChanged();
	}

	public void requestOpenWindow(String url)
	{
		// Opens the URL at the location the tab view chooses. The Handler, created on the UI
		// thread, moves the tab view to that location 100 ms later. At the window limit only a
		// toast is shown.
		if (getBrowserApp().getBrowserWindowCount() < BrowserApp.MAX_WINDOWS) {
			final int windowLocation = getTabView().getWindowLocationToOpenWindow();
			getBrowserApp().openWindow(url, windowLocation);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
	        	public void run() {
					getTabView().setVisibleWindowLocation(windowLocation);
				}
			}, 100);
		} else {
			displayNotification(getString(R.string.msn_window_limit));
		}
	}

	// OnClickListner
	@Override
	public void onClick(View view)
	{
		// Handles the command bar buttons and the search button. Every view id that reaches here
		// must be one of the listed cases.
		switch (view.getId()) {
		case R.id.bookmark_edit:
			// The edit dialog opens only when the current filter lists bookmarks. On dismiss,
			// whatever filter type the dialog holds is written back to the manager.
			if (bookmarkAdapter_.getCount() > 0) {
				final BookmarkDialog dialog = new BookmarkDialog(this, getBookmarkManager().getFilterType());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dismissedDialog) {
						getBookmarkManager().setFilterType(dialog.getFilterType());
					}
				});
				dialog.show();
			}
			break;
		case R.id.bookmark_filter:
			if (bookmarkAdapter_.getCount() > 0) {
				(new BookmarkFilterDialog(this, BookmarkManager.getInstance().getFilterType()) {
					// BookmarkFilterDialog.onSelected()
					@Override
					protected void onSelected(int filterType)
					{
						// Only a filter different from the current one is written back.
						if (getBookmarkManager().getFilterType() != filterType) {
							getBookmarkManager().setFilterType(filterType);
						}
					}
				}).show();
			}
			break;
		case R.id.settings:
			startActivity(new Intent(this, PreferenceActivity.class));
			break;
		case R.id.history_clear: {
			// Skips the confirmation when DialogManager reports a dialog already showing for this
			// activity. Cancelling the dialog leaves the history untouched.
			if (!DialogManager.isShowing(this)) {
				AlertDialog dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.history_clear_confirm_title)
						.setMessage(R.string.history_clear_confirm_message)
						.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HistoryManager.getInstance().clear();
							}
						})
						.setNegativeButton(R.string.common_button_cancel, null)
						.create();
				DialogManager.showDialog(this, dialog, null);
			}
			break;
		}
		case R.id.history_filter:
			if (historyAdapter_.getCount() > 0) {
				(new HistoryFilterDialog(this, historyFilterId_) {
					// HistoryFilterDialog.onSelected()
					@Override
					public void onSelected(int resId)
					{
						changeHistoryFilter(resId);
					}
				}).show();
			}
			break;
		case R.id.msn_search:
			// Sets the search result, including location and focus, before this activity finishes.
			setResultSelectSearch();
			getTabView().unregisterListener();
			BrowserActivity.getDataSender().onUserAction("msn-search-button");
			finish();
			break;
		case R.id.scrap_edit:
			startActivity(new Intent(this, ScrapbookEditActivity.class));
			break;
		case R.id.scrap_new: {
			Intent intent = new Intent(getApplicationContext(), ScrapbookActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			startActivity(intent);
			break;
		}
		default:
			assert(false);
			break;
		}
	}

	// TabViewListener
	@Override
	public void onTabCommand(int windowLocation, int commandId) {
		AbstractBrowserWindow browserWindow = null;
		// A location outside the window list leaves browserWindow null, so both commands then do
		// nothing.
		if (isValidWindowLocation(windowLocation)) {
			browserWindow = getBrowserApp().getBrowserEngine().getBrowserWindowList().get(windowLocation);
		}
		if (commandId == R.id.command_bookmark) {
			// Bookmark / Unbookmark toggle.
			if (browserWindow != null) {
				try {
					// A true return from toggleBookmark means the bookmark was added, false means
					// it was removed. A failure is only logged at debug level, with no toast.
					if (getBrowserApp().toggleBookmark(browserWindow)) {
						displayNotification(getString(R.string.multiwindows_bookmark_added_message));
					} else {
						displayNotification(getString(R.string.multiwindows_bookmark_removed_message));
					}
				} catch (Exception exception) {
					Log.d(LOGTAG, exception.toString());
				}
			}
		} else if (commandId == R.id.command_close) {
			// Close Window.
			if (browserWindow != null) {
				getBrowserApp().getBrowserEngine().closeBrowserWindow(browserWindow);
			}
		}
	}

	@Override
	public void onTabSelected(int windowLocation) {
	}

	@Override
	public void onTabClick(int windowLocation) {
		boolean terminateActivity = false;
		// -2 is the search button position. A valid index returns RESULT_SELECT_WINDOW with that
		// index. Any other value, such as -1, leaves the activity open.
		if (windowLocation == -2) {
			// Search selected.
			setResultSelectSearch();
			terminateActivity = true;
			BrowserActivity.getDataSender().onUserAction("msn-search-button");
		} else if (isValidWindowLocation(windowLocation)) {
			// Back to Browser with selected window.
			Intent data = new Intent();
			data.putExtra("index", windowLocation);
			setResult(RESULT_SELECT_WINDOW, data);
			terminateActivity = true;
		}
		if (terminateActivity) {
			getTabView().unregisterListener();
			finish();
		}
	}

	@Override
	public boolean onTabLongClick(int windowLocation) {
		// Confirm close all windows, and close if yes.
		if (isValidWindowLocation(windowLocation)) {
			new AlertDialog.Builder(this)
	                .setMessage(R.string.msn_close_all_windows_message)
	                .setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Always takes index 0 and rereads the list. The loop relies on each
	                    	// close removing that window, and it ends when the list is empty.
	                    	while (getBrowserApp().getBrowserEngine().getBrowserWindowList().size() > 0) {
								AbstractBrowserWindow browserWindow = getBrowserApp().getBrowserEngine().getBrowserWindowList().get(0);
								getBrowserApp().getBrowserEngine().closeBrowserWindow(browserWindow);
	                    	}
	                    }
	                })
	                .setNegativeButton(R.string.common_button_cancel, null)
	                .show();
		}
		// Reports the long press as handled even for an invalid location.
		return true;
	}

	@Override
	public void onSearch(String searchText) {
		if (getBrowserApp().getBrowserWindowCount() < BrowserApp.MAX_WINDOWS) {
			// The keyword is added to the same Intent object that setResultSelectSearch passed to
			// setResult, so the caller receives it with the location and focus.
			Intent data = setResultSelectSearch();
			data.putExtra(EXTRA_SEARCH_KEYWORD, searchText);
			getTabView().unregisterListener();
			finish();
		} else {
			displayNotification(getString(R.string.msn_window_limit));
		}
	}

	// Event handling.
	@Override
	public void onResume()
	{
		super.onResume();
		// The engine paused in onPause is resumed here.
		getBrowserApp().resumeEngine();

		// isInImportBookmarkMode_ means we are importing bookmark.
		// The import task registers the listener itself when it is done.
		if (!isInImportBookmarkMode_) {
			getBookmarkManager().registerOnChangedListener(this);
		}
		HistoryManager.getInstance().registerOnVisitHistoryListChangedListener(this);
		// All three adapters are refreshed because their data may have changed while the activity
		// was paused.
		historyAdapter_.notifyDataSetChanged();
		bookmarkAdapter_.notifyDataSetChanged();
		scrapAdapter_.notifyDataSetChanged();
		getTabView().requestUpdateView();
		getListSurface().onResume();
		HotTopicManager.getInstance().onResume();

		// Close blank windows, restoring the focused position for the search window.
		int searchWindowLocation = -1; // Original state is invalid window location.
		// getIntent is the intent that launched this activity, so the location compared below is
		// the one the search started from; -1 matches no window.
		if (getIntent() != null) {
			searchWindowLocation = getIntent().getIntExtra(EXTRA_SEARCH_LOCATION, searchWindowLocation);
		}
		// The loop runs from last to first, so closing a window never shifts an index still to be
		// checked. A window counts as blank when its URL is null and its progress is 100. For
		// example, with windows 0 to 3, window 2 blank and a search location of 2, the focus saved
		// in EXTRA_FOCUSED_POSITION is restored and window 2 is closed.
		for (int i = getBrowserApp().getBrowserWindowCount() - 1; 0<= i; i--) {
			AbstractBrowserWindow checkTarget = getBrowserApp().getBrowserEngine().getBrowserWindowList().get(i);
			if (checkTarget.getUrl() == null && checkTarget.getProgress() == 100) {
				if (i == searchWindowLocation) {
					int focusedPosition = getIntent().getIntExtra(EXTRA_FOCUSED_POSITION, 0);
					getTabView().setFocusedPosition(focusedPosition);
				}
				getBrowserApp().getBrowserEngine().closeBrowserWindow(checkTarget);
			}
		}

		// The command bar and empty text are refreshed after the blank windows are closed.
		updateCommandBar();
		updateNoItemText();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Listeners are removed here and re-added in onResume, so no list updates arrive while
		// paused.
		getBookmarkManager().unregisterOnChangedListener(this);
		HistoryManager.getInstance().unregisterOnVisitHistoryListChangedListener(this);
		// One more render is requested before the surface pauses.
		getListSurface().requestRender();
		getListSurface().onPause();
		getBrowserApp().pauseEngine();
		HotTopicManager.getInstance().onPause();
	}

	// Notification
	private void notifyBookmarkItemChanged()
	{
		// The history adapter is refreshed too, because history rows carry bookmark state, which
		// the history tap handler reads through isBookmarked.
		getTabView().requestUpdateView();
		historyAdapter_.notifyDataSetChanged();
		bookmarkAdapter_.notifyDataSetChanged();
		getListSurface().requestRender();
		if (bookmarkAdapter_.getCount() == 0
			&& getBookmarkManager().getFilterType() != -2)
		{
			// No bookmark left under the current filter; fall back to filter type -2.
			getBookmarkManager().setFilterType(-2);
		}
		updateCommandBar();
		updateNoItemText();
	}

	private void notifyHistoryChanged()
	{
		historyAdapter_.notifyDataSetChanged();
		getListSurface().requestRender();
		updateCommandBar();
		updateNoItemText();
	}

	// setGLSurface.
	private void setGLSurface()
	{
		// Clears the screen frame and adds a new surface. Its override reinstalls the command bar
		// whenever the current adapter changes. The adapter order is history, bookmark, scrap.
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.screen);
		frameLayout.removeAllViews();
		ListSurfaceView view = new ListSurfaceView(this) {
			@Override
			protected void onCurrentAdapterChanged(IMsnAdapter adapter)
			{
				setCommandBar(adapter.getCommandBarLayoutId());
			}
		};
		if (view != null) {
			view.setAdapter(new IMsnAdapter[] {historyAdapter_, bookmarkAdapter_, scrapAdapter_});
			frameLayout.addView(view);
			surface_ = view;
		}
	}

	private ListSurfaceView getListSurface()
	{
		return surface_;
	}

	// Notification.
	private void displayNotification(String text)
	{
		// Shows a short toast with a custom layout, centred on screen, holding the given text.
		LayoutInflater factory = getLayoutInflater();
		View toastView = factory.inflate(R.layout.msn_notification, null);
		((TextView)toastView.findViewById(R.id.msn_notification_text)).setText(text);
		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(toastView);
		toast.show();
	}

	// CommandBar.
	private void setCommandBar(int itemId)
	{
		FrameLayout commandBarLayout = (FrameLayout)findViewById(R.id.commandbar);
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commandBarLayout.removeAllViews();
		// commandbarId_ is stored before inflating, so the updateCommandBar and updateNoItemText
		// calls at the end follow the new layout. Buttons are made non-focusable and send their
		// clicks to onClick.
		commandbarId_ = itemId;
		View view = factory.inflate(itemId, null);

		if (itemId == R.layout.bookmark_commandbar) {
			view.findViewById(R.id.bookmark_edit).setEnabled(true);
			view.findViewById(R.id.bookmark_edit).setFocusable(false);
			((Button)view.findViewById(R.id.bookmark_edit)).setOnClickListener(this);
			view.findViewById(R.id.bookmark_filter).setOnClickListener(this);
			view.findViewById(R.id.settings).setEnabled(true);
			view.findViewById(R.id.settings).setFocusable(false);
			((Button)view.findViewById(R.id.settings)).setOnClickListener(this);
		} else if (itemId == R.layout.history_commandbar) {
			view.findViewById(R.id.history_clear).setEnabled(true);
			view.findViewById(R.id.history_clear).setFocusable(false);
			((Button)view.findViewById(R.id.history_clear)).setOnClickListener(this);
			view.findViewById(R.id.history_filter).setOnClickListener(this);
			view.findViewById(R.id.settings).setEnabled(true);
			view.findViewById(R.id.settings).setFocusable(false);
			((Button)view.findViewById(R.id.settings)).setOnClickListener(this);
		} else if (itemId == R.layout.scrap_commandbar) {
			view.findViewById(R.id.scrap_edit).setEnabled(true);
			view.findViewById(R.id.scrap_edit).setFocusable(false);
			((Button)view.findViewById(R.id.scrap_edit)).setOnClickListener(this);
			view.findViewById(R.id.scrap_new).setEnabled(true);
			view.findViewById(R.id.scrap_new).setFocusable(false);
			((Button)view.findViewById(R.id.scrap_new)).setOnClickListener(this);
		} else {
			assert(false);
		}

		commandBarLayout.addView(view);
		updateCommandBar();
		updateNoItemText();
	}

	private void updateCommandBar()
	{
		// Reads views inside the command bar frame. It assumes the inflated layout matches
		// commandbarId_, which setCommandBar guarantees.
		FrameLayout commandBarLayout = (FrameLayout)findViewById(R.id.commandbar);
		int itemId = commandbarId_;
		if (itemId == R.layout.bookmark_commandbar)
		{
			String text = BookmarkManager.getInstance().getCurrentFilterText();
			((TextView)commandBarLayout.findViewById(R.id.bookmark_filter_text)).setText(text);
			commandBarLayout.findViewById(R.id.bookmark_edit).setEnabled(bookmarkAdapter_.getCount() > 0);
		} else if (itemId == R.layout.history_commandbar) {
			commandBarLayout.findViewById(R.id.history_clear).setEnabled(true);
			int resId = historyFilterId_;
			// For date filters the label follows the top visible row: that row's date is mapped to
			// a filter id, which is also stored. With most visited, or a head index outside the
			// list (such as an empty history), the stored id is used unchanged.
			if (historyFilterId_ != R.string.history_menu_order_most_visited
				&& historyHeadIndex_ >= 0 && historyHeadIndex_ < historyAdapter_.getCount())
			{
				long time = historyAdapter_.getHistoryData(historyHeadIndex_).getDate();
				resId = HistoryFilterDialog.getFilterIdFromTime(time);
				historyFilterId_ = resId;
			}
			String text = getResources().getString(resId);
			((TextView)commandBarLayout.findViewById(R.id.history_filter_text)).setText(text);
			commandBarLayout.findViewById(R.id.history_clear).setEnabled(historyAdapter_.getCount() > 0);
		} else if (itemId == R.layout.scrap_commandbar) {
			commandBarLayout.findViewById(R.id.scrap_edit).setEnabled(scrapAdapter_.getCount() > 0);
			// Creating a new scrapbook is disabled once the count reaches MAX_SCRAPBOOK_NUMBER.
			commandBarLayout.findViewById(R.id.scrap_new).setEnabled(
				ScrapManager.getInstance().getScrapbookCount() >= ScrapManager.MAX_SCRAPBOOK_NUMBER ? false : true);
		} else {
			assert(false);
		}
	}

	private void updateNoItemText()
	{
		// The message appears only when the list behind the current command bar is empty.
		// INVISIBLE keeps the view's layout space.
		TextView noItemTextView = (TextView)findViewById(R.id.no_item);
		int itemId = commandbarId_;
		if (itemId == R.layout.bookmark_commandbar && bookmarkAdapter_.getCount() == 0) {
			noItemTextView.setVisibility(View.VISIBLE);
			noItemTextView.setText(getText(R.string.bookmark_list_no_bookmarks));
		} else if (itemId == R.layout.history_commandbar && historyAdapter_.getCount() == 0) {
			noItemTextView.setVisibility(View.VISIBLE);
			noItemTextView.setText(getText(R.string.history_list_no_history));
		} else if (itemId == R.layout.scrap_commandbar && scrapAdapter_.getCount() == 0) {
			noItemTextView.setVisibility(View.VISIBLE);
			noItemTextView.setText(getText(R.string.scrapbook_no_scrapbook));
		} else {
			noItemTextView.setVisibility(View.INVISIBLE);
		}
	}

	// History Filter.
	private void changeHistoryFilter(int historyFilterId)
	{
		historyFilterId_ = historyFilterId;
		HistoryManager historyManager = HistoryManager.getInstance();
		if (historyFilterId_ == R.string.history_menu_order_most_visited)
		{
			historyManager.setOrderType(HistoryManager.OrderType.VISITS);
		} else {
			historyManager.setOrderType(HistoryManager.OrderType.DATE);
		}

		// Refresh the history order first, then scroll to the head of the selected filter.
		historyAdapter_.notifyDataSetChanged();

		// Finds the first row dated at or before the filter's upper time, which assumes a
		// newest-first date order. For example, with upper time T and rows dated T+50, T+10 and
		// T-5, the diffs are 50, 10 and -5, giving head index 2. If every row is newer, the head
		// stays at 0.
		historyHeadIndex_ = 0;
		if (historyFilterId_ != R.string.history_menu_order_most_visited) {
			long upperTimeStamp = HistoryFilterDialog.getUpperTimeFromFilterId(historyFilterId_);
			for (int i = 0; i < historyAdapter_.getCount(); i++) {
				long diff = historyAdapter_.getHistoryData(i).getDate() - upperTimeStamp;
				if (0 < diff) {
					continue;
				} else {
					historyHeadIndex_ = i;
					break;
				}
			}
		}
		// Scrolls to the computed head, then refreshes the label, the empty text and the drawing.
		getListSurface().scrollCurrentList(historyHeadIndex_);
		updateCommandBar();
		updateNoItemText();
		getListSurface().requestRender();
	}

	private void importBookmark(final boolean importSystemBrowserBookmark)
	{
		// The progress dialog is shown only for a system bookmark import. Dismissing it, including
		// through its stop button, calls stopImportBookmark.
		final ProgressDialog dialog = new ProgressDialog(this);
		(new AsyncTask<Void, Void, Integer>() {
			protected void onPreExecute() {
				if (importSystemBrowserBookmark) {
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setTitle(R.string.import_bookmark_importing_title);
					dialog.setMessage(getString(R.string.import_bookmark_importing_message));
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.import_bookmark_importing_button_stop), (DialogInterface.OnClickListener)null);
					// Stop importing when the dialog is dismissed.
					DialogManager.showDialog(MsnActivity.this, dialog, new DialogInterface.OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							getBookmarkManager().stopImportBookmark();
						}
					});
				}
				// The bookmark listener stays off from here until onPostExecute, which
				// re-registers it and does a single refresh.
				isInImportBookmarkMode_ = true;
				getBookmarkManager().unregisterOnChangedListener(MsnActivity.this);
			}
			// Runs off the UI thread. The system import is optional, but default bookmarks are
			// always imported, and the returned code comes only from the system import.
			protected Integer doInBackground(Void... aValues) {
				int result = BookmarkManager.IMPORT_RESULT_OK;
				if (importSystemBrowserBookmark) {
					result = getBookmarkManager().importSystemBookmark(MsnActivity.this);
				}
				getBookmarkManager().importDefaultBookmark();
				return result;
			}
			protected void onPostExecute(Integer result) {
				switch (result) {
				case BookmarkManager.IMPORT_RESULT_OK:
				case BookmarkManager.IMPORT_RESULT_STOP:
					isInImportBookmarkMode_ = false;
					// A false isInitialized_ means the activity was already destroyed, so the
					// listener is not re-registered and no views are touched.
					if (isInitialized_) {
						getBookmarkManager().registerOnChangedListener(MsnActivity.this);
						notifyBookmarkItemChanged();
					}

					if (importSystemBrowserBookmark) {
						dialog.dismiss();
						// Only a stopped import gets a toast; a completed one just closes the
						// dialog.
						if (result == BookmarkManager.IMPORT_RESULT_STOP) {
							displayNotification(getString(R.string.import_bookmark_stopped_message));
						}
					}
					break;
				}
			}
		}).execute();
	}

	private void importBookmarkIfNeeded() {
		SharedPreferences prefs = getSharedPreferences(getPackageName() + SHARED_PREFERENCE_NAME, 0);
		// Stored versions are compared with IMPORT_BOOKMARK_VERSION, and a missing value reads as
		// 0.
		int importBookmarkVersion = prefs.getInt(KEY_IMPORT_BOOKMARK_VERSION, 0);

		if (importBookmarkVersion < IMPORT_BOOKMARK_VERSION) {
			boolean isFirstBoot = prefs.getBoolean(KEY_IS_FIRST_BOOT, true);
			// Later boots, and first boots with no system bookmarks, import only the default
			// bookmarks, synchronously on this thread. Otherwise the user is asked, and the
			// dialog's dismiss handler starts importBookmark: "yes" imports system and default
			// bookmarks, while "no" or any other dismissal imports defaults only.
			if (!isFirstBoot) {
				// Not first boot. We don't need to ask user to import.
				BookmarkManager.getInstance().importDefaultBookmark();
			} else if (BookmarkManager.getInstance().getImportSystemBookmarkCount() == 0) {
				// First boot but there is no bookmark to import.
				// We don't need to ask user to import.
				BookmarkManager.getInstance().importDefaultBookmark();
			} else {
				// First boot.
				final DialogResult result = new DialogResult(false);
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.import_bookmark_title)
					.setMessage(R.string.import_bookmark_message)
					.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							result.set(true);
						}
					})
					.setNegativeButton(R.string.common_button_no, null)
					.create();
				DialogManager.showDialog(this, dialog, new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						importBookmark(result.get());
					}
				});
			}

			// Store not-first-boot and import-bookmark-executed flag.
			SharedPreferences.Editor editor = prefs.edit();
			// Both flags are written immediately, before the user answers, so the import question
			// is not repeated on a later create. commit writes them synchronously.
			editor.putBoolean(KEY_IS_FIRST_BOOT, false);
			editor.putInt(KEY_IMPORT_BOOKMARK_VERSION, IMPORT_BOOKMARK_VERSION);
			editor.commit();
		}
	}

	private void requestLoadUrl(String url)
	{
		// Loads the URL into the window the tab view picks. An invalid location is silently
		// ignored.
		final int windowLocation = getTabView().getWindowLocationToLoadUrl();
		if (isValidWindowLocation(windowLocation)) {
			AbstractBrowserWindow browserWindow = getBrowserApp().getBrowserEngine().getBrowserWindowList().get(windowLocation);
			assert(browserWindow != null);
			browserWindow.postLoadUrlEvent(url);
		}
	}

	private boolean isValidWindowLocation(int windowLocation)
	{
		// Valid locations run from 0 to size minus 1, so the search position -2 and the initial -1
		// are both rejected.
		return 0 <= windowLocation && windowLocation < getBrowserApp().getBrowserEngine().getBrowserWindowList().size();
	}

	private Intent setResultSelectSearch()
	{
		// Returns the Intent so callers can add extras after setResult, as onSearch does with the
		// keyword.
		int windowLocation = getTabView().getWindowLocationToSearch();
		int focusedPosition = getTabView().getFocusedPosition();
		Intent data = new Intent();
		data.putExtra(EXTRA_SEARCH_LOCATION, windowLocation);
		data.putExtra(EXTRA_FOCUSED_POSITION, focusedPosition);
		setResult(RESULT_SELECT_SEARCH, data);
		return data;
	}

	private BookmarkManager getBookmarkManager()
	{
		// Both managers are used as process-wide singletons, so listener registrations outlive
		// this activity unless they are removed.
		return BookmarkManager.getInstance();
	}

	private BrowserApp getBrowserApp()
	{
		return BrowserApp.getInstance();
	}

	private ITabViewAdapter getTabView()
	{
		return tabView_;
	}
}
