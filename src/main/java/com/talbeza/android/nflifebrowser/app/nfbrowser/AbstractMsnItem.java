/*
 * Draws one list card into a bitmap shared by all items and uploads it as an OpenGL texture. The
 * card is made of a background, the thumbnail framed by a cover image, a title cut to fit and an
 * optional subclass icon. The shared bitmaps, paint and layout rectangles are static and counted:
 * initializeResources loads them on the first call and finalizeResources frees them when the count
 * returns to zero, so the calls must be paired and getTextureId needs them loaded. Each item steps
 * through TextureState. createTexture asks for a redraw, and getTextureId performs it and stores
 * the id in a static least-recently-used cache keyed by the data. Later calls read the id back
 * from the cache and return -1 once it is gone.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractMsnItem {
    /** このサムネイル画像の状態を表します。 */
    private static enum TextureState {
        /** テクスチャを更新しなくてもよい状態。 */
        NEED_NOT_TO_UPDATE,
        /** テクスチャを更新すべき状態。 */
        NEED_TO_UPDATE,
        /** 新しくテクスチャを作成すべき状態。実際にGLコンテキストに渡すときに次の状態に変化します。 */
        NEED_TO_CREATE
    }

    /** このサムネイル画像の現在の状態 */
    private TextureState state_ = TextureState.NEED_TO_UPDATE;
    /** サムネイル1枚の大きさに相当するBitmap */
    private static Bitmap bitmap_;
    /** サムネイルの背景に使用するBitmap */
    private static Bitmap backgroundBitmap_;
    /** サムネイルに情報を重ね合わせるカバーに使用するBitmap */
    private static Bitmap coverBitmap_;
    /** 既に出来上がったテクスチャを保持するデータ */
    private static Map<ThumbnailDataAbstract, Integer> cache_;
    /** キャッシュの最大数 */
    private static final int maxCacheCount_ = 32;
    /** cache_から追い出されたテクスチャを、GPUから削除するために残しておくID */
    private static int discardedTextureId_ = -1;
    /** テクスチャ内のサムネイル1枚分の領域 */
    private static Rect itemRect_;
    /** サムネイル1枚に含まれるサムネイル本体を表示するためのデータが格納された変数 */
    private static Rect thumbnailRect_;
    /** サムネイル1枚に含まれるタイトルテキストの描画位置 */
    private static float textLeft_;
    /** サムネイル1枚に含まれるテキスト本体の表示位置(下限) */
    private static float textBottom_;
    /** サムネイル1枚に含まれるテキストの最大幅 */
    private static float maxTextWidth_;
    /** テキストを表示するための変数 */
    private static Paint paint_;
    /** ブックマーク済を表すアイコン */
    private static Bitmap bookmarkedIcon_;
    /** ブックマークに追加を表すアイコン */
    private static Bitmap addBookmarkIcon_;
    /** ブックマークタグエンブレムデータの配列 */
    private static Bitmap[] bookmarkTagIcons_ = new Bitmap[0];

    /**
     * Key for the texture cache and source of the thumbnail, default bitmap and title; set
     * replaces it.
     */
    private ThumbnailDataAbstract data_;

    /** リソースデータを作成します。たくさんデータを作成しなければならないので事前に用意します。 */
    public static void initializeResources(Resources res) {
        // initializationCount is declared further down. Only the call that finds it at zero loads
        // anything; later calls just count.
        assert initializationCount >= 0;
        // 二重初期化を避ける
        if (initializationCount++ <= 0) {
            assert coverBitmap_ == null;
            coverBitmap_ = BitmapFactory.decodeResource(res, R.drawable.cover_thumbnail);
            backgroundBitmap_ = BitmapFactory.decodeResource(res, R.drawable.msn_list_bg);

            Bitmap.Config config = Bitmap.Config.ARGB_8888;

            // テクスチャを収めるbitmapを作ります。サイズは2のべき乗にします。
            int width  = res.getDimensionPixelSize(R.dimen.msn_item_width);
            int height = res.getDimensionPixelSize(R.dimen.msn_item_height);
            // The dimensions are rounded up for the texture; the card itself keeps its real size
            // in itemRect_.
            width  = MsnPaint.nextHighestPowerOfTwo(width);
            height = MsnPaint.nextHighestPowerOfTwo(height);
            bitmap_ = Bitmap.createBitmap(width, height, config);
            // The card is anchored to the bitmap's bottom-left corner: a 200x100 card in a 256x128
            // bitmap gives itemRect_ (0, 28, 200, 128).
            itemRect_ = new Rect(0, height - res.getDimensionPixelSize(R.dimen.msn_item_height), res.getDimensionPixelSize(R.dimen.msn_item_width), height);

            Paint paint = new Paint();
            paint.setTextSize(res.getDimension(R.dimen.msn_item_text_height));
            paint.setColor(0xff888888);
            paint.setAntiAlias(true);
            // A baseline that centers the text vertically in the card. Ascent is negative, so
            // centerY 78, ascent -12 and descent 4 give 78 - (-8 / 2) = 82.
            textBottom_ = itemRect_.centerY() - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent)/2;
            textLeft_ = res.getDimensionPixelSize(R.dimen.msn_item_text_margin_left);
            thumbnailRect_ = new Rect(res.getDimensionPixelSize(R.dimen.msn_item_thumbnail_margin_left),         // left
                                      res.getDimensionPixelSize(R.dimen.msn_item_thumbnail_margin_top),          // top
                                      res.getDimensionPixelSize(R.dimen.msn_item_thumbnail_margin_left)          // right
                                      + res.getDimensionPixelSize(R.dimen.msn_item_thumbnail_width),
                                      res.getDimensionPixelSize(R.dimen.msn_item_thumbnail_margin_top)           // bottom
                                      + res.getDimensionPixelSize(R.dimen.msn_item_thumbnail_height));
            // The margins are relative to the card, so the rectangle is moved into bitmap
            // coordinates.
            thumbnailRect_.offset(itemRect_.left, itemRect_.top);
            paint_ = paint;
            maxTextWidth_ = res.getDimension(R.dimen.msn_item_text_width);

            bookmarkedIcon_ = BitmapFactory.decodeResource(res,R.drawable.history_add_p);
            addBookmarkIcon_ = BitmapFactory.decodeResource(res,R.drawable.history_add);
            int tagCount = BookmarkManager.TAG_COUNT;
            Bitmap[] icons = new Bitmap[tagCount];
            for (int i = 0; i < icons.length; ++i) {
                int iconId = BookmarkManager.getMsnTagIconId(i);
                // A tag whose icon id is 0 gets a null slot, which getBookmarkTagIcon returns as
                // no icon.
                icons[i] = (iconId != 0) ? BitmapFactory.decodeResource(res,iconId) : null;
            }
            bookmarkTagIcons_ = icons;
        }
    }

    /** リソースをすべて解放します。 */
    public static void finalizeResources() {
        assert initializationCount > 0;
        // Frees only when the last paired finalize call brings the count to zero; the texture
        // cache and itemRect_ are left as they are.
        if (--initializationCount <= 0) {
            if (bitmap_ != null) {
                bitmap_.recycle();
                bitmap_ = null;
            }
            if (backgroundBitmap_ != null) {
                backgroundBitmap_.recycle();
                backgroundBitmap_ = null;
            }
            if (coverBitmap_ != null) {
                coverBitmap_.recycle();
                coverBitmap_ = null;
            }
            if (bookmarkedIcon_ != null) {
                bookmarkedIcon_.recycle();
                bookmarkedIcon_ = null;
            }
            if (addBookmarkIcon_ != null) {
                addBookmarkIcon_.recycle();
                addBookmarkIcon_ = null;
            }
            if (bookmarkTagIcons_ != null) {
                for (int i = 0; i < bookmarkTagIcons_.length; ++i) {
                    if (bookmarkTagIcons_[i] != null) {
                        bookmarkTagIcons_[i].recycle();
                        bookmarkTagIcons_[i] = null;
                    }
                }
                bookmarkTagIcons_ = null;
            }
            thumbnailRect_ = null;
            paint_ = null;
        }
    }
    /** 初期化回数 */
    private static int initializationCount = 0;

    /**
     * サムネイルを作成するためのデータを渡します。
     * @param data
     */
    public AbstractMsnItem(ThumbnailDataAbstract data) {
        // The state starts at NEED_TO_UPDATE, so no drawing happens until createTexture is called.
        data_ = data;
    }

    /**
     * サムネイルを作成するためのデータをセットします。すでにセットされている場合、
     * データは上書きされます。このメソッドはテクスチャの更新を促すので、必要なときにのみ呼び出してください。
     * @param data サムネイルを作成するためのデータ
     */
    public void set(ThumbnailDataAbstract data) {
        data_ = data;
        // Only marks NEED_TO_UPDATE. The next getTextureId looks the new data up in the cache and
        // returns -1 if it has none, until createTexture runs.
        invalidateTexture();
    }

    /**
     * 生成済みのテクスチャ情報を更新する必要があるか
     * @return テクスチャ情報を更新する必要があるならtrue
     */
    public boolean needToUpdateTexture() {
        // Also becomes true after getTextureId finds that the cached texture was evicted.
        return state_ == TextureState.NEED_TO_UPDATE;
    }

    /**
     * テクスチャを生成する必要があるようにする
     */
    public void createTexture() {
        // Only flags the work; the drawing and upload happen in the next getTextureId, which has
        // the GL context.
        state_ = TextureState.NEED_TO_CREATE;
    }

    /**
     * 現在保持しているIDを返す。キャッシュにテクスチャがないとき返値は-1となるため
     * 描画時に-1の場合は描画しなくてよい。
     * @param gl GLコンテキスト
     * @return テクスチャID
     */
    public int getTextureId(GL10 gl) {
        int result = -1;
        switch (state_) {
        case NEED_TO_CREATE:
            // The state moves to NEED_NOT_TO_UPDATE first, so each createTexture call yields
            // exactly one redraw.
            state_ = TextureState.NEED_NOT_TO_UPDATE;
            // The canvas draws into the one static bitmap, so each creation overwrites the
            // previous card before it is uploaded.
            Canvas canvas = new Canvas(getBitmap());
            // ベースとなる背景画像を描画します。
            Paint p = paint_;
            canvas.drawBitmap(getBackgroundBitmap(), null, itemRect_, p);

            Bitmap bitmap = data_.getThumbnailBitmap(); // 事前にデータを準備していることを想定しています。
            // Falls back to the default bitmap. If both are null, the thumbnail, its white backing
            // and the cover are all skipped.
            if (bitmap == null) {
                bitmap = data_.getDefaultBitmap();
            }

            if (bitmap != null) {
                Rect r = thumbnailRect_;
                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(Color.WHITE);
                // The white fill shows through any transparent thumbnail pixels; the thumbnail and
                // then the cover are each scaled into the same rectangle.
                canvas.drawRect(r, backgroundPaint);

                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, src, r, p);

                Bitmap cover = getCoverBitmap();
                Rect srcCover = new Rect(0, 0, cover.getWidth(), cover.getHeight());
                canvas.drawBitmap(cover, srcCover, r, p);
            }
            // 描画可能な文字数を求めます。
            String contents = data_.getTitle();
            float maxWidth = maxTextWidth_;
            int count = charactersPossibleToDraw(contents, p, maxWidth);
            // 描画可能な文字数より多く文字が入っていたら、"..."を付け足します。
            if (count < contents.length()) {
                count = charactersPossibleToDraw(contents, p, maxWidth - p.measureText("..."));
                contents = contents.substring(0, count) + "...";
                count += 3; // "..."が3文字なのでそうします。
            }
            canvas.drawText(contents, 0, count, textLeft_, textBottom_, p);

            bitmap = getIconBitmap();
            if (bitmap != null) {
                // The icon sits against the card's right edge at its own width, stretched to the
                // card's full height.
                Rect r = new Rect(itemRect_.right - bitmap.getWidth(), itemRect_.top,
                        itemRect_.right, itemRect_.bottom);
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), r, p);
            }
            // テクスチャを生成します。
            int key = MsnPaint.makeTexture(gl, getBitmap());
            addToCache(gl, data_, key);
            result = key;
            break;
        case NEED_NOT_TO_UPDATE:
            // An id evicted from the cache or dropped by onSurfaceCreated sends the item back to
            // NEED_TO_UPDATE. The fall-through then finds nothing and returns -1.
            if (!cache_.containsKey(data_)) {
                state_ = TextureState.NEED_TO_UPDATE;
            }
            //$FALL-THROUGH$
        case NEED_TO_UPDATE:
            // With access order on, cache_.get also moves this entry to the newest position, so
            // items that keep being drawn are the last to be evicted.
            if (cache_.containsKey(data_)) {
                Integer value = cache_.get(data_);
                result = value;
            }
            break;
        default:
            // 上記以外は存在しないはず
            assert false;
            break;
        }
        return result;
    }

    /** テクスチャ情報の更新を促します。 */
    public void invalidateTexture() {
        state_ = TextureState.NEED_TO_UPDATE;
    }
    /** キャッシュにテクスチャIDを登録します。 */
    private static void addToCache(GL10 gl, ThumbnailDataAbstract data, int key) {
        // Replacing the texture for the same data deletes the old texture right away.
        if (cache_.containsKey(data)) {
            // 同じデータに対する古いテクスチャはGPUから削除します。
            MsnPaint.deleteTexture(gl, cache_.get(data));
        }
        cache_.put(data, key);
        // キャッシュから追い出されたテクスチャをGPUから削除します。
        if (discardedTextureId_ != -1) {
            // removeEldestEntry runs inside the put above and has no GL context to delete with, so
            // it only records the evicted id; the texture is deleted here.
            MsnPaint.deleteTexture(gl, discardedTextureId_);
            discardedTextureId_ = -1;
        }
    }

    /** 再開時の処理。キャッシュデータを全破棄します。 */
    public static void onSurfaceCreated() {
        // Drops every id without deleting textures, so afterwards each item returns -1 until its
        // texture is created again.
        cache_.clear();
    }
    static {
        // Access order true makes this a least-recently-used map: gets move entries to the end,
        // and the eldest entry is the one used least recently.
        cache_ = new LinkedHashMap<ThumbnailDataAbstract, Integer>(maxCacheCount_, 0.75f, true) {
            private static final long serialVersionUID = 1L;
            private boolean isDiscarded = false;
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<ThumbnailDataAbstract, Integer> eldest) {
                // Called by put after inserting. When the size reaches 32 the eldest entry is
                // removed, so the map holds at most 31 ids after an insert. The assert requires
                // addToCache to have deleted the previously evicted id first.
                if (size() >= maxCacheCount_) {
                    assert discardedTextureId_ == -1;
                    discardedTextureId_ = eldest.getValue();
                    isDiscarded = true;
                } else {
                    isDiscarded = false;
                }
                return isDiscarded;
            };
        };
    }

    /*
     * 以下サブクラスへ開放するメソッドたち
     */
    /** アイコン画像を取得します */
    protected abstract Bitmap getIconBitmap();
    /** サムネイルと、タイトルを表示するためのデータを提供 */
    protected ThumbnailDataAbstract getThumbnailData() {
        return data_;
    }

    protected Bitmap getAddBookmarkIcon(boolean isExist) {
        // true gives the already-bookmarked icon, false the add icon.
        return (isExist) ? bookmarkedIcon_ : addBookmarkIcon_;
    }

    protected Bitmap getBookmarkTagIcon(int tagId) {
        Bitmap icon = null;
        // Out-of-range tag ids give null, as do tags with no icon resource.
        if (tagId >= 0 && tagId < bookmarkTagIcons_.length) {
            icon = bookmarkTagIcons_[tagId];
        }
        return icon;
    }
    /*
     * 以下内部メソッド
     */
    /** テクスチャ自体を表現するデータ */
    private Bitmap getBitmap() {
        return bitmap_;
    }
    /** 背景画像を取得します */
    private Bitmap getBackgroundBitmap() {
        return backgroundBitmap_;
    }
    /** カバー画像を取得します */
    private Bitmap getCoverBitmap() {
        return coverBitmap_;
    }
    /** 与えられた文字列の最大文字数を返します。返り値は、str.substring(0, result)で表現できます */
    private int charactersPossibleToDraw(String str, Paint p, float maxWidth) {
        // Tries the full string, then one character shorter each time, and returns the first
        // length whose width is strictly below maxWidth. It returns 0 for an empty string or when
        // not even one character fits.
        int length = str.length();
        int result = 0;
        while (length > 0) {
            float width = p.measureText(str, 0, length);
            if (width < maxWidth) {
                result = length;
                break;
            }
            --length;
        }
        return result;
    }
}
