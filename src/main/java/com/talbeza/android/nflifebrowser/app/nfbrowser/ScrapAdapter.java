/*
 * Adapts the scrapbook list from ScrapManager to the MsnActivity list interface; touch and command
 * handling belong to subclasses. The list is fetched in the constructor and again on every
 * notifyDataSetChanged, after which the registered observer, if any, is told to refresh. getItem
 * turns each ScrapbookData into a ScrapbookItem, reusing a passed-in item when there is one.
 * destroy drops the observer and empties the list.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.List;

/**
 * スクラップ一覧画面用のアダプター.<br>
 * <br>
 * 注) アイテムタッチおよび各コマンドの処理はこのクラスの範囲外とする.<br>
 */
public abstract class ScrapAdapter implements MsnActivity.IMsnAdapter {

    /**
     * Replaced as a whole by updateDataList; getCount, getItem and getScrapbookData all index into
     * it, so positions refer to the list as of the last fetch.
     */
    private List<ScrapbookData> dataList_;
    /**
     * Only one observer is held; registering another replaces it, and null means changes go
     * unreported.
     */
    private MsnActivity.IMsnDataSetObserver observer_;

    /**
     * コンストラクタ.
     */
    public ScrapAdapter() {
        updateDataList();
    }

    /**
     * 指定された位置にあるアイテムを取得する.
     *
     * @param position アイテムが含まれている位置.
     * @return アイテム.
     */
    public ScrapbookData getScrapbookData(final int position) {
        // position must lie between 0 and getCount() - 1, as List.get requires.
        return dataList_.get(position);
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#getCommandBarLayoutId()
     */
    @Override
    public int getCommandBarLayoutId() {
        return R.layout.scrap_commandbar;
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#getCount()
     */
    @Override
    public int getCount() {
        return dataList_.size();
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#getItem(int, com.talbeza.android.nflifebrowser.app.nfbrowser.AbstractMsnItem)
     */
    @Override
    public AbstractMsnItem getItem(final int position, final AbstractMsnItem convertItem) {
        ScrapbookItem scrap;
        ScrapbookData data = dataList_.get(position);
        if (convertItem == null) {
            scrap = new ScrapbookItem(data);
        }
        else {
            // A reused item must be a ScrapbookItem or the cast fails; it is rebound to this
            // position's data instead of a new item being built.
            scrap = (ScrapbookItem)convertItem;
            scrap.set(data);
        }
        return scrap;
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return dataList_.isEmpty();
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        // The list is refetched before the observer runs, so the observer sees the new count and
        // items.
        updateDataList();
        if (observer_ != null) {
            observer_.onChanged();
        }
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#registerDataSetObserver(com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnDataSetObserver)
     */
    @Override
    public void registerDataSetObserver(final MsnActivity.IMsnDataSetObserver observer) {
        observer_ = observer;
    }

    /* (non-Javadoc)
     * @see com.talbeza.android.nflifebrowser.app.nfbrowser.MsnActivity.IMsnAdapter#unregisterDataSetObserver()
     */
    @Override
    public void unregisterDataSetObserver() {
        observer_ = null;
    }

    /**
     * 持っているリソースを開放する.
     */
    public void destroy() {
        observer_ = null;
        // Afterwards getCount returns 0 until notifyDataSetChanged fetches the list again.
        dataList_.clear();
    }

    private void updateDataList() {
        dataList_ = ScrapManager.getInstance().getScrapbookList();
    }

    private class ScrapbookItem extends AbstractMsnItem {

        /**
         * コンストラクタ.
         *
         * @param data スクラップのアイテムデータ.
         */
        public ScrapbookItem(final ScrapbookData data) {
            super(data);
        }

        /* (non-Javadoc)
         * @see com.talbeza.android.nflifebrowser.app.nfbrowser.AbstractMsnItem#getIconBitmap()
         */
        @Override
        protected Bitmap getIconBitmap() {
            // Scrap items supply no icon bitmap.
            return null;
        }
    }
}
