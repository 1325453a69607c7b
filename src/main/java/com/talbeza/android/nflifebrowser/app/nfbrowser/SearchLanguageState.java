/*
 * Wraps each engine of a SearchLanguage in a SearchEngineState, keeps one of them as current and
 * tells registered listeners whenever the current engine changes. The current engine can be chosen
 * by name, copied from another SearchLanguageState, or taken from a loaded URL that one engine
 * recognises.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.ArrayList;
import java.util.List;

public class SearchLanguageState {
	private final List<IEngineChangeListener> changeListeners_ = new ArrayList<IEngineChangeListener>();
	/**
	 * Built once in the constructor in the language's own order, so state i wraps
	 * language_.get(i).
	 */
	private final List<SearchEngineState> states = new ArrayList<SearchEngineState>();
	
	public interface IEngineChangeListener {
		public void onEngineChanged(SearchEngineState newEngine);
	}
	
	private final SearchLanguage language_;
	private SearchEngineState currentSearchEngine_;

	public SearchLanguageState(SearchLanguage language) {
		language_ = language;
		int size = language.size();
		for (int i=0; i<size ;++i) {
			SearchEngine engine = language.get(i);
			SearchEngineState state = new SearchEngineState(engine);
			states.add(state);
		}
		// The language must hold at least one engine; the first one becomes current.
		currentSearchEngine_ = states.get(0);
	}
	
	public void setCurrentSearchEngineByName(String engineName) {
        SearchEngine engine = language_.findSearchEngineByName(engineName);
        // If no state matches, findState yields null, and that null becomes current and is passed
        // to listeners.
        SearchEngineState state = findState(engine);
        setCurrentSearchEngine(state);
	}

	public void setCurrentSearchEngine(SearchEngineState data) {
		currentSearchEngine_ = data;
		for (IEngineChangeListener listener : changeListeners_) {
			listener.onEngineChanged(data);
		}
	}

	public void setListener(IEngineChangeListener changeListener) {
		changeListeners_.add(changeListener);
		// A new listener is called back at once with the current engine, so it starts in sync.
		changeListener.onEngineChanged(currentSearchEngine_);
	}

	public void removeAllListeners() {
		changeListeners_.clear();
		for (SearchEngineState state : states) {
			state.removeAllListeners();
		}
	}

	public boolean isCurrentEngine(SearchEngineState d) {
		return d.equals(currentSearchEngine_);
	}
	
	public boolean isSingleEngine() {
		return states.size() == 1;
	}
	
	public String getCurrentName() {
		return currentSearchEngine_.getName();
	}

	public int getCurrentIconId() {
		return currentSearchEngine_.getIconId();
	}

	public SearchEngineState get(int i) {
		SearchEngine engine = language_.get(i);
		return findState(engine);
	}

	public int size() {
		return language_.size();
	}

	public SearchEngineState getCurrent() {
		return currentSearchEngine_;
	}

	/**
	 * copy current State
	 * @param fromState
	 */
	public void copyState(SearchLanguageState fromState) {
		SearchEngineState fromeEngineState = fromState.getCurrent();
		SearchEngine selectedEngine = fromeEngineState.getSearchEngine();

		// The engine selected in the other state is matched against this object's own states, and
		// then that state's details are copied across.
		SearchEngineState state = findState(selectedEngine);
		setCurrentSearchEngine(state);
		currentSearchEngine_.copyState(fromeEngineState);
	}
	
	public String generateUrl(String text) {
		return currentSearchEngine_.generateUrl(text);
	}

	public String matchUrl(String url) {
		// Engines are tried in list order and the first hit wins: it becomes current, its matched
		// category is selected and its search word is returned. If no engine matches, the method
		// returns null and the current engine stays as it was.
		for(SearchEngineState state : states) {
			SearchEngineMatchResult result = state.matchUrl(url);
			if (result.isHit()) {
				setCurrentSearchEngine(state);
				state.setCategory(result.getMatchState(), true);
				return result.getWord();
			}
		}
		return null;
    }

	public void reselect() {
		currentSearchEngine_.reselect();
	}

	private SearchEngineState findState(SearchEngine engine) {
		if (engine != null) {
			for (SearchEngineState state : states) {
				if (state.isEngine(engine)) {
					return state;
				}
			}
		}
		return null;
	}
}
