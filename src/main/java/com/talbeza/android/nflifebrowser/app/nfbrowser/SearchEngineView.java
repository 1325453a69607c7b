/*
 * Builds the horizontal category bar for one SearchEngineState, with one SearchCategoryView button
 * per category placed in an inflated scroll view. The bar can center the selected button in three
 * ways: immediately, through a delayed Handler message that retries until the scroll view has a
 * width, or with a slide animation. The animation temporarily swaps in a non-clickable copy of the
 * buttons. busy_ is true while the animation runs and makes the other scroll requests return
 * without acting. Scroll offsets can be shared with other views through
 * SearchEngineScrollPosition, and destroy drops any pending scroll message.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.util.ArrayList;
import java.util.List;

class SearchEngineView implements SearchEngineScrollPosition.ISearchEngineScrollPositionSyncListener {
    /**
     * SearchCategoryView calls onClick after toggling its category, when a listener has been set.
     */
    interface ISearchCategoryClickListener {
        void onClick();
    }

    private final static String LOGTAG = "nfb";
    private final static int HANDLER_MESSAGE_SCROLL = 1;
    /**
     * Delay in milliseconds before the first scroll attempt and between retries.
     */
    private final static int HANDLER_DELAY_TIME = 100;
    /**
     * Slide animation duration in milliseconds.
     */
    private final static int ANIME_DURATION = 300;

    private final Context context_;
    private final View categoryLayout_;
    private final View categoryHolder_;
    private final View scrollView_;
    private final List<SearchCategoryView> categoryViews_ = new ArrayList<SearchCategoryView>();
    private ISearchCategoryClickListener listener_;
    private SearchEngineState searchEngine_;
    /**
     * Created without a Looper argument, so messages are handled on the constructing thread's
     * Looper.
     */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int scrollX = 0;
            SearchCategoryView currentButton = getCurrentCategoryButton();
            if (currentButton != null) {
                Button button = currentButton.getButton();
                // Center the selected button in the scroll view.
                int left = button.getLeft();
                int viewLen = scrollView_.getWidth();
                int viewStrict = (viewLen - button.getWidth()) / 2;
                // For example, a button at left 300 and width 100 in a 400-wide view gives
                // viewStrict 150 and scrollX 150, putting the button in the middle.
                scrollX = left - viewStrict;
            } else if (!categoryViews_.isEmpty()) {
                // With nothing selected, the first button's left edge is aligned with the view's
                // left edge, scrolling past the holder padding.
                Button button = categoryViews_.get(0).getButton();
                scrollX = button.getLeft();
            }

            // A zero scroll view width is taken as "not laid out yet" and retried every
            // HANDLER_DELAY_TIME ms until it is laid out or destroy removes the message.
            if (categoryViews_.isEmpty() || scrollView_.getWidth() > 0) {
                // Scroll category
                scrollCategoryLayoutTo(Math.max(scrollX, 0), 0);
            } else {
                // Retry to scroll slightly later. The dimension may be zero
                // when initializing.
                sendMessageDelayed(obtainMessage(HANDLER_MESSAGE_SCROLL), HANDLER_DELAY_TIME);
            }
        }
    };
    private final SearchEngineScrollPosition searchEngineScrollPosition_;
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd.
     */
    private boolean busy_;

    public SearchEngineView(Context context, SearchEngineState searchEngine, SearchEngineScrollPosition searchEngineScrollPosition) {
        context_ = context;
        searchEngine_ = searchEngine;

        final LayoutInflater factory = LayoutInflater.from(context_);
        final int id = R.layout.searchcategory;
        categoryLayout_ = factory.inflate(id, null);
        categoryHolder_ = categoryLayout_.findViewById(R.id.category_holder);
        scrollView_ = categoryLayout_.findViewById(R.id.scrollview);
        busy_ = false;
        
        final int paddingId = R.dimen.searchcategory_button_width;
        // Each side is padded by 1.25 times the button width dimension; for example, an 80px width
        // gives 100px. This leaves room to scroll the first and last buttons toward the middle.
        double ratio = 1.25;
        int dim = (int) (context_.getResources().getDimension(paddingId) * ratio);
        categoryHolder_.setPadding(dim, 0, dim, 0);

        // The shared scroll position is optional. When given, this view registers as its listener
        // once, at construction.
        if (searchEngineScrollPosition != null) {
            searchEngineScrollPosition.setListener(this);
        }
        searchEngineScrollPosition_ = searchEngineScrollPosition;
    }

    public void destroy() {
        // Removing pending messages stops the handler's retry loop from rescheduling itself after
        // teardown.
        if (handler_.hasMessages(HANDLER_MESSAGE_SCROLL)) {
            handler_.removeMessages(HANDLER_MESSAGE_SCROLL);
        }
    }
    
    public View getLayout() {
        return categoryLayout_;
    }

    public int getScrollX() {
        return scrollView_.getScrollX();
    }

    public SearchEngineState getData() {
        return searchEngine_;
    }
    
    /**
     * Buttons are added in the state's index order, and setState later relies on the same order
     * and count.
     */
    public void addCategories(SearchEngineState searchEngine) {
        final int len = searchEngine.size();
        for (int i = 0; i < len; i++) {
            SearchCategoryState category = searchEngine.get(i);
            addCategory(category);
        }
    }

    /**
     * The listener is applied to the existing buttons and stored so addCategory passes it to
     * buttons added later.
     */
    public void setSearchCategoryClickListener(ISearchCategoryClickListener listener) {
        listener_ = listener;
        for (SearchCategoryView button : categoryViews_) {
            button.setListener(listener);
        }
    }

    public void scrollCategoryLayoutTo(int x, int y) {
        scrollView_.scrollTo(x, y);
    }

    /**
     * Ignored while an animation runs. Otherwise each call queues another delayed message, and
     * each message centers the selection again.
     */
    public void postScrollToSelectedCategory() {
        if (busy_) {
            Log.i(LOGTAG, this.getClass().getSimpleName() + "postScrollToSelectedCategory: already scrolling");
            return;
        }
		handler_.sendMessageDelayed(handler_.obtainMessage(HANDLER_MESSAGE_SCROLL), HANDLER_DELAY_TIME);
	}
	
	/**
	 * Uses the same centering arithmetic as the handler but without clamping the offset to zero,
	 * and does nothing while busy_.
	 */
	public void scrollToSelectedCategory(View targetView) {
	    if (!busy_) {
    	    int left = targetView.getLeft();
            int viewLen = scrollView_.getWidth();
            int viewStrict = (viewLen - targetView.getWidth()) / 2;
            int scrollX = left - viewStrict;
            
            scrollCategoryLayoutTo(scrollX, 0);
	    }
	}
	
	/**
	 * Builds a throwaway row of fresh buttons mirroring the current selection and hides the real
	 * scroll view, then slides the row. Translating the content by the negated scroll offset looks
	 * like scrolling. For example, moving from scroll 0 to scroll 150 slides the row from 0 to
	 * -150.
	 */
	public void scrollToSelectedCategoryWithAnimation(final View targetView) {
        if (!busy_) {
            final LinearLayout layout = new LinearLayout(context_);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            int len = searchEngine_.size();
            for (int i = 0; i < len; i++) {
                final SearchCategoryState searchCategory = searchEngine_.get(i);
                // These temporary views never get setState, so they are not registered as
                // listeners and do not react to selection changes.
                final SearchCategoryView buttonView = new SearchCategoryView(context_, searchCategory, this, searchEngine_);
                // Not clickable, so taps during the animation cannot toggle a category.
                buttonView.getButton().setClickable(false);
                buttonView.getButton().setSelected(searchCategory.isSelected());
                layout.addView(buttonView.getButton());
            }
            layout.setPadding(categoryHolder_.getPaddingLeft(), 0, categoryHolder_.getPaddingRight(), 0);

            final LinearLayout layoutHolder = (LinearLayout) categoryLayout_.findViewById(R.id.layout_holder);
            // Given the holder's width so the copy lines up with the real buttons.
            layoutHolder.addView(layout, categoryHolder_.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);

            final int left = targetView.getLeft();
            final int viewLen = scrollView_.getWidth();
            final int viewStrict = (viewLen - targetView.getWidth()) / 2;
            final int scrollX = left - viewStrict;

            final int scrollCurrent = scrollView_.getScrollX();
            final int scrollFrom = -scrollCurrent;
            final int scrollTo = -scrollX;

            // Hiding the real scroll view leaves only the animated copy visible.
            scrollView_.setVisibility(View.GONE);
            TranslateAnimation animation = new TranslateAnimation(scrollFrom, scrollTo, 0, 0);
            // fillAfter keeps the copy at its end position until it is removed, so it does not
            // snap back first.
            animation.setFillAfter(true);
            animation.setDuration(ANIME_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    busy_ = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restores the real view, drops the copy and applies the same final offset, so
                    // the swap shows no jump.
                    scrollView_.setVisibility(View.VISIBLE);
                    // Delete a view for the animation
                    layoutHolder.removeView(layout);
                    scrollCategoryLayoutTo(scrollX, 0);
                    busy_ = false;
                }
            });
            layout.startAnimation(animation);
        }
	}

    
    /**
     * Rebinds the existing buttons to another state. Each button registers as a listener and
     * immediately receives onSelectChanged, which may scroll without animation. Listeners on the
     * previous state are removed only through SearchEngineState.removeAllListeners.
     */
    public void setState(SearchEngineState searchEngine) {
        searchEngine_ = searchEngine;
        int len = searchEngine.size();
        // The new state must have exactly as many categories as there are buttons, index for
        // index.
        assert categoryViews_.size() == len;
        for (int i = 0; i < len; i++) {
            SearchCategoryState state = searchEngine.get(i);
            SearchCategoryView button = categoryViews_.get(i);
            button.setState(searchEngine, state);
        }
    }

    @Override
    public void onSync(int scrollX, int scrollY) {
        scrollView_.scrollTo(scrollX, scrollY);
    }

    /**
     * Pushes this view's current offset to every registered view, including this one.
     */
    public void sync() {
        if (searchEngineScrollPosition_ != null) {
            searchEngineScrollPosition_.sync(scrollView_.getScrollX(), scrollView_.getScrollY());
        }
    }

    /**
     * Matching goes through SearchCategoryView.isCategory. It returns null when nothing is
     * selected, and the handler then falls back to the first button.
     */
    private SearchCategoryView getCurrentCategoryButton() {
        SearchCategoryState category = searchEngine_.getSelectedCategory();
        for (SearchCategoryView button : categoryViews_) {
            if (button.isCategory(category)) {
                return button;
            }
        }
        return null;
    }

    private void addCategory(SearchCategoryState category) {
        SearchCategoryView categoryButton = new SearchCategoryView(context_, category, this, searchEngine_);
        categoryButton.setListener(listener_);
        categoryViews_.add(categoryButton);
        LinearLayout holder = (LinearLayout) categoryHolder_;
        holder.addView(categoryButton.getButton());
        // After each button is added, the scroll view is measured against effectively unbounded
        // limits and then laid out at zero size. Its own width stays zero until a real layout
        // pass, and the scroll handler keeps retrying until then.
        scrollView_.measure(View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST));
        scrollView_.layout(0, 0, 0, 0);
    }
}
