package com.talbeza.android.nflifebrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A scroll view that scrolls its one child both horizontally and vertically. A touch that moves
 * past the touch slop is taken from the children and scrolls the view.
 */
public class OmnidirectionalScrollView extends FrameLayout {
    private final Scroller scroller_;
    private final int touchSlop_;
    private boolean fillViewport_ = false;
    private int lastX_ = 0;
    private int lastY_ = 0;

    public OmnidirectionalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller_ = new Scroller(context);
        touchSlop_ = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @param fillViewport True to stretch a child smaller than the view to the view's size.
     */
    public void setFillViewport(boolean fillViewport) {
        fillViewport_ = fillViewport;
        requestLayout();
    }

    /**
     * Scrolls to (x, y) with an animation, clamped to the content like scrollTo.
     */
    public final void smoothScrollTo(int x, int y) {
        if (getChildCount() > 0) {
            int dx = clampX(x) - getScrollX();
            int dy = clampY(y) - getScrollY();
            scroller_.startScroll(getScrollX(), getScrollY(), dx, dy);
            invalidate();
        }
    }

    /**
     * The position is clamped so that the view never shows anything outside the child.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            x = clampX(x);
            y = clampY(y);
            if (x != getScrollX() || y != getScrollY()) {
                super.scrollTo(x, y);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller_.computeScrollOffset()) {
            scrollTo(scroller_.getCurrX(), scroller_.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The last point is kept from DOWN, so onTouchEvent can scroll from the first MOVE it
        // gets once the drag is taken over.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastX_ = (int) ev.getX();
            lastY_ = (int) ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs((int) ev.getX() - lastX_) > touchSlop_
                    || Math.abs((int) ev.getY() - lastY_) > touchSlop_) {
                lastX_ = (int) ev.getX();
                lastY_ = (int) ev.getY();
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!scroller_.isFinished()) {
                scroller_.abortAnimation();
            }
            lastX_ = (int) ev.getX();
            lastY_ = (int) ev.getY();
            return getChildCount() > 0;
        case MotionEvent.ACTION_MOVE:
            scrollBy(lastX_ - (int) ev.getX(), lastY_ - (int) ev.getY());
            lastX_ = (int) ev.getX();
            lastY_ = (int) ev.getY();
            break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (fillViewport_ && getChildCount() > 0) {
            View child = getChildAt(0);
            int width = Math.max(child.getMeasuredWidth(),
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
            int height = Math.max(child.getMeasuredHeight(),
                    getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        // The child may be larger than the view in either direction.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The content may have shrunk: bring the position back within it.
        scrollTo(getScrollX(), getScrollY());
    }

    private int clampX(int x) {
        int range = getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
        return Math.max(0, Math.min(x, range));
    }

    private int clampY(int y) {
        int range = getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom());
        return Math.max(0, Math.min(y, range));
    }
}
