/*
 * Supplies the list of origins, each row's description and the delete action to the
 * PreferenceWebDatabaseActivity base, all through the GeoLocationPermissionsProvider instance.
 * getOrigins turns the set of origins with a stored decision into an insertion-ordered map.
 * describeOrigin asks for each origin's decision asynchronously and writes it into that row's
 * TextView. deleteOrigin clears the stored decision for one origin.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.os.Bundle;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.BrowserValueCallback;
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissions;
import com.talbeza.android.nflifebrowser.lite.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 位置情報アクセスの許可/拒否を記憶しているサイトの管理UI設定画面.
 * The Web Storage screen's list and delete button, over the origins with a remembered location
 * decision: each row shows the decision, and deleting clears it.
 */
public class PreferenceGeoLocationActivity extends PreferenceWebDatabaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate may already have finished the activity, in which case the title is
		// left unset.
		if (!isFinishing()) {
			((TextView)findViewById(R.id.title)).setText(R.string.websitesettings_geolocation);
		}
	}

	@Override
	protected void getOrigins(final BrowserValueCallback<Map> callback) {
		IGeolocationPermissions permissions = GeoLocationPermissionsProvider.getInstance();
		permissions.getOrigins(new BrowserValueCallback<Set<String>>() {
			@Override
			public void onReceiveValue(Set<String> value) {
				// LinkedHashMap keeps the set's iteration order for the rows. Every value is TRUE,
				// so only the keys vary.
				Map<String, Boolean> origins = new LinkedHashMap<String, Boolean>();
				for(String origin : value) {
					origins.put(origin, Boolean.TRUE);
				}
				callback.onReceiveValue(origins);
			}
		});
	}

	@Override
	protected void describeOrigin(String origin, final TextView description) {
		IGeolocationPermissions permissions = GeoLocationPermissionsProvider.getInstance();
		// The answer arrives through the callback, so the row text is set only when getAllowed
		// replies.
		permissions.getAllowed(origin, new BrowserValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) {
				// 許可/拒否を表示する (不明なら拒否).
				boolean allowed = (value != null) && value.booleanValue();
				description.setText(getString(allowed
						? R.string.websitesettings_geolocation_allow
						: R.string.websitesettings_geolocation_dont_allow));
			}
		});
	}

	// 選択したoriginの記憶している許可/拒否を消去する.
	@Override
	protected void deleteOrigin(String origin) {
		IGeolocationPermissions permissions = GeoLocationPermissionsProvider.getInstance();
		permissions.clear(origin);
	}
}
