/*
 * Holds the current search word and whether the browser is in search mode, and turns words into
 * search URLs through the language state.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.net.Uri;

/**
 * 必要な情報をまとめて持っておくクラス
 */
public class SearchState {
	private String word_ = "";
	private boolean isSearchMode_ = false;
	private final SearchLanguageState languageState_;


	public SearchState(SearchLanguageState languageState) {
		languageState_ = languageState;
	}

	public void loadEnd(String url) {
		// A URL that an engine recognises keeps search mode on with its word; any other URL clears
		// both.
		word_ = languageState_.matchUrl(url);
		if (word_ != null) {
			isSearchMode_ = true;
		} else {
			word_ = "";
			isSearchMode_ = false;
		}
	}

	public String search() {
		isSearchMode_ = true;
		return languageState_.generateUrl(word_);
	}

	public String search(String word) {
		word_ = Uri.encode(word);
		return search();
	}

	public boolean isSearchMode() {
		return isSearchMode_;
	}

	public SearchLanguageState getLanguageState() {
		return languageState_;
	}
}
