/*
 * One entry of a tab list. It can be a search prompt, a search prompt with a limit notice, the hot
 * topic panel or an open window. set records the type; for a window it copies the URL and title
 * and redraws the thumbnail, and for the other types it clears them and shows a fixed drawable.
 * setupHotTopicData fills the hot topic panel and its date label. Hot topic search requests go to
 * the parent, which must be a WindowView.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

import java.util.List;

/**
 * タブ一覧の各項目を表すクラス。
 *
 */
public class WindowItemView extends FrameLayout
        implements HotTopicView.HotTopicListener {

    /**
     * 1つのタブの種別を表す
     */
    public static enum ITEM_TYPE {
        /**
         * 検索ワードの入力を促すタブ。URL情報や画像情報は持たない。
         */
        SEARCH,
        /**
         * 制限の通知を表示する検索用タブ。URL情報や画像情報は持たない。
         */
        SEARCH_LIMITED,
        /**
         * ホットトピックスを表示するタブ。URL情報や画像情報は持たない。
         */
        TOPIC,
        /**
         * 現在開いているタブ一覧のうちの一つのタブ。
         */
        WINDOW,
    }

    // Public methods ////////

    public WindowItemView(Context context) {
        super(context);

        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.msn_window, this);

        // MATRIX draws the image through the image matrix instead of scaling it to fit the view.
        getImageView().setScaleType(ImageView.ScaleType.MATRIX);
    }

    public void set(ITEM_TYPE type, AbstractBrowserWindow window) {
        type_ = type;
        // A null window is expected only for the three non-window types; the assert is checked
        // only when assertions are enabled.
        if (window == null) {
            assert ((getType() == ITEM_TYPE.SEARCH) ||
                    (getType() == ITEM_TYPE.SEARCH_LIMITED) ||
                    (getType() == ITEM_TYPE.TOPIC));

            url_ = null;
            title_ = null;
            
            Drawable d;
            if (getType() == ITEM_TYPE.TOPIC) {
                d = getContext().getResources().getDrawable(R.drawable.hottopic_dummylist);
                // The hot topic layout is made visible only for TOPIC items.
                findViewById(R.id.hottopic_layout).setVisibility(View.VISIBLE);
            } else {
                d = getContext().getResources().getDrawable(R.drawable.msn_window_search);
            }
            getImageView().setImageDrawable(d);
        } else {
            url_ = window.getUrl();
            title_ = window.getTitle();
            
            updateThumbnail(window);
        }

        // Runs for both branches, so the limit notice always matches the new type.
        updateText();   // 見た目の更新
    }

    /**
     * 一覧表示の各項目の種類を返す
     * @return アイテムの種類
     */
    public final ITEM_TYPE getType() {
        return type_;
    }

    /**
     * 各アイテムの題名を表すテキストを返す。
     * @return 表示されるテキスト。{@link ITEM_TYPE#SEARCH},{@link ITEM_TYPE#SEARCH_LIMITED}の場合はnull
     */
    public final String getTitle() {
        return title_;
    }

    /**
     * 各アイテムのURLを返す。
     * @return URL。{@link ITEM_TYPE#SEARCH},{@link ITEM_TYPE#SEARCH_LIMITED}の場合はnull
     */
    public final String getUrl() {
        return url_;
    }

    public ImageView getImageView() {
        return (ImageView)findViewById(R.id.image);
    }

    /**
     * alpha (0 to 255) applies to the image and to the notice text, keeping the text's base RGB.
     * Example: alpha 128 gives the text color argb(128, r, g, b).
     */
    public void setAlpha(int alpha) {
        getImageView().setAlpha(alpha);
        int r = Color.red(textColor);
        int g = Color.green(textColor);
        int b = Color.blue(textColor);
        ((TextView)findViewById(R.id.limit_notification)).setTextColor(Color.argb(alpha, r, g, b));
    }

    /**
     * ホットトピックデータを表示用に設定し、自身をリスナーとして登録する。
     * 
     * @param data 表示用データ
     */
    public void setupHotTopicData(List<RssData> data) {
        HotTopicView hotTopic = (HotTopicView)findViewById(R.id.hottopic);
        hotTopic.setup(data);
        hotTopic.registerListener(this);

        // Only the first entry's date is shown. Date.getMonth is zero-based, hence the +1; for
        // example, month index 2 and day 5 show as 3 and 5, each followed by its localized suffix.
        RssData rssData = data.get(0);
        if (rssData.getDate() != null) {
            ((TextView)findViewById(R.id.date)).setText(
                    createDateString(Integer.toString(rssData.getDate().getMonth() + 1),
                    Integer.toString(rssData.getDate().getDate())));

            ((TextView)findViewById(R.id.hottopic_missing_data)).setVisibility(View.INVISIBLE);
            findViewById(R.id.hottopic).setVisibility(View.VISIBLE);

        } else {
            ((TextView)findViewById(R.id.date)).setText(createDateString("--", "--"));

            ((TextView)findViewById(R.id.hottopic_missing_data)).setVisibility(View.VISIBLE);
            findViewById(R.id.hottopic).setVisibility(View.GONE);
        }
    }

    // HotTopicListener実装 ////////

    @Override
    public void onSearch(String keyword) {
        // The cast throws ClassCastException if the parent is not a WindowView.
        WindowView windowView = (WindowView)getParent();
        assert windowView != null;
        windowView.fireOnSearchRequested(keyword);
    }


    // private methods ////////

    private String createDateString(String month, String date) {
        return month + getContext().getString(R.string.hottopic_month)
                    + date + getContext().getString(R.string.hottopic_day);
    }

    /**
     * 項目の種類に応じて制限の通知の表示を切り替える。
     */
    private void updateText() {
        if (getType() == ITEM_TYPE.SEARCH_LIMITED) {
            ((TextView)findViewById(R.id.limit_notification)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.limit_notification)).setVisibility(View.GONE);
        }
    }

    private void updateThumbnail(AbstractBrowserWindow window) {
        // The previous bitmap is passed in, and whatever comes back is kept for the next call.
        thumbnail_ = TabViewUtil.createThumbnail(getContext(), window, thumbnail_);
        getImageView().setImageBitmap(thumbnail_);
    }

    // Private fields ////////

    private ITEM_TYPE type_;
    private Bitmap thumbnail_;

    private String title_;
    private String url_;

    /**
     * Field initializers run after super(context) returns, so getResources is available here; the
     * color is read once per instance.
     */
    private final int textColor = getResources().getColor(R.color.msn_search_window_limit);
}
