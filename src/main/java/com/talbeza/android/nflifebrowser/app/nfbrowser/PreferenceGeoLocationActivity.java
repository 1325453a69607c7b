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
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissions;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;

import java.util.ArrayList;
import java.util.Set;

/**
 * 位置情報アクセスの許可/拒否を記憶しているサイトの管理UI設定画面.
 */
public class PreferenceGeoLocationActivity extends Activity {

	private GeoLocationAdapter adapter_;

	/**
	 * Enables the delete button only while at least one origin is checked.
	 */
	public void onChangeSelection() {
		Button button = (Button)findViewById(R.id.website_settings_delete);
		button.setEnabled(adapter_.isSelected());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugChecker.getInstance() == null) {
			finish();
		}
		else {
			// 画面を設定する.
			setContentView(R.layout.preference_edit_website_settings);
			((TextView)findViewById(R.id.title)).setText(R.string.websitesettings_geolocation);

			// アクションリストを設定する.
			ListView lv = (ListView)findViewById(R.id.list);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setDividerHeight(0);
			adapter_ = new GeoLocationAdapter(this);
			lv.setAdapter(adapter_);

			// 戻るキー以外のキー入力をリストで消費する.
			lv.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return true;
				}
			});

			// 削除ボタンを設定する.
			Button button = (Button)findViewById(R.id.website_settings_delete);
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
	 * Holds one OriginData per origin with a remembered location decision.
	 */
	private class GeoLocationAdapter extends BaseAdapter {

		private final Context context_;

		private final LayoutInflater inflater_;

		private final ArrayList<OriginData> origins_ = new ArrayList<OriginData>();

		public GeoLocationAdapter(final Context context) {
			context_ = context;
			inflater_ = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			scan();
		}

		/**
		 * 選択したoriginの有無を返す.
		 */
		public boolean isSelected() {
			for(OriginData origin : origins_) {
				if (origin.isChecked()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater_.inflate(R.layout.preference_item_clearable, parent, false);
			}

			final OriginData originData = origins_.get(position);

			TextView title = (TextView)view.findViewById(R.id.preference_item_title);
			String origin = originData.getOrigin();
			title.setText(origin);

			final TextView description = (TextView)view.findViewById(R.id.preference_item_description);
			IGeolocationPermissions permissions = GeoLocationPermissionsProvider.getInstance();
			permissions.getAllowed(origin, new BrowserValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean value) {
					// 許可/拒否を表示する (不明なら拒否).
					boolean allowed = (value != null) && value.booleanValue();
					description.setText(context_.getString(allowed
							? R.string.websitesettings_geolocation_allow
							: R.string.websitesettings_geolocation_dont_allow));
				}
			});

			CheckBox checkBox = (CheckBox)view.findViewById(R.id.preference_item_checkbox);
			// 再利用されたビューの以前のリスナーが反応しないように外す
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(originData.isChecked());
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

		// 選択したoriginの記憶している許可/拒否を消去する.
		public void delete() {
			IGeolocationPermissions permissions = GeoLocationPermissionsProvider.getInstance();
			for(OriginData origin : origins_) {
				if (origin.isChecked()) {
					permissions.clear(origin.getOrigin());
				}
			}
			// 表示データを更新する
			scan();
			onChangeSelection();
		}

		private void scan() {
			origins_.clear();

			IGeolocationPermissions permissions = GeoLocationPermissionsProvider.getInstance();
			permissions.getOrigins(new BrowserValueCallback<Set<String>>() {
				@Override
				public void onReceiveValue(Set<String> value) {
					for(String origin : value) {
						origins_.add(new OriginData(origin));
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Pairs one origin string with its checkbox state. Every entry starts unchecked.
	 */
	private class OriginData {

		private final String origin_;

		private boolean checked_ = false;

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
