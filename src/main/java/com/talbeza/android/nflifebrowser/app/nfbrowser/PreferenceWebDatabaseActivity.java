/*
 * Lists the stored Web Storage origins with a checkbox each and deletes the checked ones. onCreate
 * builds the list and a delete button. WebDatabaseAdapter fills its OriginData entries from
 * getOrigins and asks describeOrigin for each row's usage text as the row is bound. It calls
 * onChangeSelection on every checkbox change, so the button is enabled only while some entry is
 * checked. The button runs delete, which removes each checked origin through deleteOrigin and then
 * rescans.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.BrowserValueCallback;
import com.talbeza.android.nflifebrowser.browser.IWebStorage;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;

import java.util.ArrayList;
import java.util.Map;

/**
 * Web Storageデータの管理UI設定画面.
 */
public class PreferenceWebDatabaseActivity extends Activity {
	
	/**
	 * Created in onCreate only when DebugChecker.getInstance() is not null; onChangeSelection and
	 * the delete button's listener both read it.
	 */
	private WebDatabaseAdapter adapter_;
	
	/**
	 * Called after each checkbox change and after delete; enables the delete button exactly when
	 * isSelected finds at least one checked entry.
	 */
	public void onChangeSelection() {
		Button button = (Button)findViewById(R.id.website_settings_delete);
		button.setEnabled(adapter_.isSelected());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no DebugChecker instance the activity finishes before any layout, list or adapter
		// is set up.
		if (DebugChecker.getInstance() == null) {
			finish();
		}
		else {
			// 画面を設定する.
			setContentView(R.layout.preference_edit_website_settings);
			((TextView)findViewById(R.id.title)).setText(R.string.websitesettings_webdatabase);
			
			// アクションリストを設定する.
			ListView lv = (ListView)findViewById(R.id.list);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setDividerHeight(0);
			adapter_ = new WebDatabaseAdapter(this);
			lv.setAdapter(adapter_);
			
			// 戻るキー以外のキー入力をリストで消費する.
			lv.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back returns false so the activity still handles it; every other key returns
					// true and is consumed by the list.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return true;
				}
			});
			
			// 削除ボタンを設定する.
			Button button = (Button)findViewById(R.id.website_settings_delete);
			// Starts disabled because a fresh adapter has no checked entries; onChangeSelection
			// turns it on later.
			button.setEnabled(false);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter_.delete();
				}
			});
		}
	}
	
	/**
	 * Hands the origins to callback as the keys of a map: here the Web Storage origins.
	 * PreferenceGeoLocationActivity lists the origins with a remembered location decision instead.
	 */
	protected void getOrigins(BrowserValueCallback<Map> callback) {
		IWebStorage webStorage = WebStorageProvider.getInstance();
		webStorage.getOrigins(callback);
	}
	
	/**
	 * Shows in description what the origin keeps: here its Web Storage usage.
	 */
	protected void describeOrigin(String origin, final TextView description) {
		IWebStorage webStorage = WebStorageProvider.getInstance();
		webStorage.getUsageForOrigin(origin, new BrowserValueCallback<Long>() {
			@Override
			public void onReceiveValue(Long value) {
				// Bytes to megabytes, rounded up to one decimal: 1,500,000 bytes gives 1.43, times
				// 10 is 14.3, ceil gives 15, so 1.5 is shown; any nonzero usage below 0.1 MB still
				// shows as 0.1, and 0 shows as 0.0.
				double megaByte = value.longValue() / (1024d * 1024d);
				// 小数点以下1位まで表示
				megaByte = Math.ceil(megaByte * 10d) / 10d;
				String text = String.valueOf(megaByte) + getString(R.string.webdatabase_stored);
				description.setText(text);
			}
		});
	}
	
	/**
	 * Deletes what the origin keeps: here its Web Storage data.
	 */
	protected void deleteOrigin(String origin) {
		// ストレージ内のデータを削除する
		IWebStorage webStorage = WebStorageProvider.getInstance();
		webStorage.deleteOrigin(origin);
	}
	
	private class WebDatabaseAdapter extends BaseAdapter {
		
		private final Context context_;
		
		private final LayoutInflater inflater_;
		
		/**
		 * Holds one entry per origin in the order the map's keys are iterated. The checked state
		 * lives here rather than in the row views because views are recycled between positions.
		 */
		private final ArrayList<OriginData> origins_ = new ArrayList<OriginData>();

		/**
		 * コンストラクタ.
		 *
		 * @param context このActivityのコンテキスト.
		 */
		public WebDatabaseAdapter(final Context context) {
			context_ = context;
			inflater_ = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			scan();
		}
		
		/**
		 * 選択したorigin(Web Storage)の有無を返す.
		 *
		 * @return 選択しているorigin(Web Storage)があるとtrue.
		 */
		public boolean isSelected() {
			boolean check = false;
			for(OriginData origin : origins_) {
				if (origin.isChecked()) {
					check = true;
					break;
				}
			}
			return check;
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			// Reuses the row view the ListView hands back; the title, description and check are
			// all reset from originData below, so nothing from the previous position remains.
			if (view == null) {
				view = inflater_.inflate(R.layout.preference_item_clearable, parent, false);
			}
			
			final OriginData originData = origins_.get(position);
			
			TextView title = (TextView)view.findViewById(R.id.preference_item_title);
			String origin = originData.getOrigin(); 
			title.setText(origin);
			
			final TextView description = (TextView)view.findViewById(R.id.preference_item_description);
			// The usage text is requested again on every bind and written into this TextView when
			// the callback delivers it.
			describeOrigin(origin, description);
			
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.preference_item_checkbox);
			// 再利用されたビューの以前のリスナーが反応しないように外す
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(originData.isChecked());
			// The listener captures this position's originData, so a toggle updates that entry and
			// then refreshes the delete button.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					originData.setChecked(isChecked);
					onChangeSelection();
				}
			});
			
			return view;
		}

		@Override
		public int getCount() {
			return origins_.size();
		}

		@Override
		public Object getItem(int position) {
			return origins_.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 選択したorigin(Web Storage)を削除する.
		public void delete() {
			// Each checked origin is deleted through deleteOrigin; unchecked entries are left
			// alone.
			for(OriginData origin : origins_) {
				if (origin.isChecked()) {
					deleteOrigin(origin.getOrigin());
				}
			}
			// 表示データを更新する
			scan();
			// scan has cleared the list, and any entries it adds are new unchecked OriginData, so
			// isSelected is false here and the button is disabled again.
			onChangeSelection();
		}
		
		private void scan() {
			// Cleared before the request so entries from an earlier scan, with their checked
			// states, never mix with the new ones.
			origins_.clear();
			
			getOrigins(new BrowserValueCallback<Map>() {
				@Override
				public void onReceiveValue(Map value) {
					// Only the map's keys are used, each cast to String as an origin; the values
					// are ignored.
					for(Object object : value.keySet()){
						assert(object instanceof String);
						String origin = (String)object;
						OriginData originData = new OriginData(origin);
						origins_.add(originData);
					}
					// Makes the ListView redraw once the keys are added, whenever the callback
					// runs.
					notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Pairs an origin fixed at construction with a checked flag that starts false and changes only
	 * through setChecked from the row's checkbox.
	 */
	private class OriginData {
		
		private final String origin_;
		
		private boolean checked_ = false;

		/**
		 * コンストラクタ.
		 *
		 * @param origin origin(Web Storage).
		 */
		public OriginData(String origin) {
			origin_ = origin;
		}
		public String getOrigin() {
			return origin_;
		}
		
		public void setChecked(boolean checked) {
			checked_ = checked;
		}
		public boolean isChecked() {
			return checked_;
		}
	}
}
