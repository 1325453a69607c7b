/*
 * Static holder with no instances; getInstance returns null until setInstance receives a non-null
 * value, and after that later calls cannot replace it.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import com.talbeza.android.nflifebrowser.browser.IWebStorage;

/**
 * IWebStorageインスタンスを提供するクラス。
 * 最初にsetInstanceでセットされたインスタンスのみを保持する。
 */
public class WebStorageProvider
{
	private static IWebStorage instance_ = null;
	
	private WebStorageProvider() {
		
	}
	
	public static IWebStorage getInstance() {
		return instance_;
	}
	
	public static void setInstance(IWebStorage instance) {
		// Passing null leaves the slot empty, so a later call can still set it.
		if (instance_ == null) {
			instance_ = instance;
		}
	}
}
