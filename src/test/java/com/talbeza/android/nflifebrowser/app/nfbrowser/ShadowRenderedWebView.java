package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The part of the WebView's renderer the browser screen relies on. Robolectric's WebView has no
 * provider: it keeps a size and place of 0 and has no picture of its page. With this shadow the
 * WebView takes the size and place its parent gives it, as the platform's provider does, and has
 * drawn a page 2000 px high (capturePicture) at scale 1, which zoomBy changes within the renderer's
 * range (0.25 to 5) about the view's centre, telling the app's client, as a renderer does. Everything else stays
 * Robolectric's ShadowWebView. Use: {@code @Config(shadows = ShadowRenderedWebView.class)}.
 */
@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
  public static final int PAGE_HEIGHT = 2000;
  private float scale_ = 1.0f;

  @Implementation
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
        ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
        ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
  }

  @Implementation
  protected Picture capturePicture() {
    Picture picture = new Picture();
    picture.beginRecording(realView.getWidth(), PAGE_HEIGHT);
    picture.endRecording();
    return picture;
  }

  @Implementation
  protected float getScale() {
    return scale_;
  }

  @Implementation
  protected void zoomBy(float factor) {
    float old = scale_;
    scale_ = Math.max(0.25f, Math.min(5.0f, scale_ * factor));
    // The renderer zooms about the view's centre.
    float w = realView.getWidth() / 2.0f;
    float h = realView.getHeight() / 2.0f;
    realView.scrollTo(Math.round((realView.getScrollX() + w) * scale_ / old - w),
        Math.round((realView.getScrollY() + h) * scale_ / old - h));
    getWebViewClient().onScaleChanged((WebView) realView, old, scale_);
  }

  @ForType(View.class)
  interface ViewReflector {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }
}
