/*
 * Supplies bookmark rows to MsnActivity: the list comes from BookmarkManager.getList() at
 * construction and again on each notifyDataSetChanged, after which the one registered observer is
 * told. getItem reuses a passed-in item by rebinding it to the row's data, and otherwise creates a
 * BookmarkItem whose icon is looked up by the bookmark's tag id.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.List;

public abstract class BookmarkAdapter implements MsnActivity.IMsnAdapter {
	private MsnActivity.IMsnDataSetObserver observer_;
	private List<BookmarkData> dataList_;
	
	private class BookmarkItem extends AbstractMsnItem {
		public BookmarkItem(BookmarkData data) {
			super(data);
		}
		protected Bitmap getIconBitmap() {
			return getBookmarkTagIcon(getBookmarkData().getTagId());
		}
		private BookmarkData getBookmarkData() {
			return (BookmarkData)getThumbnailData();
		}
	}

	public BookmarkAdapter() {
		updateDataList();
	}

	public BookmarkData getBookmarkData(int position) {
		return dataList_.get(position);
	}
	
	@Override
	public int getCommandBarLayoutId() {
		return R.layout.bookmark_commandbar;
	}
	@Override
	public int getCount() {
		return dataList_.size();
	}
	@Override
	public AbstractMsnItem getItem(int position, AbstractMsnItem convertItem) {
		BookmarkData data = dataList_.get(position);
		BookmarkItem item;
		if (convertItem == null) {
			item = new BookmarkItem(data);
		} else {
			// convertItem must be an item this adapter returned before, since any other type fails
			// the cast.
			item = (BookmarkItem)convertItem;
			item.set(data);
		}
		return item;
	}
	@Override
	public void registerDataSetObserver(MsnActivity.IMsnDataSetObserver observer) {
		// Only one observer is held; registering another replaces the first.
		observer_ = observer;
	}
	@Override
	public void unregisterDataSetObserver() {
		observer_ = null;
	}
	@Override
	public boolean isEmpty() {
		return dataList_.isEmpty();
	}
	@Override
	public synchronized void notifyDataSetChanged() {
		// Replaces the list reference wholesale, so positions refer to the freshly loaded list.
		updateDataList();
		if (observer_ != null) {
			observer_.onChanged();
		}
	}
	public void destroy() {
		observer_ = null;
		// After this, getCount returns 0 and no observer is told until one is registered again.
		dataList_.clear();
	}

	private void updateDataList() {
		dataList_ = BookmarkManager.getInstance().getList();
	}
}
