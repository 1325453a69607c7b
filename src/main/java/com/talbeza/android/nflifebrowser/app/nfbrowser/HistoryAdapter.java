/*
 * Adapts the browser history for MsnActivity's list view. The data list is taken from
 * HistoryManager, and each entry's bookmark flag is set from BookmarkManager whenever the list is
 * rebuilt: at construction and in notifyDataSetChanged. getItem reuses a passed-in item by
 * rebinding it, and the item's icon reflects the bookmark flag. A single observer is held and told
 * after each rebuild.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.ArrayList;

/**
 * 履歴 adapter.
 *
 */
public abstract class HistoryAdapter implements MsnActivity.IMsnAdapter {

    //===========================================================================
    // private メンバ変数
    //===========================================================================

    /** 履歴リスト */
    private ArrayList<HistoryData> dataList_;
    /** DataSetObserver */
    private MsnActivity.IMsnDataSetObserver observer_;

    //===========================================================================
    // コンストラクタ
    //===========================================================================
    /**
     * コンストラクタ
     */
    public HistoryAdapter() {
        // Loading in the constructor makes getCount, isEmpty and getItem usable immediately; it
        // calls the HistoryManager and BookmarkManager singletons, so both must be available by
        // then.
        updateDataList();
    }

    /**
     * コマンドバーのレイアウトIDを返す。
     * @return コマンドバーのレイアウトID
     */
    public int getCommandBarLayoutId() {
        return R.layout.history_commandbar;
    }

    /**
     * データの数を返す。
     * @return データの数
     */
    public int getCount() {
        return dataList_.size();
    }

    /**
     * 指定された位置にあるデータを返す。
     * @param position 指定されたリストの位置
     * @param convertItem 表示するコンバートビュー（nullもあり）
     * @return 表示オブジェクト
     */
    public AbstractMsnItem getItem(final int position, final AbstractMsnItem convertItem) {
        // position must lie in 0 to getCount() - 1; ArrayList.get throws IndexOutOfBoundsException
        // otherwise.
        HistoryData data = dataList_.get(position);

        HistoryItem item = null;
        if (null == convertItem) {
            item = new HistoryItem(data);
        } else {
            // A reused item must be one this adapter created, since it is cast to HistoryItem; it
            // is rebound to the new data rather than rebuilt.
            item = (HistoryItem)convertItem;
            item.set(data);
        }
        return item;
    }

    /**
     * データ変更のObserverを登録する。
     * @param observer データ変更のObserver
     */
    public void registerDataSetObserver(MsnActivity.IMsnDataSetObserver observer) {
        // Only one observer is held; registering a second one replaces the first.
        observer_ = observer;
    }

    /**
     * データ変更のObserverを解除する。
     */
    public void unregisterDataSetObserver() {
        observer_ = null;
    }

    /**
     * データの有無を返す。
     * @return データの有無（データがなければ、true）
     */
    public boolean isEmpty() {
        return dataList_.isEmpty();
    }

    /**
     * データリストを更新し、Observerに通知する。
     */
    public synchronized void notifyDataSetChanged() {
        // The list is rebuilt before the observer is told, so the observer reads the new entries
        // and bookmark flags.
        updateDataList();
        if (null != observer_ ) {
            observer_.onChanged();
        }
    }

    /**
     * 指定位置の履歴情報を返す。
     * @param index 位置
     * @return 履歴情報
     */
    public HistoryData getHistoryData(int index) {
        return dataList_.get(index);
    }

    /**
     * データリストを更新する。
     */
    private void updateDataList() {
        // Replaces the reference with the list HistoryManager returns, then recomputes each
        // entry's bookmark flag by URL. An entry whose URL has bookmark data gets true, which
        // getIconBitmap turns into the bookmarked icon.
        dataList_ = HistoryManager.getInstance().getList();
        for (HistoryData data : dataList_) {
            data.setBookmarked(BookmarkManager.getInstance().getBookmarkDataByUrl(data.getUrl()) != null);
        }
    }

    /**
     * Activity 終了時の破棄処理：リソースなどの開放
     */
    public void destroy() {
        observer_ = null;
        // After this, getCount returns 0 and the observer is gone until notifyDataSetChanged and
        // registerDataSetObserver are called again.
        dataList_.clear();
    }

    //===========================================================================
    // inner class
    //===========================================================================

    /**
     * 履歴アイテムオブジェクト定義
     * （通常のリストのグリッド部分のビュー／アイテムコンポーネントと対応）
     */
    private class HistoryItem extends AbstractMsnItem {

        /**
         * コンストラクタ
         * @param data 履歴データ
         */
        public HistoryItem(HistoryData data) {
            // The history data is stored by AbstractMsnItem and read back through
            // getThumbnailData, which getHistoryData casts.
            super(data);
        }

        /**
         * アイコンのビットマップを取得する。
         * @return アイコンのビットマップ
         */
        @Override
        protected Bitmap getIconBitmap() {
            // The icon depends only on the bookmark flag set in updateDataList, so it changes only
            // after the list is rebuilt.
            return getAddBookmarkIcon(getHistoryData().isBookmarked());
        }

        /**
         * HistoryData を取得する。
         * @return 履歴データ
         */
        private HistoryData getHistoryData() {
            return (HistoryData) getThumbnailData();
        }

    }
}
