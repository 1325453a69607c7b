/*
 * Address-bar view that mirrors the current browser window: its title, SSL icon state, and load
 * progress through a reload/stop button swap. It also shows the bookmark toggle state and a
 * search-category row. The row is shown only when the SearchState passed to update(SearchState) is
 * in search mode and the screen is not landscape. Page start, finish and configuration callbacks
 * each re-evaluate that row, and button clicks pass the clicked view's id to the activity's
 * doCommand.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

/**
 * 表示用にBrowserActivityから切り離されたアドレスバーのビュー部分。
 * ここで行うのは表示のみで、ボタンを押した時の処理ではBrowserActivityのdoCommandを呼び出して実行する。
 *
 */
public class TitleBar extends LinearLayout
implements View.OnClickListener, SearchLanguageView.IEngineViewChangeListener
{
	private final static String		LOGTAG	= "nfb";

	private BrowserActivity browserActivity_;
	private BrowserApp browserApp_;
	private LinearLayout	titleBarLayout_;
	private View	sslIcon_;
	private TextView			title_;
	private View	progressBar_;
	private View	reloadButton_;
	private View	stopButton_;
	private ImageView bookmarkButton_;
	private SearchLanguageView  searchLanguageView_;
	/**
	 * Stays null until update(SearchState) supplies one; while null, the category row is hidden
	 * and category clicks load an empty URL.
	 */
	private SearchState searchState_ = null;
	
	public TitleBar(BrowserActivity activity, BrowserApp app, SearchEngineScrollPosition searchEngineScrollPosition) {
		super(app.getContext(), null);
		LayoutInflater.from(app.getContext()).inflate(R.layout.titlebar, this);
		
		browserActivity_ = activity;
		browserApp_ = app;
		titleBarLayout_ = (LinearLayout)findViewById(R.id.titlebar_root);
		sslIcon_ = findViewById(R.id.ssl_title);
		title_ = (TextView)findViewById(R.id.title_name);
		//タイトルバーをクリック可能に
		findViewById(R.id.titlebar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                browserActivity_.showNavigationBarDialog(false);
			}
		});
		progressBar_ = findViewById(R.id.progressbar);
		reloadButton_ = findViewById(R.id.command_reload);
		reloadButton_.setOnClickListener(this);
		stopButton_ = findViewById(R.id.command_stop);
		stopButton_.setOnClickListener(this);
		bookmarkButton_ = (ImageView)findViewById(R.id.command_bookmark_toggle);
		bookmarkButton_.setOnClickListener(this);

        // The category frame and the SearchLanguageView are built from the same state object, so
        // both reflect one language selection.
        SearchLanguageState searchLanguageState = browserActivity_.createTitleSearchLanguageState();
        SearchCategoryFrameLayout searchCategoryLayout = (SearchCategoryFrameLayout)findViewById(R.id.searchcategory_root);
        searchCategoryLayout.setSearchLanguageState(searchLanguageState);
        searchLanguageView_ = browserActivity_.createSearchLanguageView(searchLanguageState, searchEngineScrollPosition);
        searchLanguageView_.setCategoryClickListener(new SearchEngineView.ISearchCategoryClickListener() {
        	@Override
        	public void onClick() {
        		String url = "";
        		if(searchState_ != null) {
        			// The URL produced by the current search state is loaded in the current
        			// browser window.
        			url = searchState_.search();
        		}
        		browserApp_.getCurrentBrowserWindow().postLoadUrlEvent(url);
        	}
        });
        searchLanguageView_.setEngineViewChangeListener(this);

	}

    public void destroy() {
		browserActivity_.destroySearchLanguageView(searchLanguageView_);
    }

	public int getSslIconVisibility() {
		return sslIcon_.getVisibility();
	}

	public String getTitle() {
		return title_.getText().toString();
	}

	public void sync() {
		searchLanguageView_.sync();
	}
	
	@Override
	public void onClick(View v) {
		// The reload, stop and bookmark buttons' view ids double as the command ids passed to
		// doCommand.
		browserActivity_.doCommand(v.getId());
	}


	/**
	 * Re-evaluated because the category row's visibility depends on orientation as well as search
	 * mode.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if(searchState_ != null && searchState_.isSearchMode()) {
			setSearchCategoryVisibility(true);
		} else {
			setSearchCategoryVisibility(false);
		}
	}
	
	public void onPageFinished() {
		Log.i(LOGTAG, "title: " + browserApp_.getCurrentBrowserWindow().getTitle());
		// タイトルバーに反映
		update();

		// Once loading finishes, reload replaces stop and the bookmark toggle becomes usable
		// again.
		swapActiveView(reloadButton_, stopButton_);

		bookmarkButton_.setEnabled(true);
	}

	public void onPageStarted(String url) {
		swapActiveView(stopButton_, reloadButton_);

		if(searchState_ != null && searchState_.isSearchMode()) {
			setSearchCategoryVisibility(true);
		} else {
			setSearchCategoryVisibility(false);
		}

		

		// The bookmark toggle stays disabled while a page is loading.
		bookmarkButton_.setEnabled(false);
	}

	public void onProgressChanged() {
		setProgress(browserApp_.getCurrentBrowserWindow().getProgress());
	}

	public void setProgress(int progress) {
	}

	public void setSslIconVisivility(int visivility) {
		sslIcon_.setVisibility(visivility);
	}

	public void setTitle(String title) {
		title_.setText(title);
	}

	public void updateBookmarkIcon(boolean inBookmark, boolean enabled) {
		bookmarkButton_.setSelected(inBookmark);
		bookmarkButton_.setEnabled(enabled);
	}

	@Override
	public void onEngineViewChanged() {
		LinearLayout searchCategoryFrameLayout = (LinearLayout)findViewById(R.id.searchcategory_holder);
		// Cleared first so only the current engine's layout is hosted in the holder.
		searchCategoryFrameLayout.removeAllViews();
		
		searchCategoryFrameLayout.addView(searchLanguageView_.getCurrentLayout());
		searchLanguageView_.postScrollToSelectedCategory();
	}
	
	public void update(SearchState searchState) {
		searchState_ = searchState;
		
		// A null state is stored, which hides the row on later checks, but the bar is not
		// refreshed at once.
		if(searchState != null) {
			SearchLanguageState searchLanguageState = searchState.getLanguageState();
			
			if(searchLanguageState != null) {
				searchLanguageView_.setState(searchLanguageState);

		        SearchCategoryFrameLayout searchCategoryLayout = (SearchCategoryFrameLayout)findViewById(R.id.searchcategory_root);
		        searchCategoryLayout.setSearchLanguageState(searchLanguageState);
			}

			update();
		}
	}
	
    public void update() {
        setTitle(browserApp_.getCurrentBrowserWindow().getTitle());

		// SSLアイコン表示。
		AbstractBrowserWindow.SslState sslState = browserApp_.getCurrentBrowserWindow().getSslState();
        switch (sslState) {
        case VALID_SSL:
				showValidSslIcon();
				break;
			case INVALID_SSL:
				showInvalidSslIcon();
				break;
			case NORMAL:
				setSslIconVisivility(View.GONE);
				break;
			default:
				break;
			}

		// プログレスバー表示
		int progress = browserApp_.getCurrentBrowserWindow().getProgress();
		setProgress(progress);
		// Only exactly 100 counts as finished; any other value shows the stop button.
		if (progress == 100) {
			swapActiveView(reloadButton_, stopButton_);
		} else {
			swapActiveView(stopButton_, reloadButton_);
		}
		
		if(searchState_ != null && searchState_.isSearchMode()) {
			setSearchCategoryVisibility(true);
		} else {
			setSearchCategoryVisibility(false);
		}
		
		
    }


	protected void dismiss() {
		browserActivity_.hideDummyTitleBar();
	}
	protected LinearLayout getTitleBarLayout() {
		return titleBarLayout_;
	}
	protected View getProgressBar() {
		return progressBar_;
	}
	
	private void setSearchCategoryVisibility(boolean visibility) {
		View searchCategory = findViewById(R.id.searchcategory_root);
		// Landscape hides the row even in search mode.
		if (visibility && browserActivity_.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			searchCategory.setVisibility(View.VISIBLE);
		} else {
			searchCategory.setVisibility(View.GONE);
		}
	}

	private void swapActiveView(View makeVisible, View makeGone) {
		// Nothing changes if either view is missing or both arguments are the same view.
		if (makeVisible == null || makeGone == null || makeVisible == makeGone) { return; }

		makeVisible.setVisibility(View.VISIBLE);
		makeGone.setVisibility(View.GONE);
	}

	private void showValidSslIcon() {
		setSslIconVisivility(View.VISIBLE);
		((ImageView)sslIcon_).setImageDrawable(browserActivity_.getResources().getDrawable(R.drawable.ssl_title));
	}
	private void showInvalidSslIcon() {
		setSslIconVisivility(View.VISIBLE);
		((ImageView)sslIcon_).setImageDrawable(browserActivity_.getResources().getDrawable(R.drawable.ssl_title_broken));
	}
}
