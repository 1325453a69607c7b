/*
 * Wraps a SearchEngine with one SearchCategoryState per category, built in the engine's category
 * order. setCategory and togleCategory change selection with onSelectChanged notifications, and
 * copyState mirrors another state's selection with onSelectCopied notifications. Changes made
 * through these leave at most one category selected. URL generation uses the selected category and
 * falls back to the engine default, and matchUrl tries each category before the default.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.ArrayList;
import java.util.List;

public class SearchEngineState {
    private final List<SearchCategoryState> categories_ = new ArrayList<SearchCategoryState>();
    private final SearchEngine searchEngine_;
    
    public SearchEngineState(SearchEngine searchEngine) {
        searchEngine_ = searchEngine;

        // States are built once here. A category added to the engine afterwards has no state, so
        // get(i) would return null for it.
        int len = searchEngine.size();
        for (int i = 0; i < len; i++) {
            ISearchCategory category = searchEngine.get(i);
            SearchCategoryState state = new SearchCategoryState(category);
            categories_.add(state);
        }
    }

    public boolean isEngine(SearchEngine searchEngine) {
        return searchEngine_.equals(searchEngine);
    }

    public int getIconId() {
        return searchEngine_.getIconId();
    }

    public String getName() {
        return searchEngine_.getName();
    }

    /**
     * The first selected category wins. For example, with nothing selected the query goes to the
     * engine's default category.
     */
    public String generateUrl(String query) {
        for (SearchCategoryState stateCategory : categories_) {
            if (stateCategory.isSelected()) {
                return stateCategory.generateUrl(query);
            }
        }
        return searchEngine_.generateDefaultUrl(query);
    }
    
    /**
     * Returns the first selected state, or null when none is selected.
     */
    public SearchCategoryState getSelectedCategory() {
        for (SearchCategoryState stateCategory : categories_) {
            if (stateCategory.isSelected()) {
                return stateCategory;
            }
        }
        return null;
    }
    
    public int size() {
        return searchEngine_.size();
    }
    
    /**
     * Maps the engine's i-th category to its state by category equality rather than list position,
     * and returns null if no state wraps it.
     */
    public SearchCategoryState get(int i) {
        return findState(searchEngine_.get(i));
    }

    public SearchCategoryState getCurrent() {
        for (SearchCategoryState state : categories_) {
            if (state.isSelected()) {
                return state;
            }
        }
        return null;
    }
    
    public void copyState(SearchEngineState src) {
        SearchCategoryState srcSelected = src.getCurrent();
        // When src has nothing selected, findState(null) matches nothing under the equals
        // contract. copyCategory(null, true) then clears every selection here too.
        SearchCategoryState state = findState(srcSelected != null ? srcSelected.getCategory() : null);
        copyCategory(state, true);
    }

    private SearchCategoryState findState(ISearchCategory searchCategory) {
        SearchCategoryState targetCategory = null;
        // The loop has no break, so if several states wrap equal categories the last one is
        // returned.
        for (SearchCategoryState category : categories_) {
            if (category.isCategory(searchCategory)) {
                targetCategory = category;
            }
        }
        return targetCategory;
    }

    private void copyCategory(SearchCategoryState target, boolean select) {
        for (SearchCategoryState category : categories_) {
            // The target receives the select value and every other category receives false, each
            // through onSelectCopied.
            if (category.equals(target)) {
                category.copySelected(select);
            } else {
                category.copySelected(false);
            }
        }
    }

    /**
     * Every category's listeners fire, including those of categories that stay unselected. Passing
     * select=false clears all selections.
     */
    public void setCategory(SearchCategoryState target, boolean select) {
        for (SearchCategoryState category : categories_) {
            if (category.equals(target)) {
                category.setSelected(select);
            } else {
                category.setSelected(false);
            }
        }
    }

    /**
     * Clicking an already selected category deselects it, leaving nothing selected, so generateUrl
     * falls back to the engine default.
     */
    public void togleCategory(SearchCategoryState target) {
        boolean selected = target.isSelected();
        setCategory(target, !selected);
    }

    public SearchEngine getSearchEngine() {
        return searchEngine_;
    }

    public void removeAllListeners() {
        for (SearchCategoryState category : categories_) {
            category.removeAllListeners();
        }
    }

    /**
     * Categories are tried in list order and the first non-null query wins. After that the engine
     * default is tried, so a hit with a null state means the default category matched.
     */
    public SearchEngineMatchResult matchUrl(String url) {
        for (SearchCategoryState category : categories_) {
            String query = category.matchUrl(url);
            if (query != null) {
                return new SearchEngineMatchResult(true, category, query);
            }
        }

        String query = searchEngine_.matchUrl(url);
        if (query != null) {
            return new SearchEngineMatchResult(true, null, query);
        }
        return new SearchEngineMatchResult(false, null, null);
    }

    /**
     * Setting true again on the already selected category leaves the state unchanged but re-fires
     * onSelectChanged, so its button reapplies its shadow and scroll.
     */
    public void reselect() {
        for (SearchCategoryState category : categories_) {
            if (category.isSelected()) {
                category.setSelected(true);
            }
        }
    }
}
