package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * ScrapTable the scrap table (the component which is shown in the bottom of the screen) of Scrap.
 */
public class ScrapTable extends FrameLayout implements View.OnTouchListener {
    /** Callback Interface of ScrapTable */
    public interface Callback {
        /**
         * Gets the item at the position. <br>
         * The postion already modified in the following way<br>
         * "position = x (where x >=  0)"
         * @param position the item position.
         * @return the item, NULL if there is no item for the position specified.
         */
        public View getItem(int position);

        /**
         * Notifies the caller of the item click event.
         * @param item the clicked item.
         * @param position the item position in the table.
         */
        public void onItemClick(View item, int position);

        /**
         * Notifies the caller of the item drag and drop event.
         * @param item the item on which the finger has been released
         * @param x X coordinate of the point on which the finger has been released.
         * @param y Y coordinate of the point on which the finger has been released.
         */
        public void onItemDragAndDrop(View item, int position, float x, float y);

        /**
         * Notifies the caller that the item is needed to be destroyed.
         * @param item the item to destroy.
         */
        public void destroyItem(View item);
    }

    /** Animation duration of slide action */
    private static final int SLIDE_ANIMATION_DURATION = 500;
    /** Interpolation factor for ease out/in motion of slide action */
    private static final float SLIDE_ANIMATION_FACTOR = 3.0f;
    /** Width of item view bound (decreasing magnitude of table sliding area) */
    private static final int EDGE_WIDTH = 7; // in pixels at 160 density
    /** Factor of dragging resistance in table edge */
    private static final float BOUND_FACTOR = 0.5f;
    /** Number of items in the table in portrait orientation */
    private static final int PORTRAIT_ITEM_NUM = 3;
    /** Number of items in the table in landscape orientation */
    private static final int LANDSCAPE_ITEM_NUM = 5;
    // Touch event states
    /** State in which no event happens (either after animation finish or initialization) */
    private static final int STATE_NONE = 0;
    /** State after touch start event (ACTION_DOWN) */
    private static final int STATE_TOUCH_START = 1;
    /** Sliding (either slide left or right) has begun, but not started */
    private static final int STATE_SLIDE_PENDING = 2;
    /** Sliding to previous */
    private static final int STATE_SLIDE_PREVIOUS = 3;
    /** Sliding to next */
    private static final int STATE_SLIDE_NEXT = 4;
    /** Sliding to previous to the table edge */
    private static final int STATE_BOUND_PREVIOUS = 5;
    /** Sliding to next to the table edge */
    private static final int STATE_BOUND_NEXT = 6;
    /** Sliding is finished but the animation is not yet finished */
    private static final int STATE_FLICKING = 7;
    /** Item enlarged when some finger is touching the screen */
    private static final int STATE_ITEM_ENLARGED = 8;
    /** An item is dragging */
    private static final int STATE_ITEM_DRAGGING = 9;

    /** LinearLayout containing all the items */
    private LinearLayout tableBody_ = null;
    /** LinearLayout to prepare for animation */
    private LinearLayout tableDummy_ = null;
    /** Velocity of sliding */
    private VelocityTracker velocityTracker_ = null;
    /** Touch slide threshold */
    private int touchSlop_;
    /** Minimum threshold for velocity */
    private int minVelocity_;
    /** Maximum threshold for velocity */
    private int maxVelocity_;
    /** Width of the edge (threshold for slidable and unslidable distance) */
    private int edgeWidth_;
    /** Callback interface instance */
    private Callback callback_ = null;
    /** Index of the item on the left edge of the page */
    private int headIndex_ = 0;
    /** Current state of the touch event */
    private int state_ = STATE_NONE;
    /** Raw x-coordinate of last ACTION_DOWN event */
    private float firstRawX_ = 0;
    /** Raw y-coordinate of last ACTION_DOWN event */
    private float firstRawY_ = 0;
    /** An added item, which will be shown with animation */
    private View addedItem_ = null;

    /**
     * Class for item frame.
     * Handles touch events and long-pressing.
     */
    private class ScrapTableItemFrame extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

        /** Interpolation factor for ease out/in motion of enlarge/return action */
        private static final float ENLARGEMENT_ANIMATION_FACTOR = 3.0f;
        /** Animation duration of enlargement action */
        private static final int ENLARGEMENT_ANIMATION_DURATION = 300;
        /** Animation duration of return (from enlarged position) action */
        private static final int RETURN_ANIMATION_DURATION = 500;
        /** Interpolation factor for ease out/in motion of enlarge/return action */
        private static final float RETURN_ANIMATION_FACTOR = 3.0f;
        /** Magnify factor of enlargement action */
        private static final float ENLARGEMENT_FACTOR = 1.7f;

        /** Position of the item */
        private int position_ = 0;

        /**
         * Constructor.
         * @param context the Context the view is running in, through which it can access the current
         * theme, resources, etc.
         */
        public ScrapTableItemFrame(Context context) {
            super(context);
            this.setOnClickListener(this);
            this.setOnLongClickListener(this);
        }

