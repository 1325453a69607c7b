/*
 * A marker at fixed coordinates that forwards each of its state changes to one ICheckMarkView. The
 * view must be set with setCheckMarkView before remove, changeVisibility, changeScale, setIsLast
 * or setHaveClear, since each calls it directly. setHaveClear also reports through its return
 * value when the clear state turns off.
 */
package com.talbeza.android.nflifebrowser.browser;

public class CheckMark {
    private CheckMarkMode.ICheckMarkView checkMarkView_;
    private final int x_;
    private final int y_;

    private boolean haveClear_ = false;

    public CheckMark(int x, int y) {
        x_ = x;
        y_ = y;
    }

    public int getX() {
        return x_;
    }

    public int getY() {
        return y_;
    }

    public boolean isSame(CheckMarkMode.ICheckMarkView deleted) {
        // deleted is the receiver of equals, so it must not be null; the result is false while no
        // view is set.
        return deleted.equals(checkMarkView_);
    }

    public void setIsLast(boolean isLast) {
        checkMarkView_.onIsLastChanged(isLast);
    }

    public void remove() {
        assert(checkMarkView_ != null);

        checkMarkView_.onCheckMarkDeleted(this);
        // If clear was on, the view is also told it turned off, so nothing is left showing after
        // the mark is deleted.
        if (haveClear_) {
            checkMarkView_.onHaveClearChanged(false);
        }
    }

    public void add(CheckMarkMode.ICheckMarkAdded checkListAdded) {
        checkListAdded.onCheckMarkAdded(this);
    }

    public void changeVisibility(boolean isVisibility) {
        assert(checkMarkView_ != null);

        checkMarkView_.onVisibilityChanged(isVisibility);
    }

    public void changeScale() {
        assert(checkMarkView_ != null);

        checkMarkView_.onBrowserScaleChanged(this);
    }

    public void setCheckMarkView(CheckMarkMode.ICheckMarkView checkMarkView) {
        checkMarkView_ = checkMarkView;
    }

    public boolean setHaveClear(boolean haveClear) {
        boolean result = false;
        // Compared before the assignment; the view hears only real changes.
        boolean isChange = haveClear_ != haveClear;
        haveClear_ = haveClear;
        if (isChange) {
            checkMarkView_.onHaveClearChanged(haveClear);
        }

        // Clearがなくなった場合にtrueを返す
        if (isChange && !haveClear) {
            result = true;
        }
        return result;
    }
}
