/*
 * Describes a search engine by its name, its icon resource id, an ordered list of categories and a
 * default category. Engine-level URL generation and URL matching both go through that default
 * category.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.ArrayList;
import java.util.List;

public class SearchEngine {
    private final String name_;
    private final ISearchCategory defaultSearchCategory_;
    private final int iconId_;
    /**
     * Insertion order from addCategory defines the index used by get, which fixes the button order
     * in SearchEngineView.
     */
    private final List<ISearchCategory> categories_ = new ArrayList<ISearchCategory>();

    public SearchEngine(String name, int iconId, ISearchCategory defaultSearchCategory) {
        name_ = name;
        iconId_ = iconId;
        defaultSearchCategory_ = defaultSearchCategory;
    }

    public int getIconId() {
        return iconId_;
    }
    
    public String getName() {
        return name_;
    }
    
    public String generateDefaultUrl(String query) {
        return defaultSearchCategory_.generateUrl(query);
    }

    public int size() {
        return categories_.size();
    }
    
    public ISearchCategory get(int i) {
        return categories_.get(i);
    }

    public void addCategory(ISearchCategory searchCategory) {
        categories_.add(searchCategory);
    }

    /**
     * Only the default category is consulted here; SearchEngineState.matchUrl tries the individual
     * categories first.
     */
    public String matchUrl(String url) {
        return defaultSearchCategory_.matchUrl(url);
    }

}
