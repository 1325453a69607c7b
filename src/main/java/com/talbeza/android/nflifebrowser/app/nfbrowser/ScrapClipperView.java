/*
 * Shows a captured page bitmap as the background of an overlay and lets the user trace a freehand
 * region over it with one finger, then offers buttons to save or send the traced part. Touch
 * events build path_ and move state_ through NONE, CLIP_START, CLIPPING, CLIPPING_CHECK_DISTANCE
 * and CLIP_DONE, and onDraw reads the same path_ and state_ to draw the dashed outline, the fill
 * and a rotated pen icon. Once a region is accepted, showQueryButtons places a button row next to
 * it, and each button resets path_ and state_ so a new region can be traced. drawScrap cuts the
 * traced shape out of bitmap_, which setBitmap must have supplied first, and clipScrap or
 * sendScrap hand the result to ScrapManager. Callback lets the owner end or restart scrap mode.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.ByteArrayOutputStream;

public class ScrapClipperView extends AbsoluteLayout {
    private static final String LOGTAG = "nfb";

    public interface Callback {
        boolean validateScrapMode();
        void stopScrapMode();
        void restartScrapMode();
    }
    private Callback callback_ = null;       // スクラップモードのコールバック
    private Bitmap bitmap_ = null;           // スクラップ対象 (現在の表示状態)
    private String title_ = null;           // スクラップ対象のタイトル
    private String url_ = null;             // スクラップ対象のURL

    // コンストラクタ
    public ScrapClipperView(Context context) {
        super(context);
        // Focus in touch mode lets onKeyDown receive the Back key while this overlay is shown.
        setFocusableInTouchMode(true);
        requestFocus();

        path_ = new Path();
        state_ = STATE_NONE;

        // 描画用設定
        Resources res = getResources();
        float dashA = res.getDimension(R.dimen.scrap_line_a_length);
        float dashB = res.getDimension(R.dimen.scrap_line_b_length);
        // Two paints stroke the same path with swapped dash and gap lengths, and B starts with a
        // phase of dashB, so B's dashes fall exactly in A's gaps and the outline alternates
        // between the two colours.
        scrapLineA_ = new Paint();
        scrapLineA_.setStyle(Paint.Style.STROKE);
        scrapLineA_.setColor(res.getColor(R.color.scrap_line_a));
        scrapLineA_.setStrokeWidth(res.getDimension(R.dimen.scrap_line_width));
        scrapLineA_.setAntiAlias(true);
        scrapLineA_.setPathEffect(new DashPathEffect(new float[]{dashA, dashB}, 0));
        scrapLineB_ = new Paint();
        scrapLineB_.setStyle(Paint.Style.STROKE);
        scrapLineB_.setColor(res.getColor(R.color.scrap_line_b));
        scrapLineB_.setStrokeWidth(res.getDimension(R.dimen.scrap_line_width));
        scrapLineB_.setAntiAlias(true);
        scrapLineB_.setPathEffect(new DashPathEffect(new float[]{dashB, dashA}, dashB));
        scrapArea_ = new Paint();
        scrapArea_.setStyle(Paint.Style.FILL);
        scrapArea_.setColor(res.getColor(R.color.scrap_area));
    }

    /**
     * state_ goes from NONE to CLIP_START on touch down, to CLIPPING on the first move, and to
     * CLIPPING_CHECK_DISTANCE once the finger leaves the start area. It becomes CLIP_DONE when the
     * region is accepted; a region that is too small, or any button press, returns it to NONE.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CLIP_START = 1;
    private static final int STATE_CLIPPING = 2;
    private static final int STATE_CLIPPING_CHECK_DISTANCE = 3;
    private static final int STATE_CLIP_DONE = 4;
    private Path path_;
    /**
     * currentX_/currentY_ hold the latest clamped touch point, lastX_/lastY_ the previous one
     * (used for the icon direction), and startX_/startY_ the point where the trace began.
     */
    private float currentX_;
    private float currentY_;
    private float lastX_;
    private float lastY_;
    private float startX_;
    private float startY_;
    private int state_;
    private Paint scrapLineA_;
    private Paint scrapLineB_;
    private Paint scrapArea_;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Resources res = getResources();
        switch (event.getAction()) {
        // A new trace starts only from STATE_NONE, so touches are ignored while an accepted region
        // and its buttons are shown. Coordinates are clamped to the view so the path stays within
        // the view's area.
        case MotionEvent.ACTION_DOWN:
            if (state_ == STATE_NONE) {
                currentX_ = Math.min(Math.max(event.getX(), 0.0f), getWidth());
                lastX_ = currentX_;
                startX_ = currentX_;
                currentY_ = Math.min(Math.max(event.getY(), 0.0f), getHeight());
                lastY_ = currentY_;
                startY_ = currentY_;
                path_.moveTo(currentX_, currentY_);
                state_ = STATE_CLIP_START;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (state_ == STATE_CLIP_START) {
                state_ = STATE_CLIPPING;
            }
            if (state_ != STATE_CLIPPING && state_ != STATE_CLIPPING_CHECK_DISTANCE) {
                break;
            }
            lastX_ = currentX_;
            lastY_ = currentY_;
            currentX_ = Math.min(Math.max(event.getX(), 0.0f), getWidth());
            currentY_ = Math.min(Math.max(event.getY(), 0.0f), getHeight());
            path_.lineTo(currentX_, currentY_);
            invalidate();
            // The connect distance is a per-axis threshold. Example with a distance of 20 and a
            // start at (100,100): a move to (130,105) exceeds it on X and arms the check; a later
            // move to (110,95) is within 20 on both axes and falls through to the ACTION_UP
            // branch, closing the region as if the finger had been lifted.
            float distance = res.getDimension(R.dimen.scrap_connect_distance);
            // The return check only applies after the finger has left the start area once;
            // otherwise the first small moves near the starting point would close the trace
            // immediately.
            if (state_ == STATE_CLIPPING) {
                if (Math.abs(currentX_ - startX_) > distance || Math.abs(currentY_ - startY_) > distance) {
                    state_ = STATE_CLIPPING_CHECK_DISTANCE;
                }
                break;
            }
            if (! (Math.abs(currentX_ - startX_) < distance && Math.abs(currentY_ - startY_) < distance)) {
                break;
            }
            // 始点の近くまで戻ってきたら、指を離したときと同じく範囲を確定する。
        case MotionEvent.ACTION_UP:
            // A plain tap arrives here still in STATE_CLIP_START with a path of one point, so its
            // bounds are zero and the size test discards it. Only a bounding box strictly wider
            // and taller than the minimum dimensions is closed, filled and given the button row.
            if (state_ == STATE_CLIP_START || state_ == STATE_CLIPPING || state_ == STATE_CLIPPING_CHECK_DISTANCE) {
                RectF bounds = new RectF();
                path_.computeBounds(bounds, false);
                if (bounds.width() > res.getDimension(R.dimen.scrap_too_small_width)
                        && bounds.height() > res.getDimension(R.dimen.scrap_too_small_height)) {
                    path_.close();
                    state_ = STATE_CLIP_DONE;
                    invalidate();
                    showQueryButtons();
                } else {
                    path_.reset();
                    state_ = STATE_NONE;
                    invalidate();
                }
            }
            break;
        }
        // Every touch event is consumed, so views under the overlay do not receive it.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Menu goes to the default handling; Back and every other key are consumed.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            return super.onKeyDown(keyCode, event);
        case KeyEvent.KEYCODE_BACK:
            // スクラップモードの終了は Handler 経由で後から行う。
            if (callback_ != null) {
                // stopScrapMode runs on a later pass of the message loop, after onKeyDown has
                // returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback_.stopScrapMode();
                    }
                });
            }
            break;
        }
        return true;
    }

    public void setCallback(Callback callback) {
        callback_ = callback;
    }

    public void setBitmap(Bitmap bitmap) {
        // The previous bitmap is recycled before it is replaced, so a bitmap passed in earlier
        // must not be used by the caller afterwards.
        destroyBitmap();
        bitmap_ = bitmap;
        setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    public void destroyBitmap() {
        if (bitmap_ != null) {
            // The background drawable is cleared before recycling, so the view does not draw from
            // a recycled bitmap.
            setBackgroundDrawable(null);
            bitmap_.recycle();
            bitmap_ = null;
        }
    }

    public void setPageTitleAndUrl(String pageTitle, String pageUrl) {
        title_ = pageTitle;
        url_ = pageUrl;
    }

    /**
     * Requires setBitmap to have been called with a non-null bitmap, because bitmap_ is
     * dereferenced directly.
     */
    public int getBitmapWidth() {
        return bitmap_.getWidth();
    }

    public int getBitmapHeight() {
        return bitmap_.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (state_) {
        // CLIP_DONE falls through, so an accepted region is filled and then outlined with both
        // dash paints. The two clipping states get only the outline, and CLIP_START and NONE draw
        // nothing here.
        case STATE_CLIP_DONE:
            canvas.drawPath(path_, scrapArea_);
        case STATE_CLIPPING_CHECK_DISTANCE:
        case STATE_CLIPPING:
            canvas.drawPath(path_, scrapLineA_);
            canvas.drawPath(path_, scrapLineB_);
            break;
        }
        if (state_ == STATE_CLIPPING_CHECK_DISTANCE || state_ == STATE_CLIPPING) {
            Resources res = getResources();
            // atan2(dx, -dy) gives the heading of the last segment measured clockwise from
            // straight up, since screen Y grows downward. Moving up gives 0°, moving right (dx>0,
            // dy=0) gives 90°, and moving down gives 180°. Rotating by this angle points the icon
            // along the stroke.
            float degrees = (float)Math.toDegrees(Math.atan2(currentX_ - lastX_, -(currentY_ - lastY_)));
            float movedX = currentX_ - res.getDimension(R.dimen.scrap_icon_touch_offset_x);
            float movedY = currentY_ - res.getDimension(R.dimen.scrap_icon_touch_offset_y);
            // The shadow gets an extra offset inside save/restore, so the icon that follows is
            // drawn with the same position and rotation but without that offset.
            canvas.save();
            canvas.translate(movedX, movedY);
            canvas.translate(res.getDimension(R.dimen.scrap_icon_shadow_offset_x),
                    res.getDimension(R.dimen.scrap_icon_shadow_offset_y));
            canvas.rotate(degrees);
            Drawable shadowDrawable = res.getDrawable(R.drawable.icon_scrap_shadow);
            shadowDrawable.setBounds(res.getDimensionPixelSize(R.dimen.scrap_icon_bound_left),
                    res.getDimensionPixelSize(R.dimen.scrap_icon_bound_top),
                    res.getDimensionPixelSize(R.dimen.scrap_icon_bound_right),
                    res.getDimensionPixelSize(R.dimen.scrap_icon_bound_bottom));
            shadowDrawable.draw(canvas);
            canvas.restore();
            canvas.translate(movedX, movedY);
            canvas.rotate(degrees);
            Drawable drawable = res.getDrawable(R.drawable.icon_scrap);
            drawable.setBounds(res.getDimensionPixelSize(R.dimen.scrap_icon_bound_left),
                    res.getDimensionPixelSize(R.dimen.scrap_icon_bound_top),
                    res.getDimensionPixelSize(R.dimen.scrap_icon_bound_right),
                    res.getDimensionPixelSize(R.dimen.scrap_icon_bound_bottom));
            drawable.draw(canvas);
        }
        super.onDraw(canvas);
        return;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A restart is scheduled when the size changes after an earlier layout (both old
        // dimensions non-zero), or on the first layout (both old dimensions zero) only if
        // validateScrapMode returns false. A change where just one old dimension is zero schedules
        // nothing.
        if (callback_ != null && (oldw != 0 && oldh != 0 || oldw == 0 && oldh == 0 && ! callback_.validateScrapMode())) {
            // 画面サイズが変わった場合、または初回でスクラップモードを続けられない場合は、
            // 少し遅らせてスクラップモードをやり直す。
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback_.restartScrapMode();
                }
            }, 300);
        }
    }
    
    private void showQueryButtons() {
        // Inflating with this view as root adds the button row as a child of this layout; each
        // button handler removes it again with removeView.
        inflate(getContext(), R.layout.scrap_query_buttons, this);
        LinearLayout buttons = (LinearLayout)findViewById(R.id.scrap_query_buttons);
        Rect buttonsRect = new Rect();
        computeButtonsRect(buttonsRect);
        // AbsoluteLayout.LayoutParams takes width, height, x and y, so the row is placed
        // absolutely at the rect computed from the traced region.
        buttons.setLayoutParams(new LayoutParams(
                buttonsRect.width(), buttonsRect.height(),
                buttonsRect.left, buttonsRect.top));

        // The left button saves, the center one sends, and the right one only cancels. All three
        // then remove the row and set state_ back to STATE_NONE, which lets ACTION_DOWN start a
        // new trace.
        buttons.findViewById(R.id.scrap_button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipScrap();
                removeView(buttons);
                path_.reset();
                state_ = STATE_NONE;
                invalidate();
            }
        });
        buttons.findViewById(R.id.scrap_button_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScrap();
                removeView(buttons);
                path_.reset();
                state_ = STATE_NONE;
                invalidate();
            }
        });
        buttons.findViewById(R.id.scrap_button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(buttons);
                path_.reset();
                state_ = STATE_NONE;
                invalidate();
            }
        });
        // Sending is disabled when ActivityUtil.checkSdCard() returns false; saving and cancelling
        // stay available.
        if (! ActivityUtil.checkSdCard()) {
            buttons.findViewById(R.id.scrap_button_center).setEnabled(false);
        }
    }
    
    /**
     * Fills inOutRect with the button row's position in view coordinates. Only set() writes to it,
     * so its previous contents do not matter. Row widths are the sum of the three button widths,
     * and the height is the larger of the left and right button heights.
     */
    private void computeButtonsRect(Rect inOutRect) {
        Resources res = getResources();
        int windowWidth = getWidth();
        int windowHeight = getHeight();
        int marginLeft = res.getDimensionPixelSize(R.dimen.scrap_button_margin_left);
        int marginTop = res.getDimensionPixelSize(R.dimen.scrap_button_margin_top);
        int marginRight = res.getDimensionPixelSize(R.dimen.scrap_button_margin_right);
        int marginBottom = res.getDimensionPixelSize(R.dimen.scrap_button_margin_bottom);
        int escapeTop = res.getDimensionPixelSize(R.dimen.scrap_button_escape_top);
        int escapeBottom = res.getDimensionPixelSize(R.dimen.scrap_button_escape_bottom);
        long[] buttonWidth = new long[3];
        buttonWidth[0] = res.getDimensionPixelSize(R.dimen.scrap_button_left_width);
        buttonWidth[1] = res.getDimensionPixelSize(R.dimen.scrap_button_center_width);
        buttonWidth[2] = res.getDimensionPixelSize(R.dimen.scrap_button_right_width);
        int buttonHeight = Math.max(res.getDimensionPixelSize(R.dimen.scrap_button_left_height),
                res.getDimensionPixelSize(R.dimen.scrap_button_right_height));

        // 範囲指定部分の外接矩形
        Rect bounds = new Rect();
        RectF rect = new RectF();
        path_.computeBounds(rect, false);
        rect.roundOut(bounds);

        // Example with a window height of 800 and an escapeBottom of 100: a box ending at 760
        // leaves 40 px below it, so the row cannot go underneath. If the box's top is at 300 and
        // not within escapeTop of the top edge, the row goes above it with bottom = 300 -
        // marginBottom; otherwise it goes to the screen bottom.
        int bottom, left, top;
        // 縦軸方向の調整
        if (windowHeight - bounds.bottom < escapeBottom) {
            if (bounds.top < escapeTop) {
                // ダイアログを画面の一番下に表示する。
                bottom = windowHeight - marginBottom;
                top = bottom - buttonHeight;
            } else {
                // 範囲指定部分の上側にダイアログを表示する。
                bottom = bounds.top - marginBottom;
                top = bottom - buttonHeight;
            }
        } else {
            // 範囲指定部分の下側にダイアログを表示する。
            top = bounds.bottom + marginTop;
            bottom = top + buttonHeight;
        }
        // 横軸方向の調整
        int center = (bounds.left + bounds.right) / 2;
        // halfWidth is the distance from the middle of the center button to the right edge of the
        // row. Example with widths 100, 120 and 100, a window width of 480, a marginRight of 10
        // and a box centred at 420: halfWidth = 60 + 100 = 160, and 480 - 580 < 10, so center
        // becomes 480 - 10 - 160 = 310. Then left = 310 - 160 = 150, and the row spans 150 to 470.
        int halfWidth = (int)buttonWidth[1] / 2 + (int)buttonWidth[2];
        if (windowWidth - (center + halfWidth) < marginRight) {
            // 一番右の要素がウィンドウからはみ出てしまう場合、右マージンに合わせて表示する。
            center = windowWidth - marginRight - halfWidth;
        }
        left = center - ((int)buttonWidth[1] / 2 + (int)buttonWidth[0]);
        // The left clamp runs after the right adjustment, so when the view is narrower than the
        // row plus both margins, the row stays at marginLeft and extends past the right margin.
        if (left < marginLeft) {
            left = marginLeft;
        }

        inOutRect.set(left, top, left + (int)buttonWidth[0] + (int)buttonWidth[1] + (int)buttonWidth[2],
                top + buttonHeight);

        return;
    }

    private void clipScrap() {
        // Nothing is saved when no bitmap is set or the region does not fit inside it. Errors from
        // ScrapManager are only logged, and the button handler resets the view either way.
        if (bitmap_ == null) return;
        Bitmap clip = drawScrap();
        if (clip == null) return;
        try {
            ScrapManager scrapManager = ScrapManager.getInstance();
            scrapManager.createScrap(clip, title_, url_);
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        }
    }

    private void sendScrap() {
        if (bitmap_ == null) return;
        Bitmap clip = drawScrap();
        if (clip == null) return;
        // ByteArrayOutputStream has to be closed, but close() has no effect, no need to close.
        ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        clip.compress(Bitmap.CompressFormat.PNG, 100, byteBuf);
        byte[] data = byteBuf.toByteArray();
        ScrapManager scrapManager = ScrapManager.getInstance();
        scrapManager.sendScrapData(data, url_);
    }

    /**
     * Returns null when the rounded-out bounding box of path_ extends past bitmap_. Path
     * coordinates are used directly as bitmap pixel coordinates.
     */
    private Bitmap drawScrap() {
        Bitmap clip = null;
        Rect clippingRegion = new Rect();
        RectF rect = new RectF();
        path_.computeBounds(rect, false);
        rect.roundOut(clippingRegion);
        if (bitmap_.getWidth() < clippingRegion.width() + clippingRegion.left
                || bitmap_.getHeight() < clippingRegion.height() + clippingRegion.top) {
            clip = null;
        } else {
            // The result is only as large as the bounding box. Pixels outside the path stay
            // transparent because only the path is painted.
            clip = Bitmap.createBitmap(clippingRegion.width(), clippingRegion.height(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The shader samples bitmap_ in untranslated coordinates, so translating by the box's
            // top-left moves both the path and the pixels under it to the clip's origin. CLAMP
            // repeats edge pixels where anti-aliasing samples just outside the bitmap.
            BitmapShader shader = new BitmapShader(bitmap_, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            Canvas canvas = new Canvas(clip);
            canvas.translate(-clippingRegion.left, -clippingRegion.top);
            canvas.drawPath(path_, paint);
        }
        return clip;
    }
}
