/*
 * Holds the selected flag for one search category and forwards name, URL generation and URL
 * matching to the wrapped ISearchCategory. Selection changes reach listeners through two
 * callbacks. setSelected fires onSelectChanged and copySelected fires onSelectCopied, so a
 * listener can treat a direct change differently from a mirrored one. Adding a listener
 * immediately reports the current flag to it.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.HashSet;
import java.util.Set;

public class SearchCategoryState {
    public interface ISeachCategorySelected {
        void onSelectChanged(boolean selected);
        
        void onSelectCopied(boolean selected);
    }

    private final ISearchCategory category_;
    private boolean selected_ = false;
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and listeners are
     * notified in no defined order.
     */
    private final Set<ISeachCategorySelected> selectedListeners_ = new HashSet<SearchCategoryState.ISeachCategorySelected>();

    public SearchCategoryState(ISearchCategory category) {
        category_ = category;
    }

    public void addSelectedListener(ISeachCategorySelected listener) {
        selectedListeners_.add(listener);
        // Reporting the current state on registration lets a view added later start in sync
        // without calling isSelected itself.
        listener.onSelectChanged(selected_);
    }

    public void removeSelectedListener(ISeachCategorySelected listener) {
        selectedListeners_.remove(listener);
    }
    
    /**
     * Clears every registered listener, the same as removeAllListeners.
     */
    public void removeSelectedListeners(ISeachCategorySelected listener) {
        selectedListeners_.clear();
    }

    public void removeAllListeners() {
        selectedListeners_.clear();
    }

    /**
     * Listeners are notified even when the value does not change; SearchEngineState.reselect
     * relies on this to re-fire onSelectChanged.
     */
    public void setSelected(boolean selected) {
        selected_ = selected;
        for (SearchCategoryState.ISeachCategorySelected listener : selectedListeners_) {
            listener.onSelectChanged(selected_);
        }
    }

    public void copySelected(boolean selected) {
        selected_ = selected;
        for (SearchCategoryState.ISeachCategorySelected listener : selectedListeners_) {
            listener.onSelectCopied(selected_);
        }
    }

    public boolean isSelected() {
        return selected_;
    }

    public String getName() {
        return category_.getName();
    }

    public String generateUrl(String query) {
        return category_.generateUrl(query);
    }

    /**
     * The match uses the category's own equals.
     */
    public boolean isCategory(ISearchCategory category) {
        return category_.equals(category);
    }

    public ISearchCategory getCategory() {
        return category_;
    }

    public String matchUrl(String url) {
        return category_.matchUrl(url);
    }
}
