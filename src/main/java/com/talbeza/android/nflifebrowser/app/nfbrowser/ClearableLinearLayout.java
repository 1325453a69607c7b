/*
 * A LinearLayout whose children carry extra flags in its own LayoutParams and which can hide some
 * children to give room to another. Each measure pass first shows the trimmable children, hides
 * the force-trimmed ones and finds the child marked hasMinHeight. After a normal measure, if that
 * child is shorter than the limit from setLimitPx, it hides every trimmable child and measures
 * again.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ClearableLinearLayout extends LinearLayout{

  /**
   * It defaults to 0, and since no measured height is below 0, nothing is trimmed until setLimitPx
   * is called.
   */
  private int limitPx_;


  public ClearableLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ClearableLinearLayout(Context context) {
    super(context);
  }

  public void setLimitPx(int px){
    limitPx_ = px;
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    // Rejecting other params types makes ViewGroup convert them through
    // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
    return p instanceof ClearableLinearLayout.LayoutParams;
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    if (getOrientation() == HORIZONTAL) {
      return new LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    } else if (getOrientation() == VERTICAL) {
      return new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // Any orientation other than HORIZONTAL or VERTICAL gets null.
    return null;
  }

  @Override
  protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return new ClearableLinearLayout.LayoutParams(p);
  }

  // Hides the trimmable children when the min-height child would be shorter than the limit.
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    boolean hasMinHeight = false;
    int childCount = getChildCount();
    View limitTrimView = null;
    for (int i = 0; i < childCount; i++) {
      View v = getChildAt(i);
      // This cast needs every child to carry this class's LayoutParams.
      LayoutParams lp = (LayoutParams) v.getLayoutParams();
      if (lp.isTrimmable) {
        v.setVisibility(View.VISIBLE);
      }
      if (lp.forceTrim) {
        // This runs after the isTrimmable check, so a child with both flags ends up GONE.
        v.setVisibility(View.GONE);
      }
      if (lp.hasMinHeight) {
        hasMinHeight = true;
        // If several children have hasMinHeight, the last one in order is used.
        limitTrimView = v;
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (hasMinHeight) {
      int height = limitTrimView.getMeasuredHeight();
      if (height < limitPx_) {
        for (int i = 0; i < childCount; i++) {
          View v = getChildAt(i);
          LayoutParams lp = (LayoutParams) v.getLayoutParams();
          if (lp.isTrimmable) {
            v.setVisibility(View.GONE);
          }
        }
        // The second measure makes the sizes reflect the hidden children; the limit child's new
        // height is not checked again.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
  }

  /**
   * The AttributeSet constructor reads none of the three flags, so they stay false unless assigned
   * directly.
   */
  public class LayoutParams extends LinearLayout.LayoutParams{
    public boolean isTrimmable = false;
    public boolean hasMinHeight = false;
    public boolean forceTrim = false;

    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
    }

    public LayoutParams(int width, int height, float weight) {
      super(width, height, weight);
    }

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public LayoutParams(ViewGroup.LayoutParams p) {
      super(p);
    }

    public LayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
    }
  }

}
