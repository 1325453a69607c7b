/*
 * An absolute layout whose children can be placed relative to its centre instead of its top-left
 * corner. The layout-params overrides give every child the nested LayoutParams type, which is an
 * inner class and so needs a container instance to create. onLayout adds half the container's
 * width and height to x and y for children flagged centered_. Children keep their measured size,
 * and GONE children are skipped.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * チェックマークの周りに表示されるボタンの親-view(コンテナ)となるクラス．
 * 子-viewを配置する際に，配置座標の原点を中心点に置くことができる．<br>
 * LayoutParams.centered_を参照．
 */
public class CheckMarkButtonLayout extends AbsoluteLayout {
    public CheckMarkButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckMarkButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckMarkButtonLayout(Context context) {
        super(context);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Params inflated from XML become the nested type, with centered_ false.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type fail this check and are converted by the copying
        // generateLayoutParams below.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                boolean isCentered = lp.centered_;
                int x = lp.x;
                if (isCentered) {
                    // Example: in a 200 px wide container, x -20 becomes 80, so a 40 px wide child
                    // spans 80 to 120 and sits centred.
                    x += getWidth()/2;
                }
                int y = lp.y;
                if (isCentered) {
                    y += getHeight()/2;
                }
                int l1 = x;
                int t1 = y;
                int r1 = x + child.getMeasuredWidth();
                int b1 = y + child.getMeasuredHeight();
                child.layout(l1,t1,r1,b1);
            }
        }
    }

    /**
     * @see android.view.ViewGroup.LayoutParams
     */
    public class LayoutParams extends AbsoluteLayout.LayoutParams {
        /** レイアウトの原点を中心点に置くかどうか．  */
        public boolean centered_ = false;

        /** @see android.widget.AbsoluteLayout.LayoutParams */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Every constructor starts the flag at false, including the copying one, so callers
            // must set it after the params are created.
            centered_ = false;
        }

        /** @see android.widget.AbsoluteLayout.LayoutParams */
        public LayoutParams(int width, int height, int x, int y) {
            super(width, height, x, y);
            centered_ = false;
        }

        /** @see android.widget.AbsoluteLayout.LayoutParams */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            centered_ = false;
        }
    }
}
