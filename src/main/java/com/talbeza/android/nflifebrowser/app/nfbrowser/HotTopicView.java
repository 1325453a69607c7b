/*
 * Shows hot topics as a list. setup attaches a HotTopicAdapter for the given items and, on
 * tablets, narrows the view to 80% of the display width, using the shorter side on Honeycomb or
 * later. A tap reports its 1-based position to the data sender and, if a listener is registered,
 * passes the tapped row's title to it as a search keyword.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talbeza.android.nflifebrowser.util.HoneycombUtil;

import java.util.List;

/**
 * HOTTOPIC表示用View
 *
 */
public class HotTopicView extends ListView implements
        AdapterView.OnItemClickListener {
    private HotTopicListener hotTopicListener_;

    public HotTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Viewの初期化
     */
    public void setup(List<RssData> dataList) {
        HotTopicAdapter adapter = new HotTopicAdapter(getContext(), dataList);
        setAdapter(adapter);
        if (ActivityUtil.isTabletMode(getContext())) {
            // The cast requires the parent to be a LinearLayout. This width matches the one
            // HotTopicAdapter uses to compute its row count.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
            Resources res = getContext().getResources();
            int width = res.getDisplayMetrics().widthPixels;
            if (HoneycombUtil.IS_HONEYCOMB_OR_LATER) {
                width = Math.min(width, getContext().getResources().getDisplayMetrics().heightPixels);
            }
            double viewsize = 0.8;
            int realwidth = (int)(width * viewsize);
            params.width = realwidth;
        }
        setOnItemClickListener(this);
    }

    /**
     * HottopicViewの終了処理。
     */
    public void destroy() {
    }

    /**
     * Only one listener is kept; a new registration replaces the previous one.
     */
    public void registerListener(HotTopicListener hotTopicListener) {
        hotTopicListener_ = hotTopicListener;
    }

    public void unregisterListener() {
        hotTopicListener_ = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Reported before the listener check, so every tap is counted even when no listener is
        // registered.
        BrowserActivity.getDataSender().onUserAction("msn-recommended-keyword",
                position + 1);
        if (hotTopicListener_ != null) {
            // The cast holds for rows built by HotTopicAdapter; an empty title triggers no search.
            String keyword = ((HotTopicItemView)view).getTitle();
            if (!keyword.equals("")) {
                hotTopicListener_.onSearch(keyword);
            }
        }
    }

    public interface HotTopicListener {
        public void onSearch(String keyword);
    }
}
