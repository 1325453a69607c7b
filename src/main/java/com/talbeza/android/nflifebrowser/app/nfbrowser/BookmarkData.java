/*
 * Holds one bookmark's id, URL, creation time, visit count, tag id and a checked flag on top of
 * the title kept by ThumbnailDataAbstract. Thumbnail bytes are fetched from BookmarkManager by id
 * on each request rather than stored, and one default bitmap is shared by every instance through a
 * static field.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

/**
 * ブックマーク一覧に保持しておく情報です。
 */
public class BookmarkData extends ThumbnailDataAbstract {
	private int id_;
	private String url_;
	private long created_;
	private int visits_;
	private int tagId_;
	private boolean checked_ = false;
	/**
	 * Static, so setDefaultBitmap changes what every instance, existing ones included, returns
	 * from getDefaultBitmap.
	 */
	private static Bitmap defaultBitmap_;

	public BookmarkData(int id, String title, String url, long created, int visits, int tagId) {
		super(title);
		id_ = id;
		url_ = url;
		created_ = created;
		visits_ = visits;
		tagId_ = tagId;
	}
	
	public final int getId() {
		return id_;
	}
	public final String getUrl() {
		return url_;
	}
	public final long getCreated() {
		return created_;
	}
	public final int getVisits() {
		return visits_;
	}
	public final void incrementVisits() {
		// Changes only this object's count; nothing in this class writes it back.
		++visits_;
	}
	public final int getTagId() {
		return tagId_;
	}
	/**
	 * @return checked_
	 */
	public final boolean isChecked() {
		return checked_;
	}
	/**
	 * @param checked checked_にセットする値。
	 */
	public final void setChecked(boolean checked) {
		checked_ = checked;
	}
	@Override
	public Bitmap getDefaultBitmap() {
		return defaultBitmap_;
	}
	public static void setDefaultBitmap(Bitmap bitmap) {
		defaultBitmap_ = bitmap;
	}
	@Override
	public byte[] getThumbnailData() {
		// Asks BookmarkManager on every call, so the result follows whatever it currently holds
		// for id_.
		return BookmarkManager.getInstance().getThumbnailBytes(id_);
	}
}
