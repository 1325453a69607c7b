/*
 * Immutable result of SearchEngineState.matchUrl holding the hit flag, the matching category state
 * and the extracted query word. The category state is null when only the engine default matched or
 * nothing matched.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

public class SearchEngineMatchResult {
    private final boolean hit_;
    private final SearchCategoryState matchState_;
    private final String word_;

    public SearchEngineMatchResult(boolean hit, SearchCategoryState matchState, String word) {
        hit_ = hit;
        matchState_ = matchState;
        word_ = word;
    }

    public boolean isHit() {
        return hit_;
    }

    public SearchCategoryState getMatchState() {
        return matchState_;
    }

    public String getWord() {
        return word_;
    }

}
