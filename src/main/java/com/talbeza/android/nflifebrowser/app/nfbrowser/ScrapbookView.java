/*
 * Shows one scrapbook's scraps as image items placed at absolute positions inside a scrollable
 * content area, lets the user drag or remove them in edit mode, and writes positions and stacking
 * order back through ScrapManager. openScrapbook loads stored scraps and attachScrap adds new
 * ones, both through attachScrapToView. A touch on an item's opaque pixels starts a drag
 * (ScrapItem.onTouchEvent to handleItemTouchDown); this view's onTouchEvent then sends moves and
 * the release to handleItemTouchMove and handleItemTouchUp while currentItem_ is set.
 * scrapsBottom_ and bottomItem_ track the lowest scrap edge, which sets the content height.
 * Dragging near the view's border starts timed auto-scrolling, and saveCurrentScrapbook, also run
 * by closeCurrentScrapbook, derives x, y and z-index from the child views.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.widget.OmnidirectionalScrollView;
import com.talbeza.android.nflifebrowser.widget.ShadowedImageView;

/**
 * [スクラップ機能]
 * This class is a view for editing/viewing/scrolling the scrapbook.
 */
public class ScrapbookView extends OmnidirectionalScrollView {
    /**
     * Receives the data of a scrap removed by a tap in edit mode; it is called after the item has
     * left the layout.
     */
    public static interface Callback {
        public void detachScrap(ScrapData scrapData);
    }

    /**
     * Auto-scroll step in density-independent units; the constructor turns it into pixels.
     */
    private static final int EDGE_SCROLL_AMOUNT = 10;
    /**
     * Delay between two auto-scroll steps, timed on the auto-scroll thread's looper.
     */
    private static final int EDGE_SCROLL_INTERVAL = 100;   // in [msec]

    /**
     * Null means removed scraps are not reported to anyone.
     */
    private Callback callback_ = null;
    private ScrapbookData scrapbookData_ = null;
    /**
     * Item being dragged. Only handleItemTouchDown sets it; it is cleared on this view's
     * ACTION_DOWN, on release, and by setEditMode, detachScrap and closeCurrentScrapbook.
     */
    private ScrapItem currentItem_ = null;
    /**
     * Item whose bitmap bottom equals scrapsBottom_, so removing or raising it forces a rescan of
     * all children.
     */
    private ScrapItem bottomItem_ = null;
    /**
     * Non-null only while auto-scrolling; its looper only times the delays, and each scroll step
     * runs on the main looper.
     */
    private HandlerThread handlerThread_ = null;
    private boolean editMode_ = false;
    /**
     * Set when scraps are added, moved or removed; a save that finds it set regenerates the
     * thumbnail and clears it.
     */
    private boolean changed_ = false;
    /**
     * Raw screen position of the last processed finger point, shifted by any clamping gap so the
     * item stays under the finger.
     */
    private float lastRawX_ = 0;
    private float lastRawY_ = 0;
    /**
     * Lowest bitmap bottom among the scraps in content coordinates, excluding shadow padding; 0
     * when there are none.
     */
    private int scrapsBottom_ = 0;
    private int edgeScrollAmount_;

