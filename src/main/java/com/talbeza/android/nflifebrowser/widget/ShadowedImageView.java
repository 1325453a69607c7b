/*
 * An ImageView that paints a blurred, offset, tinted shadow of its own drawn content underneath
 * that content. setShadowLayer prepares two paints and drops any built shadow. onDraw then builds
 * the shadow bitmap lazily from the parent's drawing, tints it, and draws the image over it.
 * Shadow bitmaps are tracked in one shared list, newest first, with a running byte total. When the
 * total passes the limit, the oldest views' bitmaps are recycled, and each is rebuilt on that
 * view's next draw.
 */
package com.talbeza.android.nflifebrowser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talbeza.android.nflifebrowser.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ShadowedImageView extends ImageView {
    private static final String LOGTAG = "nfb";
    /**
     * One mebibyte limit on the summed bytes of tracked shadow bitmaps; the newest entry is kept
     * even if it alone exceeds this.
     */
    private static final int MAX_CACHE_SIZE = 1048576;
    /**
     * Newest first; this list and cacheSize_ are only changed while synchronized on this list.
     */
    private static List<ShadowedImageView> cache_ = new LinkedList<ShadowedImageView>();
    private static int cacheSize_ = 0;

    private Paint shadowBlurPaint_ = null;
    private Paint shadowColorPaint_ = null;
    
    private float shadowDx_ = 0.0f;
    private float shadowDy_ = 0.0f;
    
    /**
     * Null means the next onDraw with shadow paints rebuilds it at the view's current size.
     */
    private Bitmap shadowBitmap_ = null;
    
    public ShadowedImageView(Context context) {
        super(context);
    }

    public ShadowedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Colour alpha sets shadow opacity, e.g. 0x80000000 gives a half-opaque black shadow; a zero
     * alpha or zero radius with no offset turns the shadow off.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        // アルファ値は0<=A<=255にするようにする。
        int alpha = Color.alpha(color);
        
        // 影を作る為のペイントの作成。
        if (alpha > 0 && (radius > 0 || dx != 0 || dy != 0)) {
            // Reached only with a visible colour and a positive radius or non-zero offset.
            // Offsets alone with zero radius give an unblurred shadow, as a blur needs a radius
            // above 0.
            shadowBlurPaint_ = new Paint();
            if (radius > 0) {
                shadowBlurPaint_.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            }
            shadowBlurPaint_.setAlpha(alpha);
            
            // 影色用 .. 
            shadowColorPaint_ = new Paint();
            // Multiplying by 0 and adding the colour makes every pixel take the shadow colour's
            // RGB, while the alpha comes from the shadow bitmap.
            LightingColorFilter fil_ = new LightingColorFilter(0x000000, color);
            shadowColorPaint_.setColorFilter(fil_);
            
            shadowDx_ = dx;
            shadowDy_ = dy;
            
        } else {
            shadowBlurPaint_ = null;
            shadowColorPaint_ = null;
        }

        // ビットマップキャッシュは削除しておく
        recycleShadowBitmap();
    }
    
    // キャッシュクリア。
    public static void clearCache() {
        synchronized (cache_) {
            Iterator<ShadowedImageView> i = cache_.iterator();
            while (i.hasNext()) {
                // リサイクルする ..
                ShadowedImageView v = i.next();
                v.recycleShadowBitmap();
                i.remove();
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // Drawableのビットマップが既にリサイクル済みなら描画しない
        Drawable drawable = getDrawable();
        // Canvas refuses to draw a recycled bitmap, so the whole draw, shadow included, is
        // skipped.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap().isRecycled()) {
            Log.w(LOGTAG, "ShadowedImageView.onDraw(): bitmap is recycled.");
            return;
        }

        if (shadowBlurPaint_ != null && shadowColorPaint_ != null) {
            // ビットマップが無いなら作る ..
            if (shadowBitmap_ == null) {
                shadowBitmap_ = createShadowBitmap();
                // Registering may push the total over the limit and recycle other views' shadows.
                addToCache(this);
            }
            
            // 影ビットマップを影色描画用のペイントで合成 ..
            canvas.drawBitmap(shadowBitmap_, 0, 0, shadowColorPaint_);
        }
        
        // 最後に本体描画
        super.onDraw(canvas);
    }

    @Override
    protected void finalize() throws Throwable {
        recycleShadowBitmap();
        super.finalize();
    }
    
    // 影用のビットマップ作成 .
    private Bitmap createShadowBitmap() {
        final int w = getWidth();
        final int h = getHeight();
        
        // 「テンポラリ」ビットマップをALPHA_8方式で作成する .
        Bitmap tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas tempCanvas = new Canvas(tempBitmap);
        
        // 親クラスの描画内容を「テンポラリ」に描く
        super.onDraw(tempCanvas);
        
        final Bitmap shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        final Canvas shadowCanvas = new Canvas(shadowBitmap);
        
        // ぼかし付きのペイントで、影の位置をずらして描画する
        shadowCanvas.drawBitmap(tempBitmap, shadowDx_, shadowDy_, shadowBlurPaint_);
        
        // 「テンポラリ」は必要無いのでリサイクルします ..
        tempBitmap.recycle();
        
        return shadowBitmap;
    }
    
    // 上記で作成されたキャッシュービットマップをリサイクルするやつ ..
    private void recycleShadowBitmap() {
        if (shadowBitmap_ != null) {
            // サイズを記録 ..
            final int size = shadowBitmap_.getRowBytes() * shadowBitmap_.getHeight();
            
            // メモリ削減
            shadowBitmap_.recycle();
            shadowBitmap_ = null;
            
            // サイズ減らす .. また作成されるかもだけど。
            synchronized (cache_) {
                cacheSize_ -= size;
            }
        }
    }

    private static void addToCache(ShadowedImageView v) {
        synchronized (cache_) {
            // The view's bitmap must already be built, as onDraw does just before this call.
            final int size = v.shadowBitmap_.getRowBytes() * v.shadowBitmap_.getHeight();
            
            // まず、その View 参照があれば削除してみる。
            Iterator<ShadowedImageView> it = cache_.iterator();
            while ( it.hasNext()) {
                ShadowedImageView e = it.next();
                if (e == v) {
                    it.remove();
                    // Its earlier size was already subtracted when its bitmap was recycled.
                    break;
                }
            }
            
            // New entries go to the head so the tail holds the oldest.
            cache_.add(0, v);
            cacheSize_ += size;
            
            // 上限を超えたら古いものから破棄する
            while (cacheSize_ > MAX_CACHE_SIZE && cache_.size() > 1) {
                // Logs the size of the entry just added, not of the one being purged.
                Log.i(LOGTAG, "ShadowedImageView: cache purged " + size + " bytes / " + cacheSize_ + " bytes");
                ShadowedImageView oldestView = cache_.remove(cache_.size() - 1);
                // Recycling subtracts the purged size from cacheSize_, which ends the loop.
                oldestView.recycleShadowBitmap();
            }
        }
    }
}
