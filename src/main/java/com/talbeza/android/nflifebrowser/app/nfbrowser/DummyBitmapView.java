/*
 * Shows a bitmap at an offset that finger drags change, keeping the image within the view's edges.
 * setImageBitmap must be called before the first onDraw, because onDraw draws that bitmap without
 * a null check. Each ACTION_MOVE adds the finger's travel since the last event to the offset and
 * then clamps it per axis.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bitmapをドラッグでスクロール表示するダミー画面.
 *
 */
class DummyBitmapView extends View {

    /** 表示データ */
    private Bitmap drawingBitmap_;
    /** 描画用Paint */
    private Paint paint_ = new Paint();

    /** 表示データ高さ */
    private int bitmapHeight_ = 0;
    /** 表示データ幅 */
    private int bitmapWidth_ = 0;
    /** タッチイベント時のY軸座標 */
    private int preY_ = 0;
    /** タッチイベント時のX軸座標 */
    private int preX_ = 0;
    /** 画像Move時のY軸補正値 */
    private int moveY_ = 0;
    /** 画像Move時のX軸補正値 */
    private int moveX_ = 0;

    /**
     * コンストラクタ.
     *
     * @param c コンテキスト
     */
    public DummyBitmapView(final Context c) {
        super(c);
    }

    /**
     * 描画するBitmapを指定するメソッド.
     *
     * @param bitmap 描画データ
     */
    public void setImageBitmap(final Bitmap bitmap) {
        drawingBitmap_ = bitmap;
        // The sizes are kept for the clamping in onTouchEvent.
        bitmapWidth_ = bitmap.getWidth();
        bitmapHeight_ = bitmap.getHeight();
    }


    /**
     * 描画するBitmapをMoveさせるメソッド.
     *
     * @param x X軸のMove量
     * @param y Y軸のMove量
     */
    public void setImageOffset(final int x, final int y) {
        // Set as given, without clamping or a redraw; the next drag clamps it.
        moveX_ = x;
        moveY_ = y;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        boolean isTouchEvent = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch座標の退避
                preX_ = x;
                preY_ = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Move後座標の算出
                moveX_ += (x - preX_);
                moveY_ += (y - preY_);
                // 表示位置のため判定
                if (bitmapWidth_ < getWidth()) { // 表示領域内に収まっている
                    moveX_ = 0;
                } else if (moveX_ > 0) { // 画像が右に寄りすぎている
                    moveX_ = 0;
                } else if (moveX_ < (-bitmapWidth_ + getWidth())) { // 画像が左に寄りすぎている
                    moveX_ = -bitmapWidth_ + getWidth();
                }
                if (bitmapHeight_ < getHeight()) { // 表示領域内に収まっている
                    moveY_ = 0;
                } else if (moveY_ > 0) { // 画像が下に寄りすぎている
                    moveY_ = 0;
                } else if (moveY_ < (-bitmapHeight_ + getHeight())) { // 画像が上に寄りすぎている
                    moveY_ = -bitmapHeight_ + getHeight();
                }

                // Each step is measured from the last event, not from the first touch.
                preX_ = x;
                preY_ = y;
                invalidate();
                break;
            default:
                // その他のイベントは親クラスに委譲する
                isTouchEvent = super.onTouchEvent(event);
                break;
        }
        return isTouchEvent;
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        // A negative offset moves the bitmap's top-left corner off screen, which shows its right
        // or lower part.
        canvas.drawBitmap(drawingBitmap_, moveX_, moveY_, paint_);
    }
}