    public ScrapbookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.scrapbook_view, this);
        // Fill-viewport keeps the content at least as tall as this view, which updateContentHeight
        // relies on when it picks MATCH_PARENT.
        setFillViewport(true);  // contentをsrollviewより小さくしない

        // Scales the step to pixels, e.g. a density of 2.0 gives 20 px per step.
        edgeScrollAmount_ =
                (int) (EDGE_SCROLL_AMOUNT * getResources().getDisplayMetrics().density);
    }

    public void setCallback(Callback callback) {
        callback_ = callback;
    }

    /**
     * Attaches a scrap to appropriate location on the current scrapbook.
     * @param scrapData The scrap data to be attached.
     */
    public void attachScrap(final ScrapData scrapData) {
        // 配置場所は一番下のスクラップの下 (どのスクラップとも重ならない箇所はこのルールに則って配置される。)
        Resources res = getResources();
        // Centres the scrap horizontally, e.g. content width 480 and scrap width 200 give x = 140;
        // a scrap wider than the content gives a negative x, which attachScrapToView clamps to 0.
        final int x =
                (findViewById(R.id.scrapbook_content).getWidth() - scrapData.getWidth()) / 2;
        // Places the scrap one vertical margin below the lowest scrap, or below the top margin
        // when the book is empty; e.g. scrapsBottom_ 300, top margin 20, vertical margin 16 gives
        // y = 316.
        final int y = Math.max(scrapsBottom_, res.getDimensionPixelSize(R.dimen.scrapbook_top_scrap_margin)) +
                res.getDimensionPixelSize(R.dimen.scrapbook_vertical_scrap_margin);
        attachScrap(scrapData, x, y);
        // Scroll to the newly added item with animation.
        new Handler().postDelayed(new Runnable() {
            // Runs 100 ms later on the caller's looper, so the scroll target is reached after the
            // new item and content height have been applied.
            @Override public void run() {
                smoothScrollTo(getScrollX(), y);
            }
        }, 100);
    }

    /**
     * Attaches a scrap to the current scrapbook.
     * @param scrapData The scrap data to be attached.
     * @param x The x-coordinates of the item.
     * @param y The y-coordinates of the item.
     */
    public void attachScrap(ScrapData scrapData, int x, int y) {
        // Loading in openScrapbook calls attachScrapToView directly, so only scraps added here
        // mark the book as changed.
        attachScrapToView(scrapData, x, y);
        changed_ = true;
    }

    /**
     * Opens a scrapbook and attach all of its scrap items to the view.
     * @param scrapbookData The scrapbook data to be attached.
     */
    public void openScrapbook(ScrapbookData scrapbookData) {
        // Closing saves the previous book before its views are removed.
        if (scrapbookData_ != null) {
          // Scrapbook already open.
          closeCurrentScrapbook();
        }

        // Stored even when null; a null book leaves the view empty and makes saves do nothing.
        scrapbookData_ = scrapbookData;
        if (scrapbookData != null) {
            ScrapManager manager = ScrapManager.getInstance();
            int scrapbookId = scrapbookData.getId();
            // The ids array is sized from the count so getAttachedScrapIds can fill it.
            int num = manager.getAttachedScrapCount(scrapbookId);
            int[] scrapIds = new int[num];
            manager.getAttachedScrapIds(scrapbookId, scrapIds);

            for (int i = 0; i < num; i++) {
                final ScrapData scrapData = manager.getScrapDataById(scrapIds[i]);
                // A missing scrap ends loading: scraps already attached stay shown, the rest are
                // skipped.
                if (scrapData == null) {
                    // Finish if the scrapbook data is broken.
                    return;
                }

                // Stored coordinates are clamped again in attachScrapToView, so a book saved at a
                // wider width still fits.
                attachScrapToView(scrapData, scrapData.getX(), scrapData.getY());
            }
        }
    }

    /**
     * close an open scrapbook.
     */
    public void closeCurrentScrapbook() {
        // Must run before removeAllViews, because saving reads every position from the child
        // views.
        saveCurrentScrapbook();

        AbsoluteLayout content = (AbsoluteLayout) findViewById(R.id.scrapbook_content);
        content.removeAllViews();
        scrapbookData_ = null;
        currentItem_ = null;
        bottomItem_ = null;
        changed_ = false;
        lastRawX_ = 0;
        lastRawY_ = 0;
        scrapsBottom_ = 0;
    }

    /**
     * Saves the current changes in the opened scrapbook.
     */
    public void saveCurrentScrapbook() {
        // Children are walked in child order, which is stacking order, since a dragged item is
        // moved to the end by bringToFront.
        AbsoluteLayout content = (AbsoluteLayout) findViewById(R.id.scrapbook_content);
        ScrapManager manager = ScrapManager.getInstance();
        int num = content.getChildCount();
        int prevY = 0;
        int zIndex = 0;
        // If the book is not available, nothing is written and changed_ keeps its value.
        if (manager.isAvailableScrapbook(scrapbookData_)) {
            for (int i = 0; i < num; i++) {
                ScrapItem item = (ScrapItem) content.getChildAt(i);
                ScrapData data = item.getScrapData();
                ContentValues values = new ContentValues();
                // Adds the padding back to get the bitmap's own top-left, the coordinates
                // attachScrapToView received.
                int x = item.getLeft() + item.getPaddingLeft();
                if (x != data.getX()) {
                    values.put("x", x);
                }
                int y = item.getTop() + item.getPaddingTop();
                if (y != data.getY()) {
                    values.put("y", y);
                }

                // Compute the new Z-index.
                if (y <= prevY) {
                    // Increment z-index, if overlapped.
                    zIndex++;
                } else {
                    // prevY only rises, so the z-index never falls along the list. For tops 100,
                    // 250, 200, 300 the z-indexes are 0, 0, 1, 1, because 200 is not below the
                    // remembered 250.
                    prevY = y;
                }
                if (zIndex != data.getZIndex()) {
                    values.put("z_index", zIndex);
                }

                // Save the new values if any.
                if (values.size() > 0) {
                    // Only columns that differ from the stored data are written; an update also
                    // marks the book changed so the thumbnail is redone.
                    manager.updateScrap(data.getId(), values);
                    changed_ = true;
                }
            }

            if (changed_) {
                // Update the thumbnail if changed.
                manager.updateThumbnail(scrapbookData_.getId());
                changed_ = false;
            }
        }
    }

    /**
     * Sets the view for an edit mode.
     * @param edit True for edit mode.
     */
    public void setEditMode(boolean edit) {
        // Switches every item at once and drops any drag in progress, so a half-finished move is
        // not continued in the other mode.
        AbsoluteLayout content = (AbsoluteLayout) findViewById(R.id.scrapbook_content);
        int num = content.getChildCount();
        for (int i = 0; i < num; i++) {
            ((ScrapItem) content.getChildAt(i)).setMovable(edit);
        }

        currentItem_ = null;
        editMode_ = edit;
    }

    /**
     * Sets the width of the content view.
     * @param width The width to be set.
     */
    public void setContentWidth(int width) {
        // Keeps the scroll child, the scrap layer and the background the same width;
        // setContentHeight does the same for height.
        getChildAt(0).getLayoutParams().width = width;
        findViewById(R.id.scrapbook_content).getLayoutParams().width = width;
        findViewById(R.id.scrapbook_background).getLayoutParams().width = width;
    }

    /**
     * Gets the location of the content view on the screen.
     * @param location The array to store the result.
     */
    public void getContentLocationOnScreen(int[] location) {
        // Reports the scroll child's position, which moves as the view scrolls.
        getChildAt(0).getLocationOnScreen(location);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The chosen content height depends on this view's height, so it is recomputed after each
        // size change.
        super.onSizeChanged(w, h, oldw, oldh);

        // Update the content height every time the size of this scroll view changes.
        updateContentHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getAction()) {
        // Clearing here avoids a stale drag when an earlier up or cancel never arrived.
        case MotionEvent.ACTION_DOWN:
            // Initialize the current seleected item. (ACTION_UP or ACTION_CANCEL may be lost.)
            currentItem_ = null;
            result = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_UP:
            // A release with a dragged item returns true without calling super, so the scroll view
            // does not fling.
            if (currentItem_ != null) {
                handleItemTouchUp(currentItem_, event.getRawX(), event.getRawY());
                currentItem_ = null;
                break;
            }
            // fall through if selecting nothing.

        case MotionEvent.ACTION_MOVE:
            // Moves with a dragged item are consumed here so the view does not scroll under the
            // finger; a release with no item falls through to this case and, as currentItem_ is
            // still null, on to super.
            if (currentItem_ != null) {
                handleItemTouchMove(currentItem_, event.getRawX(), event.getRawY());
                break;
            }
            // go to default here if selecting nothing.

        default:
            result = super.onTouchEvent(event);
            break;
        }
        return result;
    }

    /**
     * Shared by loading and attaching; it does not set changed_.
     */
    private void attachScrapToView(ScrapData scrapData, int x, int y) {
        // Create a new scrap item.
        ScrapItem scrapItem = new ScrapItem(getContext());
        scrapItem.setImageBitmap(scrapData.getImageBitmap());
        scrapItem.setScrapData(scrapData);
        scrapItem.setMovable(editMode_);

        // Adjust the location into the current scrap area and the work-around invisible area.
        x = Math.max(Math.min(x, getChildAt(0).getLayoutParams().width - scrapData.getWidth()), 0);
        // x is clamped to the range 0 to content width minus scrap width, e.g. width 480, scrap
        // 200, x 400 gives 280; y is kept at or below the top margin.
        y = Math.max(y, getResources().getDimensionPixelSize(R.dimen.scrapbook_top_scrap_margin));
        AbsoluteLayout content = (AbsoluteLayout) findViewById(R.id.scrapbook_content);
        // The layout position is shifted by the padding so the bitmap, not the shadow area, lands
        // at x, y.
        content.addView(scrapItem, new AbsoluteLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                x - scrapItem.getPaddingLeft(), y - scrapItem.getPaddingTop()));

        // Update the bottom-most scrap
        int bottom = y + scrapData.getHeight();
        // Only a lower bottom is recorded here; a new scrap can never raise the lowest edge.
        if (bottom > scrapsBottom_) {
            setScrapsBottom(bottom, scrapItem);
        }
    }

    private void setContentHeight(int height) {
        getChildAt(0).getLayoutParams().height = height;
        findViewById(R.id.scrapbook_content).getLayoutParams().height = height;
        findViewById(R.id.scrapbook_background).getLayoutParams().height = height;
    }

    /**
     * Content height is the lowest scrap plus a margin plus the scrap table height, e.g. 900 + 16
     * + 120 = 1036. If that fits in this view it becomes MATCH_PARENT, so the content fills the
     * viewport.
     */
    private void updateContentHeight() {
        Resources res = getResources();
        int height = scrapsBottom_ +
                res.getDimensionPixelSize(R.dimen.scrapbook_vertical_scrap_margin) +
                res.getDimensionPixelSize(R.dimen.scrap_table_height);
        if (height <= getHeight()) {
            height = LayoutParams.MATCH_PARENT;
        }
        // Writes only on change, because onSizeChanged and every attach call this.
        if (height != getChildAt(0).getLayoutParams().height) {
            setContentHeight(height);
        }
    }

    private void setScrapsBottom(int bottom, ScrapItem item) {
        scrapsBottom_ = bottom;
        bottomItem_ = item;
        updateContentHeight();
    }

    /**
     * Scans every child's laid-out bottom minus its padding; with no children the bottom resets to
     * 0 and bottomItem_ to null, and on a tie the first child wins.
     */
    private void computeScrapsBottom() {
        int bottom = 0;
        ScrapItem bottomItem = null;

        // Get the bottom-most scrap.
        AbsoluteLayout content = (AbsoluteLayout) findViewById(R.id.scrapbook_content);
        int num = content.getChildCount();
        for (int i = 0; i < num; i++) {
            ScrapItem item = (ScrapItem) content.getChildAt(i);
            int b = item.getBottom() - item.getPaddingBottom();
            if (b > bottom) {
                bottom = b;
                bottomItem = item;
            }
        }
        setScrapsBottom(bottom, bottomItem);
    }

    private void handleItemTouchDown(ScrapItem item, float rawX, float rawY) {
        // Moving the item to the end of the children draws it on top and gives it the highest
        // z-index at the next save.
        item.bringToFront();
        currentItem_ = item;
        lastRawX_ = rawX;
        lastRawY_ = rawY;
        item.setColorFilter(getResources().getColor(R.color.scrapbook_moving_mask), PorterDuff.Mode.SRC_ATOP);
    }

    private void handleItemTouchMove(ScrapItem item, float rawX, float rawY) {
        // Move the item on the screen following the finger.
        // The amount of pixels the finger moved.
        int dx = (int) (rawX - lastRawX_);
        // Deltas are truncated to whole pixels, since layout positions are ints.
        int dy = (int) (rawY - lastRawY_);

        int[] gap = new int[2];
        moveItem(item, dx, dy, gap);
        // Adding the clamping gap anchors the reference point, e.g. an item stopped 5 px past the
        // left edge gives gap 5, so the finger must come back those 5 px before the item moves
        // again.
        lastRawX_ = rawX + gap[0];
        lastRawY_ = rawY + gap[1];

        // Scroll to edge area if near the surface boundary of the parent scroll view.
        int x = (int) rawX;
        int y = (int) rawY;
        int loc[] = new int[2];
        getLocationOnScreen(loc);
        Rect surface = new Rect(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
        int edgeWidth = getResources().getDimensionPixelSize(R.dimen.scrapbook_edge_scroll_width);
        // The surface is this view's screen rectangle shrunk by the edge width; a finger outside
        // it starts auto-scrolling.
        surface.inset(edgeWidth, edgeWidth);
        if (!surface.contains(x, y)) {
            // The direction is fixed when scrolling starts; later moves outside the surface do not
            // change it while the thread runs.
            if (handlerThread_ == null) {
                dx = 0;
                dy = 0;

                // Calculate the amount
                if (x < surface.left) {
                    dx = -edgeScrollAmount_;
                } else if (x > surface.right) {
                    dx = edgeScrollAmount_;
                }
                if (y < surface.top) {
                    dy = -edgeScrollAmount_;
                } else if (y > surface.bottom) {
                    dy = edgeScrollAmount_;
                }

                // The thread only provides a looper for the delay; edgeScroll itself runs on the
                // main thread.
                handlerThread_ = new HandlerThread("edgeScroll");
                handlerThread_.start();
                edgeScroll(dx, dy, item);
            }
        } else {
            // Stop auto-scrolling.
            if (handlerThread_ != null) {
                // quit ends the looper and drops pending delays; join waits for the thread to end
                // before the field is cleared.
                handlerThread_.quit();
                try {
                    handlerThread_.join();
                } catch (InterruptedException e) {
                    // Ignore this.
                }
                handlerThread_ = null;
            }
        }
    }

    private void handleItemTouchUp(ScrapItem item, float rawX, float rawY) {
        // Move the view to the last location.
        int dx = (int) (rawX - lastRawX_);
        // The final finger delta is applied here even if no move event reported it.
        int dy = (int) (rawY - lastRawY_);

        // Uses the item's current laid-out bottom plus the vertical delta, before moveItem applies
        // it.
        int b = item.getBottom() - item.getPaddingBottom() + dy;
        if (b > scrapsBottom_) {
            setScrapsBottom(b, item);
        } else if (item == bottomItem_ && b < scrapsBottom_) {
            // Update the bottom-most scrap.
            computeScrapsBottom();
        }
        moveItem(item, dx, dy, null);
        // Removes the drag mask; invalidate redraws without it.
        item.setColorFilter(null);   // Clear color mask
        item.invalidate();   // Force unpress image.

        // Stop auto-scrolling.
        if (handlerThread_ != null) {
            handlerThread_.quit();
            try {
                handlerThread_.join();
            } catch (InterruptedException e) {
                // Ignore this.
            }
            handlerThread_ = null;
        }
    }

    private void moveItem(ScrapItem item, int dx, int dy, int[] gap) {
        // Move the view to a new location.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) item.getLayoutParams();
        // Works in bitmap coordinates (layout position plus padding): x is clamped to 0 through
        // content width minus scrap width and y to at least the top margin, with no bottom limit.
        // gap returns the correction, e.g. x0 = -5 gives x = 0 and gap[0] = 5.
        int x0 = lp.x + dx + item.getPaddingLeft();
        int y0 = lp.y + dy + item.getPaddingTop();
        // Adjust the x, y within an area drawn by a real color.
        int x = Math.max(Math.min(x0, getChildAt(0).getWidth() - item.getScrapData().getWidth()), 0);
        int y = Math.max(y0, getResources().getDimensionPixelSize(R.dimen.scrapbook_top_scrap_margin));
        lp.x = x - item.getPaddingLeft();
        lp.y = y - item.getPaddingTop();
        item.requestLayout();

        if (gap != null && gap.length >= 2) {
            gap[0] = x - x0;
            gap[1] = y - y0;
        }
    }

    /**
     * Scrolls one step and shifts the dragged item by the same amount in content coordinates, so
     * it stays at the same screen spot under the still finger.
     */
    private void edgeScroll(final int dx, final int dy, final ScrapItem item) {
        // Scroll the view.
        int oldX = getScrollX();
        int oldY = getScrollY();
        scrollBy(dx, dy);
        // Scroll may fail if reached the edge.
        int movedDx = getScrollX() - oldX;
        // Actual scroll distance, which is smaller than requested at the scroll limit.
        int movedDy = getScrollY() - oldY;

        // Move the scrap as same as the scroll.
        int gap[] = new int[2];
        moveItem(item, movedDx, movedDy, gap);
        // The finger did not move, so only a clamping gap changes the reference point.
        lastRawX_ += gap[0];
        lastRawY_ += gap[1];

        // Scrolls again after a while.
        if (handlerThread_ != null) {
            // Repeats while some nonzero step was scrolled in full; a short scroll at the limit,
            // or both steps zero (a finger exactly on the surface's right or bottom edge), stops
            // the thread.
            if ((dx != 0 && movedDx == dx) || (dy != 0 && movedDy == dy)) {
                // delay
                new Handler(handlerThread_.getLooper()).postDelayed(new Runnable() {
                    // The delay is timed on the auto-scroll thread and the step is posted back to
                    // the main looper, so view calls stay on the main thread.
                    @Override public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                edgeScroll(dx, dy, item);
                            }
                        });
                    }
                }, EDGE_SCROLL_INTERVAL);
            } else {
                // Reached the edge, stop
                handlerThread_.quit();
                try {
                    handlerThread_.join();
                } catch (InterruptedException e) {
                    // Ignore this.
                }
                handlerThread_ = null;
            }
        }
    }

    private void detachScrap(ScrapItem scrapItem) {
        // Edit-mode removal only takes the view out of the layout; the scrap record is not deleted
        // here.
        AbsoluteLayout content = (AbsoluteLayout) findViewById(R.id.scrapbook_content);
        content.removeView(scrapItem);

        // Update the bottom-most scrap.
        if (scrapItem == bottomItem_) {
            computeScrapsBottom();
        }

        currentItem_ = null;
        changed_ = true;

        if (callback_ != null) {
            callback_.detachScrap(scrapItem.getScrapData());
        }
    }

    /**
     * This class represents a view of a scrap in the opened scrapbook.
     */
    private class ScrapItem extends ShadowedImageView implements
            View.OnClickListener {
        /**
         * Data behind this item; set right after construction by attachScrapToView and read by the
         * touch, click and draw code.
         */
        private ScrapData scrapData_ = null;
        /**
         * True in edit mode, where a touch drags the item and a tap removes it.
         */
        private boolean movable_ = false;

        /**
         * Starts with the normal shadow. Padding on each side covers the larger of the normal and
         * active shadows, the radius minus the offset on the left and top and plus it on the right
         * and bottom, rounded up and at least 0. With normal r=4, dx=2, dy=3 and active r=8, dx=4,
         * dy=6, padding is left 4, top 2, right 12, bottom 14, so switching shadows never shifts
         * the bitmap.
         */
        public ScrapItem(Context context) {
            super(context);
            setOnClickListener(this);

            Resources res = getResources();
            float rnormal = res.getDimension(R.dimen.scrapbook_shadow_normal_radius);
            float dxnormal = res.getDimension(R.dimen.scrapbook_shadow_normal_dx);
            float dynormal = res.getDimension(R.dimen.scrapbook_shadow_normal_dy);
            float ractive = res.getDimension(R.dimen.scrapbook_shadow_active_radius);
            float dxactive = res.getDimension(R.dimen.scrapbook_shadow_active_dx);
            float dyactive = res.getDimension(R.dimen.scrapbook_shadow_active_dy);
            setShadowLayer(rnormal, dxnormal, dynormal,
                    res.getColor(R.color.scrapbook_shadow_normal));

            // Set padding to prevent cutting off the corners of the shadow.
            setPadding(
                    Math.max((int) Math.ceil(Math.max(rnormal - dxnormal, ractive - dxactive)), 0),   // left
                    Math.max((int) Math.ceil(Math.max(rnormal - dynormal, ractive - dyactive)), 0),   // top
                    Math.max((int) Math.ceil(Math.max(rnormal + dxnormal, ractive + dxactive)), 0),   // right
                    Math.max((int) Math.ceil(Math.max(rnormal + dynormal, ractive + dyactive)), 0));  // bottom
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down on a transparent pixel or outside the bitmap returns false, so this item
                // does not take the touch.
                if (isPointInScrapShape((int) event.getX(), (int) event.getY())) {
                    if (movable_) {
                        // Starts the drag, then still calls super so press tracking works and a
                        // tap without a drag reaches onClick.
                        handleItemTouchDown(this, event.getRawX(), event.getRawY());
                    } else {
                        // Handle as a normal touch when not movable.
                        handled = super.onTouchEvent(event);
                        break;
                    }
                    super.onTouchEvent(event);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
            }
            return handled;
        }

        @Override
        public void onClick(View v) {
            // Prevent a dialog from opening again if one is already open.
            if (DialogManager.isShowing(getContext())) return;

            // In edit mode a tap removes the scrap and reports it through the callback.
            if (movable_) {
                // Detach the scrap if it is movable.
                detachScrap(this);
            } else {
                final Uri uri = Uri.parse(scrapData_.getPageUrl());
                // Opens the page in BrowserActivity, kept out of the recent-tasks list.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri, getContext(), BrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("RETURN", false);

                // Set a dialog to open the related page.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getContext())
                        .setIcon(0)
                        .setTitle(scrapData_.getPageTitle())
                        .setMessage(scrapData_.getPageUrl())
                        .setPositiveButton(R.string.scrap_go_to_site, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                ScrapItem.this.getContext().startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.scrap_delete, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Delete the scrap.
                                ViewGroup parent = (ViewGroup) getParent();
                                if (parent != null) {
                                    parent.removeView(ScrapItem.this);

                                    // Update the bottom-most scrap.
                                    if (ScrapItem.this == bottomItem_) {
                                        computeScrapsBottom();
                                    }
                                }
                                ScrapManager.getInstance().deleteScrap(scrapData_.getId());
                                changed_ = true;
                            }
                        });
                // Sharing is offered only when checkSdCard returns true, and does nothing if the
                // scrap has no image bytes.
                if (ActivityUtil.checkSdCard()) {
                    builder.setNeutralButton(R.string.scrap_share, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            byte[] image = scrapData_.getImage();
                            if (image != null) {
                                ScrapManager.getInstance().sendScrapData(image, scrapData_.getPageUrl());
                            }
                        }
                    });
                }
                AlertDialog dialog = builder.create();
                DialogManager.showDialog(getContext(), dialog, null);

                String scheme = uri.getScheme();
                // The open button is disabled for schemes other than http, https and file; the
                // null check covers a dialog whose button does not exist.
                if (!"http".equals(scheme) && !"https".equals(scheme) && !"file".equals(scheme)) {
                    // Disable to open web pages that cannot be loaded with the browser.
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) button.setEnabled(false);
                }
            }
        }

        public ScrapData getScrapData() {
            return scrapData_;
        }

        public void setScrapData(ScrapData scrapData) {
            scrapData_ = scrapData;
        }

        /**
         * Sets the scrap movable.
         * @param movable Sets true for movable, false for non-movable.
         */
        public void setMovable(boolean movable) {
            // Only the shadow changes; the constructor's padding already fits both shadows.
            if (movable != movable_) {
                movable_ = movable;

                // Account for different shadow properties when pressed or not.
                float r;
                float dx;
                float dy;
                int color;
                Resources res = getResources();
                if (movable) {
                    r = res.getDimension(R.dimen.scrapbook_shadow_active_radius);
                    dx = res.getDimension(R.dimen.scrapbook_shadow_active_dx);
                    dy = res.getDimension(R.dimen.scrapbook_shadow_active_dy);
                    color = res.getColor(R.color.scrapbook_shadow_active);
                } else {
                    r = res.getDimension(R.dimen.scrapbook_shadow_normal_radius);
                    dx = res.getDimension(R.dimen.scrapbook_shadow_normal_dx);
                    dy = res.getDimension(R.dimen.scrapbook_shadow_normal_dy);
                    color = res.getColor(R.color.scrapbook_shadow_normal);
                }
                setShadowLayer(r, dx, dy, color);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // When the data reports no bitmap, the image from getImageBitmap is set again before
            // drawing.
            if (!scrapData_.hasImageBitmap()) {
                setImageBitmap(scrapData_.getImageBitmap());
            }
            super.onDraw(canvas);
        }

        /**
         * Converts view coordinates to bitmap coordinates by removing the padding, e.g. padding
         * left 4 and touch x 10 give bitmap x 6. Only points inside the bitmap on a pixel with
         * nonzero alpha count; missing data gives false.
         */
        private boolean isPointInScrapShape(int x, int y) {
            boolean ret = false;
            if (scrapData_ != null) {
                x -= getPaddingLeft();
                y -= getPaddingTop();

                if (x >= 0 && x < scrapData_.getWidth() && y >= 0 &&
                        y < scrapData_.getHeight() &&
                        Color.alpha(scrapData_.getImageBitmap().getPixel(x, y)) > 0) {
                    ret = true;
                }
            }
            return ret;
        }
    }
}
