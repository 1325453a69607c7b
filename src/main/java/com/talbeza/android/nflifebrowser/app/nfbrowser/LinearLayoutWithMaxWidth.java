/*
 * Caps the width a parent offers to this LinearLayout at a maxWidth read from XML attributes, or
 * leaves it unlimited when the view is built in code or the attribute is absent.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * 親から受け取る横幅の最大値を制限できるLinearLayout
 * 制限された値は親から受け取る横幅より優先される
 */
public class LinearLayoutWithMaxWidth extends LinearLayout {
  private final int maxWidth_;

  public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs) {
    super(context, attrs);
    // xml中で、maxWidthを指定するためのAttribute設定
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutWithMaxWidth);
    // Integer.MAX_VALUE as the default means no cap when the attribute is not set.
    maxWidth_ = ta.getDimensionPixelSize(0, Integer.MAX_VALUE); // styleable中で先頭（0番目）がmaxWidth
    ta.recycle();
  }

  /**
   * Java上でLayoutを直接生成する際に利用するコンストラクタ
   * このコンストラクタで生成されたViewの場合、前述のXMLによるmaxWidthの指定は効かない
   * @param context
   */
  public LinearLayoutWithMaxWidth(Context context) {
    super(context);
    maxWidth_ = Integer.MAX_VALUE;
  }

  /**
   * maxWidth_を超える部分をトリムするようにしたonMeasure()
   *
   * @param widthMeasureSpec 親から渡された横幅
   * @param heightMeasureSpec 親から渡された縦幅
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // Only the size is lowered and the parent's mode is kept, so with EXACTLY 1080 and a cap of
    // 600 the children are measured against EXACTLY 600.
    if (width > maxWidth_) {
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth_, MeasureSpec.getMode(widthMeasureSpec));
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
