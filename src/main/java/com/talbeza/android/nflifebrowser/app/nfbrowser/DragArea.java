/*
 * Draws one bitmap centred on a point that setPosition moves, and only while showButton is in
 * effect. showButton does not redraw by itself; the image appears on the next onDraw. setPosition
 * redraws only once onDraw has run at least once.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * BrowserActivityの全面に描画し、ホイールロールを表示するためのビュークラス.
 *
 */
final class DragArea extends View {
    /** ホイールロール画像の描画実行 */
    private boolean      isDraw_      = false;
    /** ホイールロール画像 */
    private BitmapDrawable     drawable_;
    /** ホイールロール画像表示位置X座標 */
    private float         horizontalPosition_;
    /** ホイールロール画像表示位置Y座標 */
    private float         verticalPosition_;
    /** ホイールロール画像の横幅 */
    private float         buttonWidth_;
    /** ホイールロール画像の縦幅 */
    private float         buttonHeight_;
    /** 更新用Canvas */
    private Canvas        canvas_;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public DragArea(final Context context) {
        super(context);
    }

    /**
     * ホイールロール画像の描画を開始する.
     */
    public void showButton() {
        // The image appears only when the view next redraws, for example after setPosition.
        isDraw_ = true;
    }

    /**
     * ホイールロール画像の描画を終了する.
     */
    public void hideButton() {
        isDraw_ = false;
        // Redraws at once, so the image disappears right away.
        invalidate();
    }

    /**
     * 表示するホイールロール画像の指定.
     * @param drawable ホイールロール画像
     */
    public void setDrawable(final BitmapDrawable drawable) {
        // A null drawable keeps the previous sizes.
        if (drawable != null) {
            buttonWidth_  = drawable.getBitmap().getWidth();
            buttonHeight_ = drawable.getBitmap().getHeight();
        }
        drawable_     = drawable;
    }

    /**
     * ホイールロール画像の表示位置を設定し、画面更新する.
     *
     * @param x 表示位置のX軸の座標（中心線）
     * @param y 表示位置のY軸の座標（中心線）
     */
    public void setPosition(final float x, final float y) {
        horizontalPosition_ = x;
        verticalPosition_   = y;
        // canvas_ is set only in onDraw, so moves before the first draw do not request a redraw.
        if (canvas_ != null) {
            invalidate();
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // ホイールロール画像の描画実行
        if (isDraw_) {
            // drawable_ must be set whenever isDraw_ is true. Example: a 40x40 image at (100,200)
            // gets bounds (80,180,120,220).
            drawable_.setBounds((int) (horizontalPosition_ - (buttonWidth_  / 2)),
                         (int) (verticalPosition_   - (buttonHeight_ / 2)),
                         (int) (horizontalPosition_ + (buttonWidth_  / 2)),
                         (int) (verticalPosition_   + (buttonHeight_ / 2)));
            drawable_.draw(canvas);
        }
        canvas_ = canvas;
    }
}
