package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.ArrayList;

/**
 * 環境設定画面のリストに AbstractItem を並べるアダプタ.
 * Each item inflates its own layout once and keeps that view: items recolour and relabel their
 * view later (touch, asynchronous enable, select), so views are never recycled across items.
 */
public class PreferenceAdapter extends BaseAdapter {

	private final LayoutInflater inflater_;

	private final ArrayList<AbstractItem> items_ = new ArrayList<AbstractItem>();

	/**
	 * コンストラクタ.
	 *
	 * @param context 画面のコンテキスト.
	 */
	public PreferenceAdapter(Context context) {
		inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 項目を末尾に追加する.
	 */
	public void add(AbstractItem item) {
		items_.add(item);
		notifyDataSetChanged();
	}

	/**
	 * 表示済みの全項目を設定値から描き直す (初期値に戻した後など).
	 */
	public void refresh() {
		for (AbstractItem item : items_) {
			if (item.getItemView() != null) {
				item.updateView(item.getItemView());
			}
		}
	}

	@Override
	public int getCount() {
		return items_.size();
	}

	@Override
	public Object getItem(int position) {
		return items_.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// 項目ごとにビューを持つので、ListViewに再利用させない.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// 項目のタッチは各項目のカバービューが処理する.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AbstractItem item = items_.get(position);
		View view = item.getItemView();
		if (view == null) {
			view = inflater_.inflate(item.getLayoutId(), parent, false);
			((TextView)view.findViewById(R.id.preference_item_text)).setText(item.getText());
			item.updateView(view);
		}
		return view;
	}
}
