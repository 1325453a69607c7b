/*
 * Lazily decodes a thumbnail Bitmap from bytes that a subclass supplies, and keeps at most 32
 * decoded instances in a static list ordered most-recent-first. Each successful getThumbnailBitmap
 * call moves the instance to the front. Adding a new entry to a full list recycles the bitmap of
 * the entry at the tail. set replaces the title, recycles the bitmap and drops the instance from
 * the list, so the next read decodes again.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.nflifebrowser.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class ThumbnailDataAbstract {
	private static final String LOGTAG = "nfb";
	private static int maxCacheCount_ = 32;
	/**
	 * Shared by all instances; every access is synchronized on the list itself.
	 */
	private static List<ThumbnailDataAbstract> cache_ = new LinkedList<ThumbnailDataAbstract>();
	
	private String title_;
	private Bitmap thumbnailBitmap_;
	
	public ThumbnailDataAbstract(String title) {
		title_ = title;
		thumbnailBitmap_ = null;
	}

	public Bitmap getThumbnailBitmap() {
		// A bitmap recycled by cache eviction counts as absent here, so it is decoded again.
		if(!hasThumbnailBitmap()) {
			thumbnailBitmap_ = decodeThumbnail();
		}

		// Only a non-null bitmap puts the instance in the cache; a failed decode leaves it out.
		updateCache();

		return thumbnailBitmap_;
	}

	public abstract Bitmap getDefaultBitmap();
	public abstract byte[] getThumbnailData();

	public void updateCache() {
		if (thumbnailBitmap_ != null) {
			addToCache(this);
		}
	}
	
	public boolean hasThumbnailBitmap() {
		return ((thumbnailBitmap_ != null) && !thumbnailBitmap_.isRecycled());
	}

	public final String getTitle() {
		return title_;
	}

	@Override
	protected void finalize() throws Throwable {
		if (thumbnailBitmap_ != null) {
			thumbnailBitmap_.recycle();
		}

		super.finalize();
	}

	protected void set(String title) {
		title_ = title;
		recycleThumbnailBitmap(true);
	}

	/**
	 * it might take a long time if thumb size is large, so don't call this method in UI thread.
	 */
	private Bitmap decodeThumbnail() {
		Bitmap bitmap = null;
		byte[] data = getThumbnailData();
		if (data != null && data.length > 0) {
			try {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
			} catch (Exception e) {
				// decoding thumb may be failed by illegal data
				Log.w(LOGTAG, e.toString());
			}
		}
		return bitmap;
	}

	private void recycleThumbnailBitmap(boolean removeFromCache) {
		if (thumbnailBitmap_ != null) {
			thumbnailBitmap_.recycle();
			// On eviction (false) the bitmap is recycled but the reference is kept, and
			// hasThumbnailBitmap's isRecycled check forces a redecode later.
			if (removeFromCache) {
				removeFromCache(this);
				thumbnailBitmap_ = null;
			}
		}
	}
	
	private static void addToCache(ThumbnailDataAbstract thumbnailData) {
		synchronized (cache_) {
			// 重複している要素は削除
			for (Iterator<ThumbnailDataAbstract> i = cache_.iterator(); i.hasNext();) {
				if (i.next() == thumbnailData) {
					i.remove();
					break;
				}
			}
			// キャッシュがいっぱいなら末尾の要素を削除
			if (cache_.size() >= maxCacheCount_) {
				ThumbnailDataAbstract last = cache_.remove(cache_.size()-1);
				last.recycleThumbnailBitmap(false);
			}

			// キャッシュの先頭に追加
			cache_.add(0, thumbnailData);
		}
	}
	
	private static void removeFromCache(ThumbnailDataAbstract thumbnailData) {
		synchronized (cache_) {
			// 削除
			for (Iterator<ThumbnailDataAbstract> i = cache_.iterator(); i.hasNext();) {
				if (i.next() == thumbnailData) {
					i.remove();
					break;
				}
			}
		}
	}
}
