/*
 * Builds the settings screen as a list of rows held by a PreferenceAdapter, where each row reads
 * its value from the BrowserSettings singleton and writes changes back to it. onCreate loads the
 * settings when needed, then initializeAdapter appends category headers, check boxes, a zoom
 * selector, confirm-then-act clear rows, a website-settings link and an about row, in display
 * order. Most clear rows only raise a flag in the settings, and onPause saves everything, passing
 * the browser engine as change listener once the app is initialized. All dialog rows share one
 * PreferenceDialogState, which onDestroy consults to dismiss a dialog that is still showing.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.nflifebrowser.browser.IBrowserSettings.OnSettingsChangeListener;
import com.talbeza.android.nflifebrowser.browser.IBrowserSettings.ZoomDensity;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;

/**
 * 環境設定画面を管理する.
 * Rows change only the in-memory BrowserSettings; leaving the screen (onPause) saves them, and the
 * browser engine then applies every change and the requested clears to all windows.
 */
public class PreferenceActivity extends Activity {

	/** この画面の全ダイアログ項目で共有する表示中ダイアログ. */
	private final PreferenceDialogState dialogState_ = new PreferenceDialogState();

	/**
	 * Stays null when onCreate finishes early. onPause tests it so that settings are saved only
	 * for a screen that was built, and the reset row calls refresh on it.
	 */
	private PreferenceAdapter adapter_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a DebugChecker instance the activity finishes before any view or adapter is
		// created, so adapter_ stays null.
		if (DebugChecker.getInstance() == null) {
			finish();
		}
		else {
			// 既定ズームの文字列IDはloadするまでnull.
			BrowserSettings settings = BrowserSettings.getInstance();
			// The zoom SelectItem asks for these string ids in its constructor, so load must
			// happen before initializeAdapter runs; loading only on null avoids reloading settings
			// that are already in memory.
			if (settings.getDefaultZoomStringIds() == null) {
				settings.load(this);
			}

			// 画面を設定する.
			setContentView(R.layout.preference);
			// The orientation comes from the stored preference, so this screen follows the same
			// lock state that the lock/unlock menu command toggles.
			setRequestedOrientation(ActivityUtil.getRequestedOrientationPreference(this));

			// アクションリストを設定する.
			ListView list = (ListView)findViewById(R.id.list);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setDividerHeight(0);
			adapter_ = new PreferenceAdapter(this);
			initializeAdapter(adapter_);
			list.setAdapter(adapter_);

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

	@Override
	protected void onPause() {
		super.onPause();
		// When BrowserApp is not initialized the listener is null, and save is called without an
		// engine to notify.
		if (adapter_ != null) {
			// 変更を保存し、ブラウザエンジン(全ウィンドウ)に反映する.
			OnSettingsChangeListener listener = BrowserApp.isInitialized()
					? BrowserApp.getInstance().getBrowserEngine() : null;
			BrowserSettings.getInstance().save(this, listener);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog comes from the state shared by all dialog rows. Dismissing it here keeps a
		// showing dialog from outliving the activity's window.
		Dialog dialog = dialogState_.getCurrent();
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preference_option, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before each display of the menu, so the items reflect the current state every
		// time the menu opens.
		ActivityUtil.updateMenuItems(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids fall through the switch and still return true, marking the selection as
		// handled.
		switch (item.getItemId()) {
			case R.id.command_lock_unlock:
				ActivityUtil.toggleOrientationLockMode(this);
				break;
			case R.id.command_help:
				startActivity(new Intent(this, HelpActivity.class));
				break;
		}
		return true;
	}

	private void initializeAdapter(PreferenceAdapter adapter) {
		// Captured as final so the anonymous rows below can read and write the same settings
		// object in their callbacks.
		final BrowserSettings s = BrowserSettings.getInstance();

		// コンテンツ
		adapter.add(new CategoryItem(getString(R.string.pref_category_content), this));
		adapter.add(new SelectItem(getString(R.string.pref_content_default_zoom), this, dialogState_) {
			@Override
			protected int getSelectedIndex() {
				// The index is the enum ordinal, and onChanged maps it back with
				// ZoomDensity.values()[index], so the string-id array must list entries in enum
				// declaration order. For example, choosing row 1 sets the second declared
				// ZoomDensity.
				return BrowserSettings.getInstance().getDefaultZoom().ordinal();
			}
			@Override
			protected int[] getSelectItemStringIds() {
				// Called from the super constructor: no fields of this class may be used.
				return BrowserSettings.getInstance().getDefaultZoomStringIds();
			}
			@Override
			protected void onChanged(int index) {
				BrowserSettings.getInstance().setDefaultZoom(ZoomDensity.values()[index]);
			}
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_zoom_control), this) {
			@Override
			public boolean isChecked() { return s.getEnableZoomControl(); }
			@Override
			public void onChanged(boolean isCheck) { s.setEnableZoomControl(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_load_image), this) {
			@Override
			public boolean isChecked() { return s.getLoadsImagesAutomatically(); }
			@Override
			public void onChanged(boolean isCheck) { s.setLoadsImagesAutomatically(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_open_pages_in_overview), this) {
			@Override
			public boolean isChecked() { return s.getLoadPageInOverviewMode(); }
			@Override
			public void onChanged(boolean isCheck) { s.setLoadPageInOverviewMode(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_autofit), this) {
			@Override
			public boolean isChecked() { return s.getAutoFitPageEnabled(); }
			@Override
			public void onChanged(boolean isCheck) { s.setAutoFitPageEnabled(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_block_popup_window), this) {
			@Override
			public boolean isChecked() { return s.getBlockPopupWindows(); }
			@Override
			public void onChanged(boolean isCheck) { s.setBlockPopupWindows(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_enable_javascript), this) {
			@Override
			public boolean isChecked() { return s.getJavaScriptEnabled(); }
			@Override
			public void onChanged(boolean isCheck) { s.setJavaScriptEnabled(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_enable_plugins), this) {
			@Override
			public boolean isChecked() { return s.getPluginsEnabled(); }
			@Override
			public void onChanged(boolean isCheck) { s.setPluginsEnabled(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_enable_argyle_scroll), this) {
			@Override
			public boolean isChecked() { return s.getDiagonalDisplay(); }
			@Override
			public void onChanged(boolean isCheck) { s.setDiagonalDisplay(isCheck); }
		});

		// プライバシー
		adapter.add(new CategoryItem(getString(R.string.pref_category_privacy), this));
		// Confirming only raises the clear-cache flag in memory. The flag is saved with the other
		// settings in onPause, and nothing is cleared on this screen.
		adapter.add(new ClearItem(R.string.pref_content_clear_cache, R.string.privacy_clear_title,
				R.string.privacy_clear_cache_message) {
			@Override
			protected void doAction() { s.setClearCacheFlag(true); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_accept_cookies), this) {
			@Override
			public boolean isChecked() { return s.getAcceptCookies(); }
			@Override
			public void onChanged(boolean isCheck) { s.setAcceptCookies(isCheck); }
		});
		// Like the cache row, this only raises a flag that onPause saves with the rest of the
		// settings.
		adapter.add(new ClearItem(R.string.pref_content_clear_all_cookie_data, R.string.privacy_clear_title,
				R.string.privacy_clear_cookie_message) {
			@Override
			protected void doAction() { s.setClearAllCookieDataFlag(true); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_remember_form_data), this) {
			@Override
			public boolean isChecked() { return s.getSaveFormData(); }
			@Override
			public void onChanged(boolean isCheck) { s.setSaveFormData(isCheck); }
		});
		adapter.add(new ClearItem(R.string.pref_content_clear_form_data, R.string.privacy_clear_title,
				R.string.privacy_clear_form_data_message) {
			@Override
			protected void doAction() { s.setClearFormDataFlag(true); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_enable_pass_by_bookmark), this) {
			@Override
			public boolean isChecked() { return s.getCrossBookmark(); }
			@Override
			public void onChanged(boolean isCheck) { s.setCrossBookmark(isCheck); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.preference_enable_geolocation), this) {
			@Override
			public boolean isChecked() { return s.getGeoLocationEnabled(); }
			@Override
			public void onChanged(boolean isCheck) { s.setGeoLocationEnabled(isCheck); }
		});
		adapter.add(new ClearItem(R.string.preference_clear_all_location, R.string.preference_clear_all_location_title,
				R.string.preference_clear_all_location_message) {
			@Override
			protected void doAction() {
				// 設定フラグは無いので即時に全サイトの許可/拒否を消去する.
				GeoLocationPermissionsProvider.getInstance().clearAll();
			}
		});

		// セキュリティ
		adapter.add(new CategoryItem(getString(R.string.pref_category_security), this));
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_remember_password), this) {
			@Override
			public boolean isChecked() { return s.getRememberPasswords(); }
			@Override
			public void onChanged(boolean isCheck) { s.setRememberPasswords(isCheck); }
		});
		adapter.add(new ClearItem(R.string.pref_content_clear_passwords, R.string.privacy_clear_title,
				R.string.security_clear_password_message) {
			@Override
			protected void doAction() { s.setClearPasswordsFlag(true); }
		});
		adapter.add(new CheckBoxItem(getString(R.string.pref_content_show_ssl_warnings), this) {
			@Override
			public boolean isChecked() { return s.getShowSecurityWarnings(); }
			@Override
			public void onChanged(boolean isCheck) { s.setShowSecurityWarnings(isCheck); }
		});

		// 詳細設定
		adapter.add(new CategoryItem(getString(R.string.pref_category_advanced), this));
		// getContext is the item's context, which is this activity, since the item was built with
		// this.
		adapter.add(new TransitionItem(getString(R.string.pref_content_website_settings), this) {
			@Override
			public void onAction() {
				Intent intent = new Intent(getContext(), PreferenceWebsiteSettingsActivity.class);
				PreferenceActivity.this.startActivity(intent);
			}
		});

		// その他
		adapter.add(new CategoryItem(getString(R.string.pref_category_others), this));
		adapter.add(new ClearItem(R.string.pref_content_reset_to_default, R.string.others_reset_to_default_title,
				R.string.others_reset_to_default_message) {
			@Override
			protected void doAction() {
				// After resetToDefault the settings hold new values, but the adapter keeps each
				// row's view. refresh redraws the rows that already have views, so check boxes and
				// the zoom selection no longer show the old values.
				s.resetToDefault(PreferenceActivity.this);
				adapter_.refresh();
				Toast.makeText(PreferenceActivity.this, R.string.others_reset_message, Toast.LENGTH_SHORT).show();
			}
		});
		// Reuses TransitionItem's layout so the about row looks like a link row while still
		// opening its dialog through the shared dialog state.
		adapter.add(new DialogItem(getString(R.string.pref_content_about), this, dialogState_) {
			@Override
			public int getLayoutId() {
				return TransitionItem.LAYOUT_ID;
			}
			@Override
			public void onAction() {
				showDialog(createAboutDialog());
			}
		});
	}

	/**
	 * バージョン情報を表示するダイアログを作成する.
	 */
	private Dialog createAboutDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about_viewer);
		// If the package lookup throws NameNotFoundException, the catch is empty and the dialog
		// shows "unknown".
		String versionName = "unknown";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView)dialog.findViewById(R.id.version_number)).setText(versionName);
		// The dialog has no title and no buttons, so touching outside it is the way to close it
		// besides the back key.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 確認ダイアログ(OK/Cancel)の後に実行する項目.
	 */
	private abstract class ClearItem extends PopupItem {
		/**
		 * Being an inner class, ClearItem uses the activity's getString and dialogState_. Title
		 * and message are kept as resource ids and resolved on each call to getTitle or
		 * getMessage.
		 */
		private final int titleId_;
		private final int messageId_;

		ClearItem(int textId, int titleId, int messageId) {
			super(getString(textId), PreferenceActivity.this, dialogState_);
			titleId_ = titleId;
			messageId_ = messageId;
		}

		@Override
		protected String getTitle() {
			return getString(titleId_);
		}

		@Override
		protected String getMessage() {
			return getString(messageId_);
		}
	}
}
