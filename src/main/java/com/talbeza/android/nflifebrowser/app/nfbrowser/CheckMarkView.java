/*
 * Draws one check mark as an image button over the browser view, and keeps it in place as the
 * browser's scale changes; it is the view side of CheckMarkMode's callbacks. When the mode reports
 * a clear option, it inflates a separate clear button, adds it to the browser view near the mark,
 * and removes it when the option goes away. Positions are the mark's content coordinates times the
 * browser scale, shifted down by the title bar height. The clear button shows only while the mark
 * overlaps the scrolled viewport. On a touch down, the view asks the mode to drop all clear
 * buttons and keeps the result for isIgnore.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.CheckMark;
import com.talbeza.android.nflifebrowser.browser.CheckMarkMode;
import com.talbeza.android.nflifebrowser.lite.R;

public class CheckMarkView extends ImageButton implements CheckMarkMode.ICheckMarkView {

  private final BrowserView   browserView_;

  private final CheckMarkMode checkMarkMode_;

  /**
   * Holds the result of deleteAllClearButton from the latest touch down, unless setIgnore
   * overwrites it.
   */
  private boolean             isIgnore_ = false;

  /**
   * This view creates the clear button, but it is a child of browserView_; the field is null
   * whenever no clear option is active.
   */
  private TextView            button_;

  public CheckMarkView(Context context,
      BrowserView browserView,
      CheckMarkMode checkMarkMode) {
    super(context);

    browserView_ = browserView;
    checkMarkMode_ = checkMarkMode;

    // Starts with the normal drawable, and onIsLastChanged swaps in the last-mark variant.
    setBackgroundDrawable(getResources().getDrawable(R.drawable.checkmark));
  }

  @Override
  public void onIsLastChanged(boolean isLast) {
    if (isLast) {
      setBackgroundDrawable(getResources().getDrawable(R.drawable.checkmark_last));
    } else {
      setBackgroundDrawable(getResources().getDrawable(R.drawable.checkmark));
    }
  }

  @Override
  public void onBrowserScaleChanged(CheckMark checkMark) {

    AbsoluteLayout.LayoutParams params;

    float scale = browserView_.getScale();

    int titleMargine = browserView_.getBrowserWindow().getTitleBarHeight();


    // Centres the drawable on the scaled point, so a mark at x 100 with scale 1.5 and a 40px-wide
    // drawable goes to floor(150) - 20 = 130.
    int x = (int)Math.floor(checkMark.getX() * scale)
      - getBackground().getIntrinsicWidth() / 2;
    int y = (int)Math.floor(checkMark.getY() * scale)
      - getBackground().getIntrinsicWidth() / 2 + titleMargine;

    params = new AbsoluteLayout.LayoutParams(
        AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
        x, y);

    this.setLayoutParams(params);

    // The clear button follows the mark on every scale change, and GONE keeps it out of layout
    // while the mark is off screen.
    if (button_ != null) {

      Drawable drawable = getBackground();

      if (isViewable(drawable, x, y)) {

        button_.setVisibility(View.VISIBLE);

        moveButton(x, y);

      } else {

        button_.setVisibility(View.GONE);
      }
    }

  }

  @Override
  public void onHaveClearChanged(boolean haveClear) {

    if (haveClear) {

      if (button_ == null) {

        // The layout root is cast to Button and inflated with no parent, so its position comes
        // only from moveButton.
        button_ = (Button)(LayoutInflater.from(this.getContext()).inflate(R.layout.checkmark_clear_button, null));
        button_.setText(R.string.checkmark_clear_button_text);


        // The button is placed before it is added, using the mark's current left and top.
        moveButton(this.getLeft(), this.getTop());

        button_.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {

            checkMarkMode_.removeAllCheckMarks();

          }
        });

        // Added only once, because later true calls find button_ set and do nothing.
        browserView_.addView(button_);

      }

    } else {

      if (button_ != null) {

        browserView_.removeView(button_);
        // Clearing the field lets a later true call build a fresh button.
        button_ = null;
      }
    }
  }

  @Override
  public void onVisibilityChanged(boolean visibility) {
    setVisibility( visibility ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onCheckMarkDeleted(CheckMark checkMark) {

    browserView_.removeView(this);
  }

  @Override
  public boolean onTouchEvent(MotionEvent keyEvent) {


    // Only the initial press updates the flag; every event still goes to the button's own touch
    // handling.
    if (keyEvent.getAction() == MotionEvent.ACTION_DOWN){

      isIgnore_= checkMarkMode_.deleteAllClearButton();

    }

    return super.onTouchEvent(keyEvent);
  }


  public boolean isIgnore() {
    return isIgnore_;
  }

  public void setIgnore(boolean isIgnore) {
    isIgnore_ = isIgnore;
  }




  // True if the check mark at (x, y) overlaps the visible area of the browser.
  private boolean isViewable(Drawable drawable, int x, int y) {

    // The visible rectangle in content coordinates is the scroll offset plus the view size.
    int leftEdge = browserView_.getScrollX();
    int topEdge = browserView_.getScrollY();
    int rightEdge = leftEdge + browserView_.getWidth();
    int bottomEdge = topEdge + browserView_.getHeight();

    int cmWidth = drawable.getIntrinsicWidth();
    int cmHeight = drawable.getIntrinsicHeight();

    // The mark counts as hidden only when it lies fully past an edge, so with leftEdge 200, x 150
    // and width 40, 200 > 190 hides it.
    if (leftEdge > x + cmWidth) {
      return false;
    }

    if (rightEdge < x) {
      return false;
    }

    if (topEdge > y + cmHeight) {
      return false;
    }

    if (bottomEdge < y) {
      return false;
    }

    return true;
  }


  private void moveButton(int checkMarkX, int checkMarkY) {

    // AT_MOST with the largest size lets the button measure at its natural wrap-content size
    // before it has been laid out.
    int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(
        Integer.MAX_VALUE, View.MeasureSpec.AT_MOST);
    int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(
        Integer.MAX_VALUE, View.MeasureSpec.AT_MOST);
    button_.measure(wMeasureSpec, hMeasureSpec);

    int buttonWidth_ = button_.getMeasuredWidth();
    int buttonHeight_ = button_.getMeasuredHeight();

    int clearOffset = getResources().getDimensionPixelSize(R.dimen.checkmark_clear_offset);

    int buttonX = checkMarkX;

    int buttonYMargin = getResources().getDimensionPixelSize(R.dimen.checkmark_clear_top_bound);

    // The upper bound is a resource margin below the current scroll position, in content
    // coordinates.
    int buttonY = buttonYMargin + browserView_.getScrollY();

    // Place the button above the check mark, or below it when too close to the top.
    if (checkMarkY > buttonY) {
      // For example, a mark at y 500 with a button 60 high and an offset of 10 puts the button at
      // 430.
      buttonY = checkMarkY - buttonHeight_ - clearOffset;
    } else {
      buttonY = checkMarkY + getMeasuredHeight() + clearOffset;
    }

    // Centres the button on the mark, then clamps it to keep clearOffset from both viewport edges;
    // the right clamp runs last, so it wins when the viewport is too narrow.
    buttonX = checkMarkX + getWidth() / 2 - buttonWidth_ / 2;

    if (buttonX < browserView_.getScrollX() + clearOffset) {
      buttonX = browserView_.getScrollX() + clearOffset;
    }

    if (buttonX > browserView_.getScrollX() + browserView_.getWidth()
        - clearOffset - buttonWidth_) {
      buttonX = browserView_.getScrollX() + browserView_.getWidth() - clearOffset - buttonWidth_;
    }

    AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
        AbsoluteLayout.LayoutParams.WRAP_CONTENT,
        buttonX,
        buttonY);

    button_.setLayoutParams(lp);
  }

}
