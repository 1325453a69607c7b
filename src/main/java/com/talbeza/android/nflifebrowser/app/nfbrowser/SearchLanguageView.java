/*
 * Keeps one SearchEngineView per engine and follows a SearchLanguageState to track which view is
 * current, telling its single listener when that changes. Views must be added in the same order as
 * the state's engines before setState is called.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SearchLanguageView implements SearchLanguageState.IEngineChangeListener {
	private SearchEngineView currentEngineView_;
	private final List<SearchEngineView> searchEngineViews_  = new ArrayList<SearchEngineView>();
	
	public interface IEngineViewChangeListener {
		void onEngineViewChanged();
	}

	private IEngineViewChangeListener listener_ = null;
	
	public void destroy() {
		for (SearchEngineView view : searchEngineViews_) {
			view.destroy();
		}
	}

	public void setEngineViewChangeListener(IEngineViewChangeListener changeListener) {
		listener_ = changeListener;
		listener_.onEngineViewChanged();
	}
	
	public void setCategoryClickListener(SearchEngineView.ISearchCategoryClickListener listener) {
		for (SearchEngineView engine : searchEngineViews_) {
			engine.setSearchCategoryClickListener(listener);
		}
	}

	public void add(SearchEngineView searchEngineView) {
		searchEngineViews_.add(searchEngineView);
	}

	public SearchEngineView get(int i) {
		return searchEngineViews_.get(i);
	}

	public View getCurrentLayout() {
		return currentEngineView_.getLayout();
	}

	public void postScrollToSelectedCategory() {
		currentEngineView_.postScrollToSelectedCategory();
	}

	/**
	 * Binds view i to engine state i and then registers as a listener. Registering calls
	 * onEngineChanged at once, so currentEngineView_ is set before getCurrentLayout, sync or
	 * scrolling is used.
	 */
	public void setState(SearchLanguageState languageState) {
		int size = languageState.size();
		assert (searchEngineViews_.size() == size);
		for (int i = 0; i < size; ++i) {
			SearchEngineState engineState = languageState.get(i);
			SearchEngineView engineView = searchEngineViews_.get(i); 
			engineView.setState(engineState);
		}
		languageState.setListener(this);
	}

	@Override
	public void onEngineChanged(SearchEngineState newState) {
		for (SearchEngineView view : searchEngineViews_) {
			SearchEngineState state = view.getData();
			// Matched by identity; if no view holds the new state, the current view stays as it
			// was and the listener is not told.
			if (state == newState) {
				currentEngineView_ = view;
				if (listener_ != null) {
					listener_.onEngineViewChanged();
				}
				break;
			}
		}
	}

	public void sync() {
		currentEngineView_.sync();
	}
}
