/*
 * Ordered list of search engines with index access and lookup by name.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.ArrayList;
import java.util.List;

public class SearchLanguage {
    private final List<SearchEngine> searchEngines_ = new ArrayList<SearchEngine>();

    public void add(SearchEngine searchEngine) {
        searchEngines_.add(searchEngine);
    }

    public SearchEngine get(int i) {
        return searchEngines_.get(i);
    }

    public int size() {
        return searchEngines_.size();
    }

    /**
     * Linear scan using case-sensitive equals; the first engine with that name wins, and null is
     * returned when none matches.
     */
    public SearchEngine findSearchEngineByName(String searchEngineName) {
        for (SearchEngine searchEngine : searchEngines_) {
            if (searchEngine.getName().equals(searchEngineName)) {
                return searchEngine;
            }
        }
        return null;
    }
}
