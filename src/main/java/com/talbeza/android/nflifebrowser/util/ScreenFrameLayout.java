/*
 * A LinearLayout that forces its own measured size. By default that size is the display size minus
 * the summed status bar heights; an optional LayoutComputer can supply the values instead. Margins
 * are applied as top and bottom padding and added to the height before the normal measure runs.
 * After attaching, it posts one extra requestLayout so measurement runs again.
 */
package com.talbeza.android.nflifebrowser.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScreenFrameLayout extends LinearLayout {
  /**
   * サイズを外部から変更する場合に利用する
   * サイズを変更したくない場合は-1を設定してください
   */
  public static interface LayoutComputer {
    /**
     * A negative width or height falls back to the parent's measure spec size. The margins are
     * used exactly as returned.
     */
    public int computeWidth(ScreenFrameLayout layout);
    public int computeHeight(ScreenFrameLayout layout);
    public int computeMarginTop(ScreenFrameLayout layout);
    public int computeMarginBottom(ScreenFrameLayout layout);
  }
  
  public ScreenFrameLayout(Context context) {
    super(context);
  }
  
  public ScreenFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setLayoutComputer(LayoutComputer layoutComputer) {
    layoutComputer_ = layoutComputer;
  }

  @Override
  protected void onAttachedToWindow() {
    // アタッチ後に改めてレイアウトを要求する
    Handler handler = new Handler();
    // Posting through a Handler defers the re-layout until after the current message has been
    // handled.
    handler.post(new Runnable() {
      public void run() {
        requestLayout();
      }
    });
    super.onAttachedToWindow();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int[] heights = new int[2];
    // ViewUtil fills heights[0] and heights[1], which are summed here. heights[0] is also added to
    // the top margin below.
    ViewUtil.getStatusBarHeights(this, heights);
    final int statusBarHeight = heights[0] + heights[1];

    int desireWidth;
    int desireHeight;
    int desireMarginTop;
    int desireMarginBottom;
    if (layoutComputer_ != null) {
      desireWidth = layoutComputer_.computeWidth(this);
      desireHeight = layoutComputer_.computeHeight(this);
      desireMarginTop = layoutComputer_.computeMarginTop(this);
      desireMarginBottom = layoutComputer_.computeMarginBottom(this);
      if (desireHeight < 0) {
        desireHeight = MeasureSpec.getSize(heightMeasureSpec);
      }
      if (desireWidth < 0) {
        desireWidth = MeasureSpec.getSize(widthMeasureSpec);
      }
    } else {
      desireWidth = ViewUtil.getDisplayWidth(getContext());
      desireHeight = ViewUtil.getDisplayHeight(getContext()) - statusBarHeight;
      desireMarginTop = 0;
      desireMarginBottom = 0;
    }

    // ignoreDecor is always true in this class, so heights[0] is always added to the top padding.
    if (ignoreDecor) {
      desireMarginTop += heights[0];
    }
    // Example on the default path: display height 800 and heights {25, 0} give a height of 775 and
    // a top margin of 25, for a total spec size of 800.
    desireHeight += desireMarginTop + desireMarginBottom;
    setPadding(getPaddingLeft(), desireMarginTop, getPaddingRight(), desireMarginBottom);

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // The parent's measure modes are kept; only the sizes are replaced.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(desireHeight, heightMode);
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(desireWidth, widthMode);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private LayoutComputer layoutComputer_ = null;

  private boolean ignoreDecor = true;
}