        /**
         * Gets called when a view has been clicked.
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        public void onClick(View v) {
            // Filter the event which occured just after flicking
            if (state_ == STATE_TOUCH_START && callback_ != null) {
                // A frame holds at most one item, added by prepareItems. An empty slot has no
                // child and sends no callback. The reported index is headIndex_ + position_.
                View item = this.getChildAt(0);
                if (item != null) {
                    callback_.onItemClick(item, headIndex_ + position_);
                }
            }
        }

        /**
         * Gets called when a view has been long-clicked.
         * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
         */
        public boolean onLongClick(View v) {
            // A long press enlarges only from a fresh touch, never once the gesture has become a
            // slide or drag. After this, onClick's state check filters the click.
            if (state_ == STATE_TOUCH_START) {
                enlarge(true);
                state_ = STATE_ITEM_ENLARGED;
                return true;
            }
            return false;
        }

        /**
         * Gets called when a touch event is dispatched to a view.
         * This handles table flipping.
         * @param event The motion event.
         * @return True if the event was handled by this method, False otherwise
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Calculate velocity
            if (velocityTracker_ == null) {
                // One tracker is shared with the table's own listener and serves whichever view
                // receives the gesture.
                velocityTracker_ = VelocityTracker.obtain();
            }
            velocityTracker_.addMovement(event);

            Resources res = getResources();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstRawX_ = event.getRawX();
                    firstRawY_ = event.getRawY();
                    if (state_ != STATE_FLICKING) {
                        state_ = STATE_TOUCH_START;
                        // The base class sees DOWN only when not flicking, so click and long-press
                        // detection start only for a fresh touch. A tap that stops a flick becomes
                        // a pending slide instead.
                        super.onTouchEvent(event);
                    } else {
                        // Stop flicking
                        state_ = STATE_SLIDE_PENDING;
                    }
                    // Any item hidden while its page slides in is shown at once when a new touch
                    // begins.
                    showAddedItem();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getRawX() - firstRawX_;
                    float y = event.getRawY() - firstRawY_;
                    if (state_ == STATE_TOUCH_START || state_ == STATE_ITEM_ENLARGED) {
                        // Horizontal movement wins over vertical. Only upward movement (-y) starts
                        // a drag; moving down does nothing. An enlarged item shrinks back before
                        // either.
                        if (Math.abs(x) >= touchSlop_) {
                            // Horizontal flick / slide
                            if (state_ == STATE_ITEM_ENLARGED) {
                                enlarge(false);
                            }
                            state_ = STATE_SLIDE_PENDING;
                        } else if (-y >= touchSlop_) { // Item drag and drop
                            if (state_ == STATE_ITEM_ENLARGED) {
                                enlarge(false);
                            }
                            state_ = STATE_ITEM_DRAGGING;
                        }
                    }
                    switch (state_) {
                        case STATE_SLIDE_PENDING:
                        case STATE_SLIDE_PREVIOUS:
                        case STATE_SLIDE_NEXT:
                        case STATE_BOUND_PREVIOUS:
                        case STATE_BOUND_NEXT:
                            slideTo(x);
                            return true;
                        case STATE_ITEM_DRAGGING: {
                            // Move the item when finger is dragging
                            TranslateAnimation translateAnimation = new TranslateAnimation(x, x, y, y);
                            translateAnimation.setFillAfter(true);
                            startAnimation(translateAnimation);
                            return true;
                        }
                        default:
                            return super.onTouchEvent(event);
                    }
                }
                case MotionEvent.ACTION_UP:
                    switch (state_) {
                        case STATE_SLIDE_PENDING:
                        case STATE_SLIDE_PREVIOUS:
                        case STATE_SLIDE_NEXT:
                        case STATE_BOUND_PREVIOUS:
                        case STATE_BOUND_NEXT:
                            handleFlick(event.getRawX() - firstRawX_);
                            break;
                        case STATE_ITEM_ENLARGED:
                            enlarge(false);
                            break;
                        case STATE_ITEM_DRAGGING:
                            // Check if the finger is released above the table
                            if (event.getY() >= -res.getDimension(R.dimen.scrap_table_item_margin_top)) {
                                // Bring back the item to its initial position
                                float x = event.getRawX() - firstRawX_;
                                float y = event.getRawY() - firstRawY_;
                                TranslateAnimation translateAnimation =
                                        new TranslateAnimation(x, 0.0f, y, 0.0f);
                                translateAnimation.setDuration(RETURN_ANIMATION_DURATION);
                                translateAnimation.setInterpolator(
                                        new DecelerateInterpolator(RETURN_ANIMATION_FACTOR));
                                startAnimation(translateAnimation);
                            } else if (callback_ != null) {
                                // The drag offset is removed first, so the item is drawn at its
                                // own slot when the callback runs.
                                clearAnimation(); // Clear the drag animation before notifying
                                View item = this.getChildAt(0);
                                if (item != null) {
                                    callback_.onItemDragAndDrop(item, headIndex_ + position_, event.getRawX(), event.getRawY());
                                }
                            }
                            break;
                        default:
                            super.onTouchEvent(event);
                            break;
                    }
                    // The tracker is recycled on every UP after handleFlick has read it; the next
                    // DOWN obtains a new one.
                    velocityTracker_.recycle();
                    velocityTracker_ = null;
                    return true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Sets the position of this view in the table.
         * This method is not thread safe.
         * @param position the position of this view in the table.
         */
        public void setPosition(int position) {
            position_ = position;
        }

