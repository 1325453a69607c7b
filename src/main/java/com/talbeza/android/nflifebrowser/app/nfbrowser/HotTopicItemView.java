/*
 * Builds one hot topic row by inflating the hottopic_item layout into this frame, then fills the
 * rank, crown, title and description from an RssData; getTitle reads back the title shown.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * HOTTOPIC一行分の表示Viewの作成
 *
 */
public class HotTopicItemView extends FrameLayout {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public HotTopicItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as parent, so its children become children of the
        // frame and findViewById finds them.
        inflater.inflate(R.layout.hottopic_item, this);
        // Tablets replace the background of the topic area with a tablet-specific drawable.
        if (ActivityUtil.isTabletMode(context)) {
            View hottopic = findViewById(R.id.topic);
            hottopic.setBackgroundResource(R.drawable.t_hottopic_item_bg);
        }
    }

    /**
     * Returns the text currently displayed, which after setData is the title of the item bound
     * last.
     */
    public String getTitle() {
        TextView title = (TextView)findViewById(R.id.topic_title);
        return title.getText().toString();
    }

    /**
     * Viewの設定
     *
     * @param data RssData
     */
    public void setData(RssData data) {
        assert data != null;

        int rank = data.getRank();
        int resourceId = getDecorationResourceId(rank);
        // Only ranks 1 to 3 set a crown. For other ranks the decoration is cleared, including on
        // a reused view.
        if (resourceId > 0) {
            ImageView decoration = (ImageView)findViewById(R.id.decoration);
            decoration.setBackgroundResource(resourceId);
        } else {
            findViewById(R.id.decoration).setBackgroundResource(0);
        }

        TextView rankNum = (TextView)findViewById(R.id.rank);
        // String.valueOf is needed because setText with an int argument would be read as a string
        // resource id.
        rankNum.setText(String.valueOf(rank));

        TextView topic = (TextView)findViewById(R.id.topic_title);
        topic.setText(data.getTitle());

        TextView detail = (TextView)findViewById(R.id.topic_description);
        detail.setText(data.getDescription());
    }

    /**
     * 装飾情報のリソース取得
     *
     * @param rank ランク情報
     * @return 装飾情報のリソース
     */
    private int getDecorationResourceId(int rank) {
        // -1 means no crown; setData treats any value that is not positive as none.
        int resourceId = -1;
        switch (rank) {
        case 1:
            resourceId = R.drawable.crown01;
            break;
        case 2:
            resourceId = R.drawable.crown02;
            break;
        case 3:
            resourceId = R.drawable.crown03;
            break;
        }
        return resourceId;
    }
}
