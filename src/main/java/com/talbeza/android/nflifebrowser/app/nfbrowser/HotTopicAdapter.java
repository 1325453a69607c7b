/*
 * Supplies hot topic rows to a list, creating or reusing a HotTopicItemView for each position and
 * filling it from the RssData list given to the constructor. The row count is fixed when the
 * adapter is built. Phones get three rows; tablets get as many item heights as fit in 80% of the
 * display width after the category header.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.HoneycombUtil;

import java.util.List;

/**
 * HOTTOPIC表示用のアダプター
 *
 */
public class HotTopicAdapter extends BaseAdapter {
    // スマートフォン表示のときのアイテム数
    private static final int SMARTPHONE_LIST_TOPIC_SIZE = 3;

    private Context context_;
    private List<RssData> list_;
    private int topicSize_;

    /**
     * constructor
     * @param context コンテキスト
     * @param list RssDataリスト
     */
    public HotTopicAdapter(Context context, List<RssData> list) {
        context_ = context;
        // Example: a 1000-pixel width gives 800 usable pixels, and with an 80-pixel category
        // height and a 60-pixel item height, (800 - 80) / 60 gives 12 rows by integer division.
        if (ActivityUtil.isTabletMode(context)) {
            Resources res = context_.getResources();
            int width = res.getDisplayMetrics().widthPixels;
            // On Honeycomb or later the shorter display side is used, so the count does not depend
            // on orientation.
            if (HoneycombUtil.IS_HONEYCOMB_OR_LATER) {
                width = Math.min(width, res.getDisplayMetrics().heightPixels);
            }
            float viewsize = 0.8f;
            int realwidth = (int)(width * viewsize);
            int popupWidth = realwidth;
            topicSize_ = (popupWidth - res.getDimensionPixelSize(
                    R.dimen.hottopic_category_height)) / res.getDimensionPixelSize(
                            R.dimen.hottopic_item_height);
        }
        else {
            topicSize_ = SMARTPHONE_LIST_TOPIC_SIZE;
        }
        list_ = list;
    }

    @Override
    public int getCount() {
        // The count ignores the list size, so the list must hold at least topicSize_ items for
        // getView to fill every row.
        return topicSize_;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the RssData at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HotTopicItemView itemView;

        if (convertView == null) {
            itemView = new HotTopicItemView(context_);
        } else {
            itemView = (HotTopicItemView) convertView;
        }

        assert position <= list_.size();
        itemView.setData(list_.get(position));
        return itemView;
    }
}
