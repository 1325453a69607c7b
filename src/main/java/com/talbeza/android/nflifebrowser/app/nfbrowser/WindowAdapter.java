/*
 * Adapter for the window switcher. Position 0 is a hot-topic entry when RSS data exists, and a
 * search entry otherwise. Every later position shows the browser window at index position - 1.
 * Both the item and the id are simply the position.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;

/**
 * ウインドウスイッチャーの選択肢{検索, 窓１, 窓２, ...}を構成するWindowItemViewを返す。
 */
public class WindowAdapter extends BaseAdapter {
	private Context		context_;
	private BrowserApp	browserApp_;

	public WindowAdapter(Context context, BrowserApp browserApp) {
		context_ = context;
		browserApp_ = browserApp;
	}
	
	public void destroy() {
		context_ = null;
		browserApp_ = null;
	}
	
	@Override
	public int getCount() {
		// first item (hot topic or search) plus the windows
		return getBrowserApp().getBrowserWindowCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WindowItemView view;

		if (convertView == null) {
			view = new WindowItemView(getContext());
			// Topic data is attached only when a view is first created; a recycled view keeps
			// whatever data it already had.
			if (position == 0 && getHotTopicManager().getRssData() != null) { // TopPage
				view.setupHotTopicData(getHotTopicManager().getRssData());
			}
		} else {
			view = (WindowItemView) convertView;
		}
		// When the window count reaches MAX_WINDOWS, the search entry uses the limited variant;
		// the topic entry looks the same either way.
		if (position == 0 && getBrowserApp().getBrowserWindowCount() == BrowserApp.MAX_WINDOWS) {
			if (getHotTopicManager().getRssData() != null) {
				// HotTopicWindow
				view.set(WindowItemView.ITEM_TYPE.TOPIC, null);
			} else {
				// SearchWindow
				view.set(WindowItemView.ITEM_TYPE.SEARCH_LIMITED, null); 
			}
		} else if (position == 0) {
			if (getHotTopicManager().getRssData() != null) {
				// HotTopicWindow
				view.set(WindowItemView.ITEM_TYPE.TOPIC, null);
			} else {
				// SearchWindow
				view.set(WindowItemView.ITEM_TYPE.SEARCH, null);
			}
		} else {
			// Position 1 maps to index 0 of the engine's window list, matching getCount's extra
			// leading entry.
			view.set(WindowItemView.ITEM_TYPE.WINDOW, getBrowserApp()
					.getBrowserEngine().getBrowserWindowList().get(position - 1));
		}
		return view;
	}

	private static HotTopicManager getHotTopicManager() {
		return HotTopicManager.getInstance();
	}

	private Context getContext() {
		return context_;
	}

	private BrowserApp getBrowserApp() {
		return browserApp_;
	}
}