        /**
         * Enlarges/Returns this item frame.
         * This method is not thread safe.
         * @param enlarging true to enlarge, false to return.
         */
        public void enlarge(boolean enlarging) {
            // Calculate a rough position to zoom
            float divX;
            // Pivot X: the leftmost item grows rightward, the rightmost leftward, and the others
            // from their center, so edge items grow inward.
            if (position_ == 0) {
                divX = 0f;
            } else if (position_ == ((ViewGroup)this.getParent()).getChildCount() - 1) {
                divX = this.getWidth();
            } else {
                divX = this.getWidth() / 2;
            }
            // The pivot lies below the frame, so the enlarged item rises instead of spreading
            // evenly. Scaling by F about pivot p moves the bottom edge h to h/2 and the top to -(F
            // - 1)h - h/2. With h = 100 and F = 1.7, p is about 171.4 and the enlarged item spans
            // -120 to 50: 170 pixels high, with its bottom at the frame's middle. getHeight() / 2
            // is integer division.
            float divY = this.getHeight() + this.getHeight() / 2 / (ENLARGEMENT_FACTOR - 1);
            // The scrapview isn't vertical-center aligned, so calculate the offset of divY
            ScaleAnimation scaleAnimation;
            if (enlarging) {
                scaleAnimation = new ScaleAnimation(1.0f, ENLARGEMENT_FACTOR, 1.0f, ENLARGEMENT_FACTOR, divX, divY);
                scaleAnimation.setInterpolator(new DecelerateInterpolator(ENLARGEMENT_ANIMATION_FACTOR));
                // Only the enlargement keeps its end state. The return ends at scale 1, so it
                // needs no fill.
                scaleAnimation.setFillAfter(true);
            } else {
                scaleAnimation = new ScaleAnimation(ENLARGEMENT_FACTOR, 1.0f, ENLARGEMENT_FACTOR, 1.0f, divX, divY);
                scaleAnimation.setInterpolator(new AccelerateInterpolator(ENLARGEMENT_ANIMATION_FACTOR));
            }
            scaleAnimation.setDuration(ENLARGEMENT_ANIMATION_DURATION);
            this.startAnimation(scaleAnimation);
        }
    }

    /**
     * Constructor. This constructor is used when inflating this class from XML.
     * @param context context the Context the view is running in, through which it can access the current
     * theme, resources, etc.
     * @param attrs the attributes of the XML tag that is inflating the view.
     */
    public ScrapTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated before findViewById and buildLayout can find its views.
        inflate(context, R.layout.scrap_table, this);
        findViewById(R.id.scrap_table_background).setOnTouchListener(this);
        buildLayout();

        // Setup listener properties
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop_ = viewConfiguration.getScaledTouchSlop();
        minVelocity_ = viewConfiguration.getScaledMinimumFlingVelocity();
        maxVelocity_ = viewConfiguration.getScaledMaximumFlingVelocity();
        // EDGE_WIDTH is in 160-density pixels. At density 2.0 this gives 14, and at 1.5 it gives
        // 10 (10.5 truncated).
        edgeWidth_ = (int)(EDGE_WIDTH * getResources().getDisplayMetrics().density); // in pixel
    }

    /**
     * Called when a touch event is dispatched to a view.
     * @param view The view the touch event has been dispatched to.
     * @param event The motion event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
        case R.id.scrap_table_background:
            // Calculate velocity
            if (velocityTracker_ == null) {
                velocityTracker_ = VelocityTracker.obtain();
            }
            velocityTracker_.addMovement(event);

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstRawX_ = event.getRawX();
                firstRawY_ = event.getRawY();
                if (state_ != STATE_FLICKING) {
                    state_ = STATE_TOUCH_START;
                } else {
                    // Stop flicking
                    state_ = STATE_SLIDE_PENDING;
                }
                showAddedItem();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX() - firstRawX_;
                // The background only slides and has no item drag.
                if (state_ == STATE_TOUCH_START && Math.abs(x) >= touchSlop_) {
                    state_ = STATE_SLIDE_PENDING;
                }
                switch (state_) {
                case STATE_SLIDE_PENDING:
                case STATE_SLIDE_PREVIOUS:
                case STATE_SLIDE_NEXT:
                case STATE_BOUND_PREVIOUS:
                case STATE_BOUND_NEXT:
                    slideTo(x);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Every UP goes to handleFlick, which animates only in the slide and bound states.
                handleFlick(event.getRawX() - firstRawX_);
                velocityTracker_.recycle();
                velocityTracker_ = null;
                return true;
            }
            // All background events are consumed, including moves that do not slide.
            return true;
        }
        return false;
    }

    /**
     * Sets callback interface which notifies client of ScrapTable events.
     * This method is not thread safe.
     * @param callback callback interface.
     */
    public void setCallback(Callback callback) {
        callback_ = callback;
    }

    /**
     * Removes an item from the table. The item specified is removed by animation.
     * This method is not thread safe.
     * @param position the position of the item. The postion already modified in the following way<br>
     * "position = x (where x >=  0)"
     */
    public void removeItem(int position) {
        // prepareItems refills the page from the callback, so the following items have already
        // moved one slot left. A false result means the page's first slot is now empty.
        if (prepareItems(tableBody_, headIndex_)) {
            int itemNum = tableBody_.getChildCount();
            // Slot of the removed item on the current page; with 3 items, position 4 gives slot 1.
            // Items from that slot on start one item plus one line to the right and slide to 0, so
            // they look pulled into the gap.
            int index = position % itemNum;
            // Show deletion animation (show as if whole item on the right side get pulled by the item next to it)
            int translateStartX =
                tableBody_.getChildAt(index).getWidth()
                + getResources().getDimensionPixelSize(R.dimen.scrap_table_line_width);

            for (int i = index; i < itemNum; i++) {
                TranslateAnimation translateAnimation =
                        new TranslateAnimation(translateStartX, 0.0f, 0.0f, 0.0f);
                translateAnimation.setDuration(SLIDE_ANIMATION_DURATION);
                translateAnimation.setInterpolator(
                        new DecelerateInterpolator(SLIDE_ANIMATION_FACTOR));
                tableBody_.getChildAt(i).startAnimation(translateAnimation);
            }
        } else {
            // Update table because number of items has decreased beyond current page
            removeItems(tableBody_);
            // Position 0 with an empty page means the table has no items left. Otherwise the page
            // is past the end, and the table slides back one page.
            if (position == 0) {
                // All items have been removed
                showNoScrap(true);
            } else {
                // Move back to the previous index
                goPrevious(0);
            }
        }
    }

    /**
     * Notifies that an item is added to the table.
     * This method is not thread safe.
     * @param position the position of the item. The postion already modified in the following way<br>
     * "position = x (where x >=  0)"
     */
    public void onItemAdded(int position) {
        int itemNum = tableBody_.getChildCount();
        // Rounds the new position down to the start of its page. With 3 items per page, position 7
        // belongs to the page headed by 6 and sits in slot 7 % 3 = 1.
        final int headIndex = position / itemNum * itemNum;
        // addedItem_ holds only one view, so any item still hidden from an earlier addition is
        // shown before this one is handled.
        showAddedItem();
        if (headIndex == headIndex_) {
            prepareItems(tableBody_, headIndex);
            if (position == 0) {
                // An item has been added to empty table
                showNoScrap(false);
            }
        } else {
            final int index = position % itemNum;
            goToIndex(headIndex, 0, new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // The new item's frame is hidden while the page slides in and shown at the
                    // end, so it appears only once the page is in place. A touch in between shows
                    // it early through showAddedItem.
                    addedItem_ = tableBody_.getChildAt(index);
                    addedItem_.setVisibility(View.INVISIBLE); // Wait for animation
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    showAddedItem();
                }
            });
        }
    }

    /**
     * Updates the table by re-ordering items.
     * This method is not thread safe.
     */
    public void updateItems() {
        int itemNum = tableBody_.getChildCount();
        boolean bHasItem = prepareItems(tableBody_, headIndex_);
        // Update table because number of items has decreased beyond current page
        while (!bHasItem && headIndex_ > 0) {
            // No scrap exists in the page
            headIndex_ -= itemNum;
            // Steps back one page at a time. With 3 per page, head 9 and 5 items left: 9 is empty,
            // 6 is empty, and 3 holds items 3 and 4, so it stops at 3.
            bHasItem = prepareItems(tableBody_, headIndex_);
        }
        // The empty view is shown only when even the first page has no item.
        showNoScrap(!bHasItem);
    }

    /**
     * Updates the layout.
     * This method is not thread safe.
     */
    public void updateLayout() {
        int tableHeight = getResources().getDimensionPixelSize(R.dimen.scrap_table_height);
        findViewById(R.id.scrap_table_background).getLayoutParams().height = tableHeight;
        findViewById(R.id.scrap_table_no_scrap).getLayoutParams().height = tableHeight;
        ((LinearLayout)findViewById(R.id.scrap_table_background_middle)).removeAllViews();
        removeItems(tableBody_);
        removeItems(tableDummy_);
        FrameLayout bodyFrame = (FrameLayout)findViewById(R.id.scrap_table_body_frame);
        bodyFrame.removeView(tableBody_);
        bodyFrame.removeView(tableDummy_);
        buildLayout();

        int itemNum = tableBody_.getChildCount();
        // The item count changes with orientation, so the head index is realigned to the new page
        // size. Going from 5 to 3 items, head 5 becomes 3 and head 10 becomes 9, and the old first
        // visible item stays on the page.
        headIndex_ = headIndex_ / itemNum * itemNum;
        prepareItems(tableBody_, headIndex_);

        // Clears current state since table may have been in progress of
        // sliding
        state_ = STATE_NONE;
    }

    /**
     * Builds the layout in which each item is placed in frame.
     * This method is not thread safe.
     */
    private void buildLayout() {
        FrameLayout bodyLayout = (FrameLayout)findViewById(R.id.scrap_table_body_frame);
        tableBody_ = new LinearLayout(getContext());
        tableBody_.setGravity(Gravity.BOTTOM); // Bottom-aligned
        bodyLayout.addView(tableBody_, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        tableDummy_ = new LinearLayout(getContext());
        tableDummy_.setGravity(Gravity.BOTTOM); // Bottom-aligned
        tableDummy_.setVisibility(View.GONE); // Hide as a dummy layout
        // The dummy overlaps the body in the same frame and stays hidden until a slide needs it.
        bodyLayout.addView(tableDummy_, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int itemNum;
        int lineDrawableId;
        int contentWidth;

        // Retrieve resource values according to orientation
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            itemNum = LANDSCAPE_ITEM_NUM;
            lineDrawableId = R.drawable.scrap_table_line_la;
            // Landscape takes the larger display dimension and portrait the smaller, so the width
            // does not depend on which axis the metrics report as width.
            contentWidth = Math.max(dm.widthPixels, dm.heightPixels);
        } else {
            itemNum = PORTRAIT_ITEM_NUM;
            lineDrawableId = R.drawable.scrap_table_line_po;
            contentWidth = Math.min(dm.widthPixels, dm.heightPixels);
        }

        int tableBodyLeftMargin = res.getDimensionPixelSize(R.dimen.scrap_table_left_width);
        int tableBodyRightMargin = res.getDimensionPixelSize(R.dimen.scrap_table_right_width);
        int tableHeight = res.getDimensionPixelSize(R.dimen.scrap_table_height);
        int lineMarginTop = res.getDimensionPixelSize(R.dimen.scrap_table_line_margin_top);
        int lineMarginBottom = res.getDimensionPixelSize(R.dimen.scrap_table_line_margin_bottom);
        int lineWidth = res.getDimensionPixelSize(R.dimen.scrap_table_line_width);
        int actualLineHeight = tableHeight - lineMarginTop - lineMarginBottom;
        int itemMarginTop = res.getDimensionPixelSize(R.dimen.scrap_table_item_margin_top);
        int itemMarginBottom = res.getDimensionPixelSize(R.dimen.scrap_table_item_margin_bottom);
        // Items share the width left after the side margins with itemNum - 1 separator lines.
        // Adding one lineWidth before dividing makes up for there being one line fewer than items.
        // With contentWidth 480, margins 10 and 10, lineWidth 2 and 3 items: (480 - 20 + 2) / 3 -
        // 2 = 152, and 3 * 152 + 2 * 2 = 460. Integer division may leave a few pixels unused on
        // the right.
        int itemWidth = (contentWidth - tableBodyLeftMargin - tableBodyRightMargin + lineWidth) / itemNum - lineWidth;
        int actualItemHeight = tableHeight - itemMarginTop - itemMarginBottom;

        // Parameters for the leften-most component (the item without line image)
        LinearLayout.LayoutParams itemLayoutParamsLeft
                = new LinearLayout.LayoutParams(itemWidth, actualItemHeight);
        // Only the first item gets the table's left margin. Every other item is offset by one
        // lineWidth, leaving the gap a separator line fills.
        itemLayoutParamsLeft.setMargins(tableBodyLeftMargin, itemMarginTop, 0, itemMarginBottom);
        LinearLayout.LayoutParams itemLayoutParams
                = new LinearLayout.LayoutParams(itemWidth, actualItemHeight);
        itemLayoutParams.setMargins(lineWidth, itemMarginTop, 0, itemMarginBottom);
        LinearLayout.LayoutParams lineLayoutParams
                = new LinearLayout.LayoutParams(lineWidth, actualLineHeight);
        // Each line is offset by itemWidth so it lands in the gap after an item; itemNum - 1 lines
        // are added.
        lineLayoutParams.setMargins(itemWidth, lineMarginTop, 0, lineMarginBottom);

        // Add leftmost component (item only)
        ScrapTableItemFrame itemFrame = new ScrapTableItemFrame(getContext());
        itemFrame.setPosition(0);
        tableBody_.addView(itemFrame, itemLayoutParamsLeft);
        // Set the dummy view for the filpping animation
        ScrapTableItemFrame dummyItemFrame = new ScrapTableItemFrame(getContext());
        dummyItemFrame.setPosition(0);
        // Body and dummy frames share the same LayoutParams objects, so both layouts have the same
        // geometry and can swap roles in goToIndex.
        tableDummy_.addView(dummyItemFrame, itemLayoutParamsLeft);

        // Adds the remaining sections (line + item) excepting the first
        LinearLayout bgMiddle = (LinearLayout)findViewById(R.id.scrap_table_background_middle);
        for (int i = 1; i < itemNum; i++) {
            ImageView lineImage = new ImageView(getContext());
            lineImage.setImageResource(lineDrawableId);
            bgMiddle.addView(lineImage, lineLayoutParams);
            itemFrame = new ScrapTableItemFrame(getContext());
            itemFrame.setPosition(i);
            tableBody_.addView(itemFrame, itemLayoutParams);
            // Set the dummy view for the filpping animation
            dummyItemFrame = new ScrapTableItemFrame(getContext());
            dummyItemFrame.setPosition(i);
            tableDummy_.addView(dummyItemFrame, itemLayoutParams);
        }
    }

    /**
     * Prepares the items for viewing.
     * This method is not thread safe.
     * @param base the parent layout.
     * @param index the index of the first item.
     * @return True if the operation was successful, False if there is no items specified.
     */
    private boolean prepareItems(ViewGroup base, int index) {
        if (callback_ != null) {
            int itemNum = base.getChildCount();
            // The index is rounded down to its page start here as well, so callers may pass any
            // index within a page.
            index = index / itemNum * itemNum;
            for (int i = 0; i < itemNum; i++) {
                View item = callback_.getItem(index + i);
                // Only an empty first slot counts as an empty page, and the frames are then left
                // untouched. Later slots that return null are left blank, which is how a partly
                // filled last page is shown.
                if (item == null && i == 0) {
                    return false;
                }
                View itemFrame = base.getChildAt(i);
                if (itemFrame instanceof ViewGroup) {
                    View oldItem = ((ViewGroup)itemFrame).getChildAt(0);
                    if (oldItem != null) {
                        // The old item goes to destroyItem before it is detached, so the callback
                        // can release it.
                        callback_.destroyItem(oldItem);
                    }
                    ((ViewGroup)itemFrame).removeAllViews();
                    if (item != null) {
                        ((ViewGroup)itemFrame).addView(item);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the items from the viewing.
     * This method is not thread safe.
     * @param base the parent layout.
     */
    private void removeItems(ViewGroup base) {
        int itemNum = base.getChildCount();
        for (int i = 0; i < itemNum; i++) {
            View itemFrame = base.getChildAt(i);
            if (itemFrame instanceof ViewGroup) {
                View oldItem = ((ViewGroup)itemFrame).getChildAt(0);
                if (oldItem != null && callback_ != null) {
                    callback_.destroyItem(oldItem);
                }
                ((ViewGroup)itemFrame).removeAllViews();
            }
        }
    }

    /**
     * Slides the table to specified direction for given value
     * (positive for previous, negative for next).
     * This method is not thread safe.
     * @param dx the delta X value that represents the sliding distance.
     */
    private void slideTo(float dx) {
        int itemNum = tableBody_.getChildCount();
        if (dx > 0) {
            // Sliding from left to right (Getting previous items)
            if (state_ != STATE_SLIDE_PREVIOUS) {
                // The dummy is filled only on the first move in a direction, because the state
                // check above skips this while already sliding that way. In a bound state each
                // move retries and reduces dx again.
                if (prepareItems(tableDummy_, headIndex_ - itemNum)) {
                    state_ = STATE_SLIDE_PREVIOUS;
                    tableDummy_.setVisibility(View.VISIBLE);
                } else {
                    // No previous item exists and therefore bound to the edge
                    dx *= BOUND_FACTOR;
                    state_ = STATE_BOUND_PREVIOUS;
                    tableDummy_.clearAnimation();
                    tableDummy_.setVisibility(View.GONE);
                }
                // Decrease the slidable area
                narrowSlidingArea(true);
            }
        } else if (dx < 0) {
            // Sliding from right to left (Getting next items)
            if (state_ != STATE_SLIDE_NEXT) {
                if (prepareItems(tableDummy_, headIndex_ + itemNum)) {
                    state_ = STATE_SLIDE_NEXT;
                    tableDummy_.setVisibility(View.VISIBLE);
                } else {
                    // No next item exists and therefore bound to the edge
                    dx *= BOUND_FACTOR;
                    state_ = STATE_BOUND_NEXT;
                    tableDummy_.clearAnimation();
                    tableDummy_.setVisibility(View.GONE);
                }
                // Decrease the slidable area
                narrowSlidingArea(true);
            }
        } else {
            // Intentionally return to original state
            // Clear animation before it started
            tableBody_.clearAnimation();
            tableDummy_.clearAnimation();
            // dx of 0 drops back to SLIDE_PENDING rather than STATE_NONE, so further moves keep
            // sliding.
            tableDummy_.setVisibility(View.GONE);
            // Return to original slidable area
            narrowSlidingArea(false);
            // Go back to slide pending state
            state_ = STATE_SLIDE_PENDING;
            return;
        }
        // Move left >> table body to left (right to left)
        //      [1][2][3][ ]
        // Move right >> table body to right (left to right)
        //      [ ][1][2][3]
        float normalFactor = (state_ == STATE_SLIDE_PREVIOUS || state_ == STATE_BOUND_PREVIOUS)
                ? -1.0f : 1.0f;
        float translateStartBodyX = dx;
        // The dummy sits one table width beside the body, on the side its page comes from, plus
        // the drag. Going back with width 480 and dx 60, it is at -420.
        float translateStartDummyX = dx + normalFactor * tableBody_.getWidth();

        // Start and end are equal and fill-after keeps them, so each move pins the layout at the
        // finger offset with no motion in between.
        TranslateAnimation translateAnimationBody =
            new TranslateAnimation(translateStartBodyX, translateStartBodyX, 0.0f, 0.0f);
        translateAnimationBody.setFillAfter(true);
        TranslateAnimation translateAnimationDummy =
            new TranslateAnimation(translateStartDummyX, translateStartDummyX, 0.0f, 0.0f);
        translateAnimationDummy.setFillAfter(true);

        // Update new position
        tableBody_.startAnimation(translateAnimationBody);
        // In a bound state the dummy holds no page and stays hidden, so only the body moves.
        if (state_ == STATE_SLIDE_PREVIOUS || state_ == STATE_SLIDE_NEXT) {
            tableDummy_.startAnimation(translateAnimationDummy);
        }
    }

    /**
     * Slides the table back to its origin.
     * This method is not thread safe.
     * @param dx the delta X value from which the table slides back.
     */
    private void slideBack(float dx) {
        // Move left >> table body to right
        //      [ ][2][3][4]
        // Move right >> table body to left
        //      [0][1][ ][ ]
        float normalFactor = (state_ == STATE_SLIDE_PREVIOUS || state_ == STATE_BOUND_PREVIOUS)
                ? -1.0f : 1.0f; // Get direction factor

        float translateStartBodyX = dx;
        float translateEndBodyX = 0.0f;

        TranslateAnimation translateAnimationBody =
                new TranslateAnimation(translateStartBodyX, translateEndBodyX, 0.0f, 0.0f);
        translateAnimationBody.setDuration(SLIDE_ANIMATION_DURATION);
        translateAnimationBody.setInterpolator(new DecelerateInterpolator(SLIDE_ANIMATION_FACTOR));
        translateAnimationBody.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                removeItems(tableDummy_);
                tableDummy_.setVisibility(View.GONE);
                // Return to original slidable area
                narrowSlidingArea(false);
                // Only a state still at FLICKING is reset, so a touch that began during the
                // animation keeps its own state.
                if (state_ == STATE_FLICKING) {
                    state_ = STATE_NONE;
                }
            }
        });
        float translateStartDummyX = dx + normalFactor * tableBody_.getWidth();
        // The dummy goes back off screen to the side it came from.
        float translateEndDummyX = normalFactor * tableBody_.getWidth();

        TranslateAnimation translateAnimationDummy =
                new TranslateAnimation(translateStartDummyX, translateEndDummyX, 0.0f, 0.0f);
        translateAnimationDummy.setDuration(SLIDE_ANIMATION_DURATION);
        translateAnimationDummy.setInterpolator(new DecelerateInterpolator(SLIDE_ANIMATION_FACTOR));

        // The state becomes FLICKING only after both animations start, because the direction
        // checks above read the slide state.
        tableBody_.startAnimation(translateAnimationBody);
        if (state_ == STATE_SLIDE_PREVIOUS || state_ == STATE_SLIDE_NEXT) {
            tableDummy_.startAnimation(translateAnimationDummy);
        }
        // Stay in flicking state until the animation has finished
        state_ = STATE_FLICKING;
    }

    /**
     * Decreases the slideable area so that it can be recognized as slide motion
     * when it moved more than the edge width specified.
     * This method is not thread safe.
     * @param enlarge true to decrease the slidable area by the edge width, false to increase.
     */
    private void narrowSlidingArea(boolean enlarge) {
        // true narrows. The body frame is padded by edgeWidth_ on each side, and the first item's
        // left margin shrinks by the same amount, so the sliding layouts lose edgeWidth_ at each
        // edge while the first item stays where it was.
        int prevMargin = getResources().getDimensionPixelSize(R.dimen.scrap_table_left_width);
        if (enlarge) {
            findViewById(R.id.scrap_table_body_frame).setPadding(edgeWidth_, 0, edgeWidth_, 0);
            prevMargin -= edgeWidth_;
        } else {
            findViewById(R.id.scrap_table_body_frame).setPadding(0, 0, 0, 0);
        }
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams)tableBody_.getChildAt(0).getLayoutParams();
        // The first frames of body and dummy share one LayoutParams object from buildLayout, so
        // both writes reach the same object.
        params.leftMargin = prevMargin;
        params = (LinearLayout.LayoutParams)tableDummy_.getChildAt(0).getLayoutParams();
        params.leftMargin = prevMargin;
    }

    /**
     * Handles the flicking event by determining whether to move to prev/next item or return
     * to the original position.
     * This method is not thread safe.
     * @param dx the delta X value that represents the flicking distance.
     */
    private void handleFlick(float dx) {
        // Compute velocity once for next motion determination
        velocityTracker_.computeCurrentVelocity(1000, maxVelocity_);
        // Velocity is in pixels per second, capped at maxVelocity_. A positive value means
        // rightward motion, which here means the previous page. The tracker must still be alive,
        // so this runs before it is recycled.
        int velocity = (int)velocityTracker_.getXVelocity();

        // At an edge, slideTo showed the table at only BOUND_FACTOR of the drag, so it returns
        // from that same reduced offset; with dx 100 it returns from 50.
        if (state_ == STATE_BOUND_PREVIOUS || state_ == STATE_BOUND_NEXT) {
            slideBack(dx * BOUND_FACTOR);
        } else {
            // Slide to determined position
            if (state_ == STATE_SLIDE_PREVIOUS && (velocity > minVelocity_ || dx > tableBody_.getWidth() / 2)) {
                // Move to previous item
                goPrevious(dx);
            } else if (state_ == STATE_SLIDE_NEXT && (velocity < -minVelocity_ || dx < -tableBody_.getWidth() / 2)) {
                // Move to next item
                goNext(dx);
            } else if (state_ == STATE_SLIDE_PREVIOUS || state_ == STATE_SLIDE_NEXT) {
                // Reached when neither the speed threshold nor half the table width was passed. In
                // states other than the slide and bound ones, such as SLIDE_PENDING, no animation
                // starts.
                slideBack(dx);
            }
        }
    }

    /**
     * Moves to the previous item.
     * This method is not thread safe.
     * @param dx the delta X value that represents the distance of motion.
     */
    private void goPrevious(float dx) {
        int itemNum = tableBody_.getChildCount();
        goToIndex(headIndex_ - itemNum, dx, null);
    }

    /**
     * Moves to the next item.
     * This method is not thread safe.
     * @param dx the delta X value that represents the distance of motion.
     */
    private void goNext(float dx) {
        int itemNum = tableBody_.getChildCount();
        goToIndex(headIndex_ + itemNum, dx, null);
    }

    /**
     * Moves to the specified item.
     * This method is not thread safe.
     * @param index index of the item to move to. The postion already modified in the following way<br>
     * "position = x (where x >=  0)"
     * @param dx the delta X value that represents the distance of motion.
     * @param animationListener listener notified of the animation events, may be null.
     */
    private void goToIndex(int index, float dx, Animation.AnimationListener animationListener) {
        int itemNum = tableBody_.getChildCount();
        // Rounds down to the page's first index; with 3 items, index 7 gives 6.
        int headIndex = index / itemNum * itemNum;
        // Negative targets (going back from the first page) and the current page are ignored.
        // Nothing moves, and state_ is left as it was.
        if (index >= 0 && headIndex != headIndex_) {
            // Target index exists in this table and difference from current one
            if (state_ != STATE_SLIDE_PREVIOUS && state_ != STATE_SLIDE_NEXT) {
                if (prepareItems(tableDummy_, headIndex)) {
                    tableDummy_.setVisibility(View.VISIBLE);
                    // Decrease the slidable area
                    narrowSlidingArea(true);
                } else {
                    return;
                }
            }
            state_ = STATE_FLICKING;

            // After the swap, tableBody_ always names the layout holding the target page and
            // tableDummy_ the one being pushed out. The end listener below clears whichever layout
            // is the dummy at that time, so the swap has to happen before the animations start.
            LinearLayout temp = tableBody_;
            tableBody_ = tableDummy_;
            tableDummy_ = temp;

            int width = tableDummy_.getWidth();
            // The incoming page starts one full width off on the side it comes from: left when
            // going back, right when going forward. It is shifted by the current drag offset so it
            // continues from where the finger left it.
            float translateStartBodyX = headIndex < headIndex_ ? -width : width;
            float translateStartDummyX = dx;

            TranslateAnimation translateAnimationBody =
                new TranslateAnimation(translateStartBodyX + translateStartDummyX, 0.0f, 0.0f, 0.0f);
            translateAnimationBody.setDuration(SLIDE_ANIMATION_DURATION);
            translateAnimationBody.setInterpolator(new DecelerateInterpolator(SLIDE_ANIMATION_FACTOR));
            final Animation.AnimationListener listener = animationListener;
            translateAnimationBody.setAnimationListener(
                new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                    }
                    public void onAnimationRepeat(Animation animation) {
                        if (listener != null) {
                            listener.onAnimationRepeat(animation);
                        }
                    }
                    public void onAnimationEnd(Animation animation) {
                        removeItems(tableDummy_);
                        tableDummy_.setVisibility(View.GONE);
                        // Return to original slidable area
                        narrowSlidingArea(false);
                        if (state_ == STATE_FLICKING) {
                            state_ = STATE_NONE;
                        }
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
            // The outgoing page leaves toward the other side: to +width when going back, to -width
            // when going forward.
            float translateEndDummyX = headIndex < headIndex_ ? width : -width;

            TranslateAnimation translateAnimationDummy =
                new TranslateAnimation(translateStartDummyX, translateEndDummyX, 0.0f, 0.0f);
            translateAnimationDummy.setDuration(SLIDE_ANIMATION_DURATION);
            translateAnimationDummy.setInterpolator(new DecelerateInterpolator(SLIDE_ANIMATION_FACTOR));

            // Update indexes to new ones
            headIndex_ = headIndex;

            // Update new position
            tableBody_.startAnimation(translateAnimationBody);
            tableDummy_.startAnimation(translateAnimationDummy);
        }
    }

    /**
     * Updates the view for no item.
     * This method is not thread safe.
     * @param visible indicates whether to show or hide the 'no item' view.
     */
    private void showNoScrap(boolean visible) {
        if (visible) {
            tableBody_.setVisibility(View.GONE);
            findViewById(R.id.scrap_table_no_scrap).setVisibility(View.VISIBLE);
        } else {
            tableBody_.setVisibility(View.VISIBLE);
            findViewById(R.id.scrap_table_no_scrap).setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows an added item.
     */
    private void showAddedItem() {
        if (addedItem_ != null) {
            addedItem_.setVisibility(View.VISIBLE);
            // The reference is cleared so the item is shown only once.
            addedItem_ = null;
        }
    }
}
