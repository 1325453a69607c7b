/*
 * Binds one inflated button to a SearchCategoryState. A click toggles that category in the owning
 * SearchEngineState, and the resulting selection callbacks update the button's selected look, its
 * text shadow and the parent SearchEngineView's scroll. Selection changes caused by a click scroll
 * with animation, while other changes jump directly. Copied selections only update the selected
 * look, with no shadow or scrolling.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.talbeza.android.nflifebrowser.lite.R;

public class SearchCategoryView implements View.OnClickListener, SearchCategoryState.ISeachCategorySelected {
    private final Button button_;
    private SearchCategoryState searchCategory_;
    private final SearchEngineView searchEngineView_;
    private SearchEngineState searchEngine_;
    private SearchEngineView.ISearchCategoryClickListener listener_ = null;
    /**
     * True only while onClick runs. togleCategory calls onSelectChanged synchronously, so that
     * callback can read this flag to choose the animated scroll.
     */
    private boolean isClicked_ = false;

    public SearchCategoryView(Context context, SearchCategoryState searchCategory, SearchEngineView searchEngineView, SearchEngineState searchEngine) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        button_ = (Button) inflater.inflate(R.layout.searchcategory_button, null);
        button_.setText(searchCategory.getName());
        button_.setOnClickListener(this);

        searchCategory_ = searchCategory;
        searchEngineView_ = searchEngineView;
        searchEngine_ = searchEngine;
    }

    public void setListener(SearchEngineView.ISearchCategoryClickListener listener) {
        listener_ = listener;
    }

    public Button getButton() {
        return button_;
    }
    
    public boolean isCategory(SearchCategoryState category) {
        return searchCategory_.equals(category);
    }
    
    /**
     * This is the only place that registers the view as a listener. addSelectedListener
     * immediately calls onSelectChanged with the current flag, which may scroll the bar.
     */
    public void setState(SearchEngineState searchEngine, SearchCategoryState searchCategory) {
        searchEngine_ = searchEngine;
        searchCategory_ = searchCategory;
        
        searchCategory_.addSelectedListener(this);
    }

    @Override
    public void onSelectChanged(boolean selected) {
        button_.setSelected(selected);

        // These zero defaults apply when the button is not selected; setShadowLayer with radius 0
        // removes the shadow.
        float dy = 0;
        float radius = 0;
        int color = 0;
        if (selected) {
            dy = button_.getResources().getDimension(R.dimen.searchcategory_text_shadow_dy);
            radius = button_.getResources().getDimension(R.dimen.searchcategory_text_shadow_radius);
            color = button_.getResources().getColor(R.color.searchcategory_text_shadow);
            if (isClicked_) {
                searchEngineView_.scrollToSelectedCategoryWithAnimation(button_);
            } else {
                searchEngineView_.scrollToSelectedCategory(button_);
            }
        }
        
        button_.setShadowLayer(radius, 0, dy, color);
       
    }
    
    @Override
    public void onSelectCopied(boolean selected) {
        button_.setSelected(selected);
    }

    @Override
    public void onClick(View view) {
        isClicked_ = true;
        // Toggling goes through setCategory, which notifies every category in the engine, so any
        // other selected button is deselected in the same call.
        searchEngine_.togleCategory(searchCategory_);
        // The recorded user-action name depends on whether an external click listener has been
        // set.
        if (listener_ != null) {
            BrowserActivity.getDataSender().onUserAction("pageview-switch-tab");
            listener_.onClick();
        } 
        else {
            BrowserActivity.getDataSender().onUserAction("dfsearch-swtich-tab");
        }
        // Reset so that later selection changes not caused by a click scroll without animation.
        isClicked_ = false;
    }
}
