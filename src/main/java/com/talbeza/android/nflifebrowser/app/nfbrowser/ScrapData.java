/*
 * Holds one scrap's metadata and decodes its image lazily, fetching the encoded bytes through
 * Callback whenever a decode is needed. Decoded bitmaps are tracked in a static list, cache_, with
 * the most recently used entry first. Their total byte size, cacheSize_, is kept at or below
 * MAX_CACHE_SIZE by recycling bitmaps from the tail of the list. cache_ also serves as the lock
 * for the list and the size counter.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.nflifebrowser.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScrapData {
    private static final String LOGTAG = "nfb";

    public interface Callback {
        // 画像データを取得する
        byte[] getImageData(int id);
    }

    /**
     * The limit is 4 MiB, counted as rowBytes × height of each decoded bitmap.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 4;
    private static List<ScrapData> cache_ = new LinkedList<ScrapData>();
    private static int cacheSize_ = 0;

    private int id_;
    private String pageTitle_;
    private String pageUrl_;
    private long created_;
    private int scrapbook_;
    private int x_;
    private int y_;
    private int width_;
    private int height_;
    private int zIndex_;
    private Bitmap imageBitmap_ = null;
    private Callback callback_;

    public ScrapData(int id, String pageTitle, String pageUrl, long created,
            int scrapbook, int x, int y, int width, int height, int zIndex, Callback callback) {
        id_ = id;
        pageTitle_ = pageTitle;
        pageUrl_ = pageUrl;
        created_ = created;
        scrapbook_ = scrapbook;
        x_ = x;
        y_ = y;
        width_ = width;
        height_ = height;
        zIndex_ = zIndex;
        callback_ = callback;
    }

    public final int getId() {
        return id_;
    }
    /**
     * The bytes are fetched from the callback on every call and are not kept; the result is null
     * when no callback was given.
     */
    public final byte[] getImage() {
        return callback_ != null ? callback_.getImageData(id_) : null;
    }
    public final String getPageTitle() {
        return pageTitle_;
    }
    public final String getPageUrl() {
        return pageUrl_;
    }
    public final long getCreated() {
        return created_;
    }
    public final int getScrapbook() {
        return scrapbook_;
    }
    public void setScrapbook(int scrapbookId) {
        scrapbook_ = scrapbookId;
    }
    public final int getX() {
        return x_;
    }
    public final int getY() {
        return y_;
    }
    public final int getWidth() {
        return width_;
    }
    public final int getHeight() {
        return height_;
    }
    public final int getZIndex() {
        return zIndex_;
    }

    /**
     * Decodes again when the bitmap is missing or was recycled by an eviction, then moves this
     * entry to the front of cache_. A failed decode returns null and leaves the cache unchanged.
     */
    public Bitmap getImageBitmap() {
        synchronized (cache_) {
            if (! hasImageBitmap()) {
                imageBitmap_ = decodeImage();
            }
            if (imageBitmap_ != null) {
                addToCache(this);
            }
            return imageBitmap_;
        }
    }
    public boolean hasImageBitmap() {
        return imageBitmap_ != null && ! imageBitmap_.isRecycled();
    }
    /**
     * recycleImageBitmap lowers cacheSize_ for each entry as the list is emptied.
     */
    public static void clearCache() {
        synchronized (cache_) {
            Iterator<ScrapData> iter = cache_.iterator();
            while (iter.hasNext()) {
                iter.next().recycleImageBitmap();
                iter.remove();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        recycleImageBitmap();
        super.finalize();
    }

    private Bitmap decodeImage() {
        Bitmap result = null;
        byte[] image = getImage();
        if (image != null && image.length > 0) {
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // Requests ARGB_4444, which uses 2 bytes per pixel, half of ARGB_8888, so more
                // scraps fit under the cache limit.
                option.inPreferredConfig = Bitmap.Config.ARGB_4444;
                result = BitmapFactory.decodeByteArray(image, 0, image.length, option);
            } catch (Exception e) {
                Log.w(LOGTAG, e.toString());
            }
        }
        return result;
    }
    private void recycleImageBitmap() {
        if (imageBitmap_ != null) {
            // The size is read before recycle(), so the same amount that addToCache added is
            // subtracted.
            int bitmapSize = imageBitmap_.getRowBytes() * imageBitmap_.getHeight();
            imageBitmap_.recycle();
            imageBitmap_ = null;
            synchronized (cache_) {
                cacheSize_ -= bitmapSize;
            }
        }
    }
    private static void addToCache(ScrapData data) {
        synchronized (cache_) {
            // An entry that is already listed is removed and its size subtracted before it is
            // re-added at the front, so repeated calls do not count it twice.
            int bitmapSize = data.imageBitmap_.getRowBytes() * data.imageBitmap_.getHeight();
            Iterator<ScrapData> iter = cache_.iterator();
            while (iter.hasNext()) {
                if (iter.next() == data) {
                    iter.remove();
                    cacheSize_ -= bitmapSize;
                    break;
                }
            }
            cache_.add(0, data);
            // Eviction always keeps at least the newest entry, so a single bitmap larger than the
            // limit still stays cached. Example: an 800×600 ARGB_4444 bitmap takes 1600 × 600 =
            // 960000 bytes. A fifth one brings the total to 4800000, which is more than 4194304,
            // so the tail entry is recycled and the total drops to 3840000.
            cacheSize_ += bitmapSize;
            // キャッシュサイズが一定以上を超えていたら、最後尾から削除する。
            while (cacheSize_ > MAX_CACHE_SIZE && cache_.size() > 1) {
                Log.i(LOGTAG, "ScrapData: cache purged " + bitmapSize + " bytes / " + cacheSize_ + " bytes");
                cache_.remove(cache_.size() - 1).recycleImageBitmap();
            }
        }
    }
}
