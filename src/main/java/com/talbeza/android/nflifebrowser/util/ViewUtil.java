/*
 * Static helpers that read display size through WindowManager and derive the space taken above and
 * below a view's visible window frame. getStatusBarHeights compares the visible frame with the
 * default display height; getStatusBarHeightTotal sums its two results.
 */
package com.talbeza.android.nflifebrowser.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * View関連のユーティリティ関数を提供する static なクラス。
 */
public class ViewUtil {
    private static final String LOGTAG = "nfb";

    public static int getDisplayHeight(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // Height of the default display in pixels, whichever display the view is on.
        return display.getHeight();
    }

    public static int getDisplayWidth(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * ステータスバーの高さの合計を取得する。
     */
    public static int getStatusBarHeightTotal(View view) {
        int[] heights = new int[2];
        ViewUtil.getStatusBarHeights(view, heights);
        // Sum of the top and bottom insets; it is 0 when they cannot be determined.
        return heights[0]+heights[1];
    }

    /**
     * ステータスバーの高さを上下で区別して取得する。
     * 取得できない場合は両方とも0になる。
     * @param outHeights [0]はTOP、[1]はBOTTOMへセットされる。
     */
    public static void getStatusBarHeights(View contentView, int[] outHeights) {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int top = 0, bottom = 0;
        int displayHeight = ViewUtil.getDisplayHeight(contentView.getContext());
        // Both heights stay 0 while the display height or frame bottom is not positive, for
        // example before the view is laid out.
        if (displayHeight > 0 && rect.bottom > 0) {
            top = rect.top;
            // With a 1280 px display and a visible frame from 50 to 1180, top is 50 and bottom is
            // 1280 - 1180 = 100.
            bottom = displayHeight-rect.bottom;
        }

        // A log entry here also covers the case where a frame was measured but there are no bars.
        if (top == 0 && bottom == 0) {
            Log.i(LOGTAG, "status bar heights are unknown");
        }
        outHeights[0] = top;
        outHeights[1] = bottom;
    }
}
