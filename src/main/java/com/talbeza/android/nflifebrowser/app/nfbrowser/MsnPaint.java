/*
 * Draws a vertically stacked list of textured cards with OpenGL ES 1.x and a full-screen
 * background, and maps touch points back to list slots. All state is static. init loads pixel
 * dimensions, quad buffers and the focus-frame texture. onSurfaceChanged then builds the
 * projection and the screen rectangles that hitTest reads, so init must run before it. For each
 * card, drawItem turns a scroll location into offsets and darkness by interpolating the PARAMETERS
 * table through computeParams, and fades cards near both ends; with depth testing off, cards
 * overlap in the order drawItem is called.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.talbeza.android.nflifebrowser.lite.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MsnPaint {

    private static final int PARAMETER_NUM = 4;
    /**
     * Table column that corresponds to location 0; columns 0 and 1 hold the values for one and a
     * half interval below it.
     */
    private static final int LOCATION_INDEX_AT_ZERO = 2;
    /**
     * Highest fractional column computeParams accepts; together with the constants around it this
     * limits location to -intervalY_ through 9 * intervalY_.
     */
    private static final int MAX_LOCATION_INDEX = 20;
    /**
     * Table columns per intervalY_ of location, so each column step is half an interval.
     */
    private static final int SAMPLINGS_PER_INTERVAL = 2;
    // 0-1, 画面幅に対するテクスチャ画像幅の割合
    private static final float ITEM_WIDTH_RATIO = 0.9f;
    private static final int OFFSETY_PARAM_INDEX = 0;
    private static final int OFFSETZ_PARAM_INDEX = 1;
    private static final int ANGLE_PARAM_INDEX = 2;
    private static final int DARKNESS_PARAM_INDEX = 3;
    /**
     * 位置インデックスごとの描画パラメータ
     */
    private static final float[][] PARAMETERS = {
        {// offsetY
         -1f, -0.5f, 0, 0.5f, 1f, 1.47f, 1.94f, 2.38f, 2.82f, 3.24f, 3.65f, 4.03f, 4.41f, 4.76f, 5.12f, 5.47f, 5.82f, 6.15f, 6.47f, 6.76f, 7.06f, 7.32f, 7.59f
        },
        {// offsetZ
         -1f, -0.5f, 0, 0.5f, 1f, 1.54f, 2.07f, 2.65f, 3.22f, 3.83f, 4.44f, 5.09f, 5.74f, 6.46f, 7.06f, 7.78f, 8.5f, 9.26f, 10.02f, 10.81f, 11.61f, 12.44f, 13.28f
        },
        {// angle
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        },
        {// darkness
         0, 0, 0, 0, 0.03f, 0.06f, 0.09f, 0.12f, 0.15f, 0.18f, 0.21f, 0.24f, 0.27f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f,
         0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f
        }
    };
    /**
     * Pixel spacing between neighbouring cards; locations passed to drawItem use the same units.
     */
    private static int intervalY_;
    private static int intervalZ_;
    private static int focusTextureId_;
    private static int itemWidth_;
    private static int itemHeight_;
    /**
     * Icon width as a fraction of card width, used by hitTest to tell an icon touch from the rest
     * of the card.
     */
    private static float ratioOfIconWidth_;
    private static FloatBuffer itemVertexBuffer_;
    private static FloatBuffer focusVertexBuffer_;
    private static FloatBuffer backgroundVertexBuffer_;
    private static FloatBuffer itemTextureVertexBuffer_;
    private static FloatBuffer focusTextureVertexBuffer_;
    private static FloatBuffer backgroundTextureVertexBuffer_;
    private static ByteBuffer indexBuffer_;
    /**
     * Viewport rectangles of list slots 0 to 7 with y pointing up, so top is larger than bottom;
     * entries after the first slot reaching above the viewport stay null.
     */
    private static RectF[] itemRects_;
    private static float baseDarkness_;
    /**
     * Locations where the top and bottom fades begin and where they reach full transparency, all
     * set by onSurfaceChanged.
     */
    private static float startFadeOutTop_;
    private static float endFadeOutTop_;
    private static float startFadeOutBottom_;
    private static float endFadeOutBottom_;

    public static void init(GL10 gl, Context context) {
        intervalY_ = context.getResources().getDimensionPixelOffset(R.dimen.msn_item_interval_y);
        intervalZ_ = context.getResources().getDimensionPixelOffset(R.dimen.msn_item_interval_z);

        itemWidth_ = context.getResources().getDimensionPixelOffset(R.dimen.msn_item_width);
        itemHeight_ = context.getResources().getDimensionPixelOffset(R.dimen.msn_item_height);
        // Textures are power-of-two sized, e.g. a width of 300 gives 512, so the item texture
        // coordinates below cover only part of the texture.
        int itemTextureWidth = nextHighestPowerOfTwo(itemWidth_);
        int itemTextureHeight = nextHighestPowerOfTwo(itemHeight_);

        float iconWidth = context.getResources().getDimensionPixelOffset(R.dimen.msn_item_icon_width);
        // e.g. a 48 px icon on a 320 px card gives 0.15.
        ratioOfIconWidth_ = iconWidth / itemWidth_;

        // Card quad in pixels with its lower-left corner at the origin; drawItem places it with a
        // translation.
        float[] itemVertices = {
                0, 0, 0,
                itemWidth_, 0, 0,
                itemWidth_, itemHeight_, 0,
                0, itemHeight_, 0
        };
        itemVertexBuffer_ = makeVertexBuffer(itemVertices);
        float[] focusVertices = {
                0, 0, 0,
                itemWidth_, 0, 0,
                itemWidth_, itemHeight_, 0,
                0, itemHeight_, 0
        };
        focusVertexBuffer_ = makeVertexBuffer(focusVertices);
        // Quad in normalized device coordinates, so with the identity matrices set in
        // drawBackground it fills the viewport.
        float[] backgroundVertices = {
                -1, -1, 0,
                1, -1, 0,
                1, 1, 0,
                -1, 1, 0
        };
        backgroundVertexBuffer_ = makeVertexBuffer(backgroundVertices);

        // Four indices drawn as a triangle fan cover a quad with two triangles; every quad shares
        // this buffer.
        byte[] indices = {0, 1, 2, 3};
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(indices.length);
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);
        indexBuffer_ = indexBuffer;

        // s runs up to itemWidth_ / itemTextureWidth and t from 1 at the card's bottom edge to 1 -
        // itemHeight_ / itemTextureHeight at its top, since bitmap row 0 is uploaded at t 0; e.g.
        // width 300 in a 512 texture gives s up to about 0.586.
        float[] itemTextureVertices = {
                0,
                1,
                (float) itemWidth_ / itemTextureWidth,
                1,
                (float) itemWidth_ / itemTextureWidth,
                1 - (float) itemHeight_ / itemTextureHeight,
                0,
                1 - (float) itemHeight_ / itemTextureHeight
        };
        itemTextureVertexBuffer_ = makeVertexBuffer(itemTextureVertices);
        // The frame uses the full 0..1 range because makeTexture stretches its bitmap to
        // power-of-two size.
        float[] focusTextureVertices = {
                0, 1,
                1, 1,
                1, 0,
                0, 0
        };
        focusTextureVertexBuffer_ = makeVertexBuffer(focusTextureVertices);
        float[] backgroundTextureVertices = {
                0, 1,
                1, 1,
                1, 0,
                0, 0
        };
        backgroundTextureVertexBuffer_ = makeVertexBuffer(backgroundTextureVertices);

        Bitmap listFrameBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.msn_list_frame);
        focusTextureId_ = makeTexture(gl, listFrameBitmap);
        listFrameBitmap.recycle();

        gl.glClearColor(0, 0, 0, 0);

        // Both arrays are enabled once here; each draw sets its own pointers before drawing.
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Modulate multiplies each texel by the glColor4f colour, which is how drawItem applies
        // darkness and fading.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glDisable(GL10.GL_DEPTH_TEST);   // 描画順序は画面奥から手前へ
    }

    /**
     * Frames the camera so a card at depth 0 spans ITEM_WIDTH_RATIO of the viewport width, then
     * recomputes the hit rectangles and the fade ranges for the new size.
     */
    public static void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        float aspect = (float) width / height;      // アスペクト比(w/h)
        double fovx = 20.0;    // 水平視野角
        // World width visible at depth 0, e.g. a 288 px card / 0.9 = 320.
        double imageWidth = itemWidth_ / ITEM_WIDTH_RATIO;
        double imageHeight = imageWidth / aspect;

        double lookX = itemWidth_ / 2.0;
        double lookY = imageHeight / 2.0;
        // Camera distance at which the 20 degree horizontal field covers imageWidth, e.g. 160 /
        // tan(10°) ≈ 907 for a width of 320.
        double lookZ = imageWidth / 2.0 / Math.tan(Math.toRadians(fovx / 2.0));
        // The vertical angle is taken from the camera distance so that exactly imageHeight fits.
        double fovy = Math.toDegrees(Math.atan2(lookY, lookZ)) * 2;     // 垂直視野角

        GLU.gluPerspective(gl, (float) fovy, aspect, 1.0f, 3000);
        GLU.gluLookAt(gl,
                (float) lookX, (float) lookY, (float) lookZ,    // 視点の座標の指定
                (float) lookX, (float) lookY, 0,                // 視線の方向を指定
                0, 1, 0);                                       // 視点の上方向を設定

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Bottom fade starts half an interval below location 0 and ends one interval below, the
        // lowest location computeParams accepts.
        startFadeOutBottom_ = -getIntervalY() / 2;
        endFadeOutBottom_ = -getIntervalY();

        itemRects_ = new RectF[8];
        for (int i = 0; i < itemRects_.length; i++) {
            float[] params = computeParams(getIntervalY() * i);
            assert (params != null);
            float offsetY = params[OFFSETY_PARAM_INDEX];
            float offsetZ = params[OFFSETZ_PARAM_INDEX];
            // offsetZ is negative, so cards farther back get a scale below 1.
            float scale = (float)(lookZ / (lookZ - offsetZ));
            // x is projected around the image centre and measured from the image's left edge, then
            // converted to viewport pixels.
            float left = (float)(imageWidth / 2 - itemWidth_ / 2.0 * scale);
            float right = (float)(imageWidth / 2 + itemWidth_ / 2.0 * scale);
            // y is measured upward from the bottom of the visible image, which lies at world y 0
            // because lookY is half of imageHeight.
            float top = (float)((itemHeight_ + offsetY - lookY) * scale + lookY);
            float bottom = (float)((offsetY - lookY) * scale + lookY);
            float scaleToView = (float)(width / imageWidth);
            left *= scaleToView;
            right *= scaleToView;
            top *= scaleToView;
            bottom *= scaleToView;
            RectF rect = new RectF(left, top, right, bottom);
            itemRects_[i] = rect;
            endFadeOutTop_ = getIntervalY() * i;    // 0が始まりなのでiベース
            // Later entries stay null, and hitTest stops at the first null.
            if (rect.top > (float) height) {
                break;
            }
        }
        // e.g. if the loop ends at slot 5, the top fade runs from 3 to 5 intervals.
        startFadeOutTop_ = endFadeOutTop_ - getIntervalY() * 2; // 終端の2間隔手前から開始
    }

    /**
     * Identity matrices make the quad fill the viewport; both stacks are pushed and popped so item
     * drawing keeps the camera from onSurfaceChanged.
     */
    public static void drawBackground(GL10 gl, int backgroundTextureId) {
        if (ActivityUtil.isHero() && backgroundTextureId <= 0) {
            return;
        }

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, backgroundTextureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, backgroundTextureVertexBuffer_);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backgroundVertexBuffer_);
        gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_BYTE, indexBuffer_);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    public static int makeTexture(GL10 gl, Bitmap bitmap) {
        return makeTexture(gl, bitmap, -1);
    }

    /**
     * A textureId of -1 generates a new texture name, any other value re-uploads into that
     * texture; returns the name used, with linear filtering and edge clamping set.
     */
    public static int makeTexture(GL10 gl, Bitmap bitmap, int textureId) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        int[] textures = new int[1];
        if (textureId == -1) {
            gl.glGenTextures(1, textures, 0);
        } else {
            textures[0] = textureId;
        }
        if (ActivityUtil.isHero() && textures[0] <= 0) {
            return textures[0];
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(
                GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterf(
                GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Other sizes are stretched, not padded, e.g. 300×100 becomes 512×128; only the scaled
        // copy is recycled here.
        if (isPowerOfTwo(bitmapWidth) && isPowerOfTwo(bitmapHeight)) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            // 2のべき乗サイズに拡大してから転送する
            int resizedWidth = nextHighestPowerOfTwo(bitmapWidth);
            int resizedHeight = nextHighestPowerOfTwo(bitmapHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(
                    (float) resizedWidth / bitmapWidth,
                    (float) resizedHeight / bitmapHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, false);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, resizedBitmap, 0);
            resizedBitmap.recycle();
        }

        gl.glDisable(GL10.GL_TEXTURE_2D);
        return textures[0];
    }

    public static void deleteTexture(GL10 gl, int textureId) {
        int[] textures = {textureId};
        gl.glDeleteTextures(1, textures, 0);
    }

    public static int getIntervalY() {
        return intervalY_;
    }

    /**
     * The given darkness is added to the table darkness of every following drawItem call.
     */
    public static void beginDrawItem(GL10 gl, float darkness) {
        baseDarkness_ = darkness;
    }

    /**
     * Draws nothing when location lies outside the range computeParams accepts.
     */
    public static void drawItem(GL10 gl, int textureId, float location, int index, boolean isFocus) {
        if (ActivityUtil.isHero() && textureId <= 0) {
            return;
        }

        float[] params = computeParams(location);
        if (params == null) {
            return;
        }
        float offsetY = params[OFFSETY_PARAM_INDEX];
        float offsetZ = params[OFFSETZ_PARAM_INDEX];
        float angle = params[ANGLE_PARAM_INDEX];
        float alpha = 0;
        // alpha is transparency, so the colour alpha is 1 - alpha; e.g. intervalY_ 100 and
        // location -75 give (-75 + 50) / (-100 + 50) = 0.5.
        if (location < startFadeOutBottom_) {
            alpha = lerp(0f, 1f, (location - startFadeOutBottom_) / (endFadeOutBottom_ - startFadeOutBottom_));
        } else if (location > startFadeOutTop_) {
            alpha = lerp(0f, 1f, (location - startFadeOutTop_) / (endFadeOutTop_ - startFadeOutTop_));
        }
        float darkness = params[DARKNESS_PARAM_INDEX];

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // e.g. base darkness 0.1 plus table darkness 0.06 gives brightness 0.84.
        float brightness = 1.0f - (baseDarkness_ + darkness);
        gl.glColor4f(brightness, brightness, brightness, 1.0f - alpha);

        gl.glPushMatrix();
        // Rotation about the X axis is applied before the translation; every angle in the table is
        // 0.
        gl.glRotatef(angle, 1, 0, 0);
        gl.glTranslatef(0, offsetY, offsetZ);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, itemTextureVertexBuffer_);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, itemVertexBuffer_);
        gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_BYTE, indexBuffer_);
        // The frame is drawn with the same transform and colour, so it fades and darkens with the
        // card.
        if (isFocus) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, focusTextureId_);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, focusTextureVertexBuffer_);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, focusVertexBuffer_);
            gl.glDrawElements(GL10.GL_TRIANGLE_FAN, 4, GL10.GL_UNSIGNED_BYTE, indexBuffer_);
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glPopMatrix();

        gl.glDisable(GL10.GL_BLEND);
    }

    public static void endDrawItem(GL10 gl) {
    }

    /**
     * indices[i] is the list item shown in slot i; x and y are viewport pixels with y measured up
     * from the bottom, as in itemRects_. Slots are checked from 0 upward and the first match wins;
     * null when nothing is hit.
     */
    public static IHitTestResult hitTest(int x, int y, int[] indices) {
        HitTestResult result = null;
        int count = Math.min(itemRects_.length, indices.length);
        for (int i = 0; i < count; i++) {
            RectF rect = itemRects_[i];
            if (rect == null) {
                break;
            }
            // アイテムの下または上の部分が画面表示範囲から外れるときは、
            // 隠れた部分は当たり判定の対象とする。
            if (x >= rect.left && x < rect.right
                    && y >= rect.bottom && y < rect.top) {
                // e.g. ratio 0.15 on a rect 300 wide makes the last 45 px on the right the icon
                // area.
                float xFromRight = rect.right - x;
                boolean isIconHitTest = xFromRight < ratioOfIconWidth_ * rect.width();
                result = new HitTestResult(indices[i], isIconHitTest);
                break;
            }
        }
        return result;
    }

    public interface IHitTestResult {
        int getIndex();
        boolean isIconSelected();
    }

    private static class HitTestResult implements IHitTestResult {
        private int index_;
        private boolean selectIcon_;

        public HitTestResult (int index, boolean selectIcon) {
            index_ = index;
            selectIcon_ = selectIcon;
        }

        @Override
        public int getIndex() {
            return index_;
        }

        @Override
        public boolean isIconSelected() {
            return selectIcon_;
        }
    }

    /**
     * Smallest power of two not below x, e.g. 300 gives 512 and 256 gives 256; zero or negative
     * gives 0.
     */
    public static int nextHighestPowerOfTwo(int x) {
        if (x <= 0) {
            return 0;
        }
        int num = 1;
        while (num < x) {
            num *= 2;
        }
        return num;
    }

    public static boolean isPowerOfTwo(int x) {
        // (x - 1) & x clears the lowest set bit, e.g. 63 & 64 = 0 for 64; 0 also yields true.
        return (((x - 1) & x) == 0);
    }

    /**
     * Turns a pixel location into a fractional column and interpolates every row between its two
     * neighbours, e.g. 1.25 * intervalY_ gives column 4.5 and offsetY halfway from 1 to 1.47, so
     * 1.235 * intervalY_. Returns null outside -intervalY_ to 9 * intervalY_.
     */
    private static float[] computeParams(float location) {
        float locationIndex = location / intervalY_ * SAMPLINGS_PER_INTERVAL + LOCATION_INDEX_AT_ZERO;
        if (locationIndex < 0 || locationIndex > MAX_LOCATION_INDEX) {
            return null;
        }
        float[] params = new float[PARAMETER_NUM];
        int lower = (int) locationIndex;
        int upper = lower + 1;
        for (int i = 0; i < params.length; i++) {
            // locationIndex % 1 is the fraction between the two columns, never negative because
            // locationIndex was checked to be at least 0.
            params[i] = lerp(PARAMETERS[i][lower], PARAMETERS[i][upper], locationIndex % 1);
        }
        params[OFFSETY_PARAM_INDEX] *= intervalY_;
        // Negated so higher locations move away from the camera, which sits at positive z.
        params[OFFSETZ_PARAM_INDEX] *= -intervalZ_;
        return params;
    }

    private static float lerp(float from, float to, float ratio) {
        return from + (to - from) * ratio;
    }

    /**
     * Direct buffer in native byte order, 4 bytes per float, rewound so GL reads from the start.
     */
    private static FloatBuffer makeVertexBuffer(float[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        ((Buffer) floatBuffer).position(0);
        return floatBuffer;
    }

}
