/*
 * Feeds a grid of tablet tab pages. It keeps one TabData per open browser window in window order,
 * plus a map from each window to its TabData, and the window observer callbacks update both.
 * getView groups the list into rows of DIVISION_NUMBER tabs. When hot topic data with a date
 * exists, position 0 is a topic row and every tab row moves down by one. Each open or close
 * renumbers every TabData so its location equals its list index. destroy clears the list and drops
 * the context and app references.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * タブ一覧画面用アダプタクラス。
 *
 */
public abstract class WindowAdapterTablet extends BaseAdapter
        implements BrowserApp.IBrowserWindowObserver, TabData.OnCommandListener {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param browserApp 標準ブラウザアプリ
     */
    public WindowAdapterTablet(Context context, BrowserApp browserApp) {
        // context_ must be set before the loop, because createThumbnail reads it through
        // getContext.
        context_ = context;
        browserApp_ = browserApp;
        for (int i = 0; i < getBrowserApp().getBrowserWindowCount(); i++) {
            AbstractBrowserWindow window =
                getBrowserApp().getBrowserEngine().getBrowserWindowList().get(i);
            // Each snapshot's location is its index i in the engine's window list, and the adapter
            // itself is passed in as the command listener.
            TabData data = new TabData(i, window.getTitle(), window.getUrl(), createThumbnail(window), this);
            list_.add(data);
            map_.put(window, data);
        }
    }

    /**
     * 後始末を行う
     */
    public void destroy() {
        clearTabData();
        context_ = null;
        
        if(browserApp_ != null) {
            browserApp_ = null;
        } 
    }

    // BrowserApp.IBrowserWindowObserver実装 ////////

    @Override
    public void onWindowOpened(int location, AbstractBrowserWindow browserWindow) {
        TabData data = new TabData(location, browserWindow.getTitle(), browserWindow.getUrl(), createThumbnail(browserWindow), this);
        // Inserting at location shifts later entries; a location greater than the list size makes
        // ArrayList throw IndexOutOfBoundsException.
        list_.add(location, data);
        map_.put(browserWindow, data);

        // Renumbering is needed because every tab after the insert point now sits one index
        // higher.
        updateAllLocation();    // 既存のデータをすべて更新
        notifyDataSetChanged();
    }

    @Override
    public void onCaptureNewPicture(AbstractBrowserWindow browserWindow) {
        // The window must already be in map_, added either by the constructor or by
        // onWindowOpened; an unknown window gives null here.
        TabData data = map_.get(browserWindow);
        data.setThumbnail(createThumbnail(browserWindow));

        notifyDataSetChanged();
    }

    @Override
    public void onTitleChanged(AbstractBrowserWindow browserWindow) {
        TabData data = map_.get(browserWindow);
        data.setTitle(browserWindow.getTitle());
        data.setUrl(browserWindow.getUrl());

        notifyDataSetChanged();
    }

    @Override
    public void onWindowClosed(AbstractBrowserWindow browserWindow) {
        TabData data = map_.get(browserWindow);
        // The entry is removed by object, and the later renumbering closes the gap in locations.
        list_.remove(data);
        map_.remove(browserWindow);

        updateAllLocation();    // 既存のデータをすべて更新
        notifyDataSetChanged();
    }

    // アダプタ実装 ////////

    @Override
    public int getCount() {
        // Example: with 9 tabs and DIVISION_NUMBER 4, div is 2, and the remainder of 1 raises it
        // to 3, so the count is 4 with hot topics and 3 without. With 0 tabs the count stays 1
        // either way, because count > 1 is false.
        int count = 1;    // ホットトピック用の項目
        int size = list_.size();
        if (size != 0) {
            int div = size / WindowItemViewTablet.DIVISION_NUMBER;
            if (size % WindowItemViewTablet.DIVISION_NUMBER != 0) {
                div++;
            }
            count += div;
        }
        
        // ホットトピックがない場合はその項目を数えない
        if (count > 1 && !hasRSSData()) {
            count--;
        }
        
        return count;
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
        WindowItemViewTablet view;
        // The hot topic panel is filled only when a view is created for position 0; a recycled
        // view keeps whatever panel setup it already had.
        if (convertView == null) {
            view = new WindowItemViewTablet(getContext());

            if ((position == 0 && hasRSSData())) {
                view.setupHotTopicData(getHotTopicManager().getRssData());
            }

        } else {
            view = (WindowItemViewTablet) convertView;
        }

        // Without hot topics, position maps directly to tab row; with them, tab rows are offset by
        // the topic row at 0.
        if (position == 0) {
            // ホットトピックがない場合は先頭からタブを表示する
            if (hasRSSData()) {
                view.setData(WindowItemViewTablet.ITEM_TYPE.TOPIC, null);
            } else {
                setWindowTypeData(position, view);
            }
        } else {
            if (hasRSSData()) {
                setWindowTypeData(position - 1, view);
            } else {
                setWindowTypeData(position, view);
            }
        }

        return view;
    }

    // 日付付きのホットトピックデータがあるかどうか
    private boolean hasRSSData() {
        // Only the first RSS entry's date decides whether the topic row exists.
        return (getHotTopicManager().getRssData() != null &&
                getHotTopicManager().getRssData().get(0).getDate() != null);
    }

    private static HotTopicManager getHotTopicManager() {
        return HotTopicManager.getInstance();
    }

    private void setWindowTypeData(int position, WindowItemViewTablet view) {
        // Example: position 1 with 6 tabs gives start 4 and end min(7, 5) = 5, so subList(4, 6)
        // holds two tabs. With 0 tabs, end is -1 and the sublist is empty.
        final int start = position * WindowItemViewTablet.DIVISION_NUMBER;
        final int end = Math.min(start + WindowItemViewTablet.DIVISION_NUMBER - 1, list_.size() - 1);
        view.setData(WindowItemViewTablet.ITEM_TYPE.WINDOW, list_.subList(start, end + 1));
    }


    // Private methods ////////

    private void updateAllLocation() {
        // Keeps the invariant that each TabData's location equals its index, which WindowElement
        // reports back as the touched tab.
        for (int i = 0; i < list_.size(); i++) {
            TabData data = list_.get(i);
            data.setLocation(i);
        }
    }

    private Bitmap createThumbnail(AbstractBrowserWindow window) {
        // null is passed where WindowItemView passes its previous bitmap.
        Bitmap thumbnail = TabViewUtil.createThumbnail(getContext(), window, null);
        return thumbnail;
    }

    private void clearTabData() {
        list_.clear();
    }

    // Private fields ////////

    private List<TabData> list_ = new ArrayList<TabData>();
    /**
     * Window-to-data lookup used by the observer callbacks; it must hold the same windows as
     * list_.
     */
    private Map<AbstractBrowserWindow, TabData> map_ = new HashMap<AbstractBrowserWindow, TabData>();

    private Context context_;
    private Context getContext() {
        return context_;
    }
    
    private BrowserApp browserApp_;
    private BrowserApp getBrowserApp() {
        return browserApp_;
    }
}
