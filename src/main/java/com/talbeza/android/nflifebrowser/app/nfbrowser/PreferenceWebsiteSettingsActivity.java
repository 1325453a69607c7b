/*
 * Shows one entry leading to the geolocation permission screen and one to the Web Storage screen,
 * and enables each only while its store holds any origins. onCreate builds the list through
 * initializeAdapter. onResume then calls updateEnabled, which asks each store for its origins and
 * sets the matching item's enabled state in the callback. Returning from a child screen after
 * deleting everything therefore disables that entry again.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.talbeza.android.nflifebrowser.browser.BrowserValueCallback;
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissions;
import com.talbeza.android.nflifebrowser.browser.IWebStorage;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;

import java.util.Map;
import java.util.Set;

/**
 * Webサイト設定画面を管理する.
 */
public class PreferenceWebsiteSettingsActivity extends Activity {

	/**
	 * Kept as fields because updateEnabled, run on every onResume, must reach the same item
	 * objects that were added to the adapter.
	 */
	private AbstractItem locationAccess_;
	private AbstractItem webDatabase_;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugChecker.getInstance() == null) {
			finish();
		}
		else {
			// 画面を設定する.
			setContentView(R.layout.preference_website_settings);
			
			// アクションリストを設定する.
			ListView list = (ListView)findViewById(R.id.list);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setDividerHeight(0);
			final PreferenceAdapter adapter = new PreferenceAdapter(this);
			// Items are added before the adapter is attached to the list.
			initializeAdapter(adapter);
			list.setAdapter(adapter);
			
			// 戻るキー以外のキー入力をリストで消費する.
			list.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return true;
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateEnabled();
	}
	
	private void initializeAdapter(PreferenceAdapter adapter) {
		// Each TransitionItem's onAction starts its screen with an explicit Intent from this
		// activity.
		locationAccess_ = new TransitionItem(getString(R.string.websitesettings_geolocation), this) {
			@Override
			public void onAction() {
				Intent intent = new Intent(getContext(), PreferenceGeoLocationActivity.class);
				PreferenceWebsiteSettingsActivity.this.startActivity(intent);
			}
		};
		// Disabled until updateEnabled's callback reports at least one origin.
		locationAccess_.setEnabled(false);
		adapter.add(locationAccess_);
		
		webDatabase_ = new TransitionItem(getString(R.string.websitesettings_webdatabase), this) {
			@Override
			public void onAction() {
				Intent intent = new Intent(getContext(), PreferenceWebDatabaseActivity.class);
				PreferenceWebsiteSettingsActivity.this.startActivity(intent);
			}
		};
		webDatabase_.setEnabled(false);
		adapter.add(webDatabase_);
	}
	
	private void updateEnabled() {
		IGeolocationPermissions geoLocationPermissions = GeoLocationPermissionsProvider.getInstance();
		geoLocationPermissions.getOrigins(new BrowserValueCallback<Set<String>>() {
			@Override
			public void onReceiveValue(Set<String> value) {
				// An empty set means there is nothing to manage, so the entry is disabled.
				locationAccess_.setEnabled(!value.isEmpty());
			}
		});

		IWebStorage webStorage = WebStorageProvider.getInstance();
		webStorage.getOrigins(new BrowserValueCallback<Map>() {
			@Override
			public void onReceiveValue(Map value) {
				// Only whether the map is empty matters here; its keys and values are not read.
				webDatabase_.setEnabled(!value.isEmpty());
			}
		});
		
	}
}
