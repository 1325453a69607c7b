/*
 * Holds the location, title, URL and thumbnail of one browser window, and forwards commands on it
 * to a listener together with the window's current location.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

/**
 * 端末画面の1ウィンドウのデータ構造.
 * 
 */
public class TabData {
	/**
	 * WindowViewから処理を受け取るリスナ.
	 * 
	 */
	public interface OnCommandListener {
		public void onTabCommand (int location, int commandId);
	}

	private int location_;
	private String title_;
	private String url_;
	private Bitmap thumbnail_;
	/**
	 * May be null, in which case onCommand does nothing.
	 */
	private final OnCommandListener listener_;

	/**
	 * 新しいインスタンスを作成する.
	 * 
	 * @param title         新しいタブのタイトル.
	 * @param url           新しいタブのURL.
	 * @param listener      イベントリスナ.
	 */
	public TabData (int location, String title, String url, Bitmap image, OnCommandListener listener) {
		location_ = location;
		title_ = title;
		url_ = url;
		thumbnail_ = image;
		listener_ = listener;
	}

	public final void setLocation (int location) {
		location_ = location;
	}
	public final void setTitle (String title) {
		title_ = title;
	}
	public final void setUrl (String url) {
		url_ = url;
	}
	public final void setThumbnail (Bitmap thumbnail) {
		if (thumbnail_ != null) {
			// The old bitmap is recycled before replacement, so callers must stop drawing it, and
			// passing the bitmap already held would recycle the new one too.
			thumbnail_.recycle();
		}
		thumbnail_ = thumbnail;
	}

	public final int getLocation () {
		return location_;
	}
	public final String getTitle () {
		return title_;
	}
	public final String getUrl () {
		return url_;
	}
	public final Bitmap getThumbnail () {
		return thumbnail_;
	}

	public final void onCommand (int commandId) {
		if (listener_ != null) {
			// Reads location_ at call time, so a setLocation after a window moves changes the
			// location reported by later commands.
			listener_.onTabCommand(location_, commandId);
		}
	}
}
