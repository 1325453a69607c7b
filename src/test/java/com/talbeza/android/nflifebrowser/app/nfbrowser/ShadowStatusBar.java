package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Rect;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's status bar. Robolectric's windows have none (a view's visible display frame is the
 * whole display), while a phone's window starts below a status bar; DiagonalLayout (a FrameLayout)
 * re-posts itself until that height is known before it measures the tilt and registers its
 * sensors. With this shadow a FrameLayout's visible display frame starts {@link #HEIGHT} px lower,
 * as below a status bar. Use it in every test that starts the browser screen:
 * {@code @Config(shadows = ShadowStatusBar.class)}.
 */
@Implements(FrameLayout.class)
public class ShadowStatusBar extends ShadowViewGroup {
  public static final int HEIGHT = 24;

  @Override
  @Implementation
  protected void getWindowVisibleDisplayFrame(Rect outRect) {
    super.getWindowVisibleDisplayFrame(outRect);
    outRect.top += HEIGHT;
  }
}
