/*
 * Supplies bookmark filter choices to AbstractFilterDialog: -2 and -1 always, then each tag id
 * from 1 to 7 carried by at least one bookmark. onCreate counts bookmarks per tag and builds
 * filterIds_ before calling super.onCreate; icons and labels come from BookmarkManager.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * ブックマーク表示リスト種別選択Dialog
 */
public abstract class BookmarkFilterDialog extends AbstractFilterDialog {
	private List<Integer> filterIds_;

	/**
	 * constructer
	 * @param context Activityのcontext
	 * @param currentId 現在適用中のフィルタID
	 */
	public BookmarkFilterDialog(Context context, int currentId) {
		super(context, currentId);
	}

	/**
	 * ブックマークの表示タイプ一覧を取得する
	 * @return ブックマークの表示タイプ一覧(タグIDまたは×：表示順)
	 */
	@Override
	protected int[] getFilterIds() {
		// Unboxes filterIds_ into an int array; filterIds_ stays null until onCreate has run.
		int[] array = new int[filterIds_.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = filterIds_.get(i);
		return array;
	}

	/**
	 * フィルタアイコン取得
	 *
	 * @param filterId タグIDまたは×：表示順
	 * @return アイコンのリソースID
	 */
	@Override
	protected int getFilterIconId(int filterId) {
		return BookmarkManager.getFilterIconId(filterId);
	}


	/**
	 * タグIDまたは×：表示順からフィルタ名を取得する
	 * @param filterId タグIDまたは×：表示順
	 * @return フィルタ名
	 */
	@Override
	protected String getFilterText(int filterId) {
		return BookmarkManager.getInstance().getFilterText(filterId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final int[] tagCounts = new int[8];
		for (int i = 0; i < tagCounts.length; ++i)
			tagCounts[i] = 0;
		
		// ブックマーク総数をタグCountへ反映
		final List<BookmarkData> list = BookmarkManager.getInstance().getAllItems();
		for (final BookmarkData data: list)
			tagCounts[data.getTagId()] += 1;

		// FilterDialog用リストを作成
		final List<Integer> filters = new ArrayList<Integer>();
		filters.add(-2);
		filters.add(-1);

		// 存在するタグのみをFilterDialog用リストに登録
		for (int i = 0; i < tagCounts.length; ++i)
			if (tagCounts[i] != 0 && i != 0)
				filters.add(i);

		filterIds_ = filters;

		super.onCreate(savedInstanceState);
	}
}
