/*
 * Keeps the browser's user settings in memory, reads them from a private SharedPreferences file,
 * writes them back, and reports changes to an OnSettingsChangeListener. load fills each field from
 * its stored key. When a key is absent, load keeps the value the field already holds. save loads a
 * fresh copy from storage as a baseline, writes only the fields that differ, and relays each
 * written key to the matching listener callback through a temporary preference-change listener.
 * The four clear flags are never stored: save hands them to the listener after the commit and then
 * resets them. getInstance lazily creates one shared instance.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbeza.android.nflifebrowser.browser.IBrowserSettings;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

/**
 * Callers outside this class get the shared instance from getInstance, because the constructor is
 * private; save and resetToDefault create private throwaway copies.
 */
class BrowserSettings implements IBrowserSettings
{
	private static final String LOGTAG = "nfb";
	
	/**
	 * The name of the preference file. load and save both open it in private mode, so they always
	 * read and write the same keys.
	 */
	static public final String SHARED_PREFERENCE_NAME = "com.talbeza.android.nflifebrowser_preferences";
	private static final String PREF_DEFAULT_ZOOM = "default_zoom";
	private static final String PREF_ENABLE_ZOOM_CONTROL = "enable_zoom_control";
	private static final String PREF_LOAD_IMAGE = "load_image";
	private static final String PREF_LOAD_PAGE = "load_page";
	private static final String PREF_BLOCK_POPUP_WINDOWS = "block_popup_windows";
	private static final String PREF_ENABLE_JAVASCRIPT = "enable_javascript";
	private static final String PREF_ENABLE_PLUGINS = "enable_plugins";
	private static final String PREF_ENABLE_LOCATION = "enable_location";
	private static final String PREF_ENABLE_AUTO_FIT_PAGE = "enable_auto_fit_page";
	private static final String PREF_DIAGONAL_DISPLAY = "diagonal_display";
	private static final String PREF_ACCEPT_COOKIES = "accept_cookies";
	private static final String PREF_SAVE_FORMDATA = "save_formdata";
	private static final String PREF_CROSS_BOOKMARK = "cross_bookmark";
	private static final String PREF_REMEMBER_PASSWORDS = "remember_passwords";
	private static final String PREF_SHOW_SECURITY_WARNINGS = "show_security_warnings";

	/**
	 * MEDIUM is also the fallback that load passes to getInt on a fresh instance, so a missing
	 * default_zoom key yields MEDIUM.
	 */
	private ZoomDensity defaultZoom_ = ZoomDensity.MEDIUM;
	private boolean enableZoomControl_ = true;
	/**
	 * Stays null until load runs. After load, it holds one string resource id per ZoomDensity
	 * constant, indexed by that constant's ordinal.
	 */
	private int[] defaultZoomStringIds_;
	/**
	 * These initializers are the defaults: load falls back to them when a key is absent, and
	 * resetToDefault copies them from a new instance.
	 */
	private boolean loadsImagesAutomatically_   = true;
	private boolean loadPageInOverviewMode_     = true;
	private boolean blockPopupWindows_          = true;
	private boolean javaScriptEnabled_          = true;
	private boolean geoLocationEnabled_         = true;
	private boolean autoFitPageEnabled_         = true;
	private boolean pluginsEnabled_             = true;
	/**
	 * The clear flags are one-shot requests held only in memory. They have no preference key, and
	 * save resets them after dispatching.
	 */
	private boolean clearCacheFlag_             = false;
	private boolean acceptCookies_              = true;
	private boolean clearAllCookieDataFlag_     = false;
	private boolean saveFormData_               = true;
	private boolean clearFormDataFlag_          = false;
	private boolean clearPasswordsFlag_         = false;
	/**
	 * Has no initializer, so it is false until load or resetToDefault computes it from the
	 * tablet-mode check.
	 */
	private boolean diagonalDisplay_;
	private boolean crossBookmark_				= false;
	private boolean rememberPasswords_			= false;
	private boolean showSecurityWarnings_		= true;

	/**
	 * Must run before getDefaultZoomStringIds is useful. On a second call, fields already changed
	 * in memory serve as the defaults for absent keys.
	 */
	public void load(Context context) {
		// DefaultZoomの読み込み (現在，'close'，'medium'，'far'の3つが指定可能)
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The current field's value is the fallback, so a missing key keeps the zoom as it is. The
		// FAR test runs first, and any value strictly between CLOSE's and FAR's maps to MEDIUM,
		// even if it is not MEDIUM's exact value.
		int zoomDensity = sp.getInt(PREF_DEFAULT_ZOOM, defaultZoom_.getValue());
		// 範囲外の値はFARまたはCLOSEに寄せ、それ以外は中間のzoomになる。
		if (ZoomDensity.FAR.getValue() <= zoomDensity	){
			defaultZoom_ = ZoomDensity.FAR;
		}else if (ZoomDensity.CLOSE.getValue() >= zoomDensity){
			defaultZoom_ = ZoomDensity.CLOSE;
		}else{
			defaultZoom_ = ZoomDensity.MEDIUM;
		}

		// The array is rebuilt on every load and sized from the enum, so adding a constant does
		// not overflow it.
		defaultZoomStringIds_ = new int[ZoomDensity.values().length];
		for (ZoomDensity zoomDensity_loop:ZoomDensity.values()) {
			// Starts as the medium string, so any constant the switch does not name maps to the
			// medium label.
			int StringId = R.string.pref_value_zoom_medium;
			switch (zoomDensity_loop) {
				case FAR:
					StringId = R.string.pref_value_zoom_far;
					break;
				case MEDIUM:
					StringId = R.string.pref_value_zoom_medium;
					break;
				case CLOSE:
					StringId = R.string.pref_value_zoom_close;
					break;
			default:
				break;
			}
			// Indexing by ordinal ties the array order to the enum's declaration order.
			defaultZoomStringIds_[zoomDensity_loop.ordinal()] = StringId;
		}
		
		// Each getBoolean falls back to the field's current value, so an unset key keeps its
		// initializer or a previously loaded or set value.
		enableZoomControl_ = sp.getBoolean(PREF_ENABLE_ZOOM_CONTROL, enableZoomControl_);
		loadsImagesAutomatically_ = sp.getBoolean(PREF_LOAD_IMAGE, loadsImagesAutomatically_);
		loadPageInOverviewMode_ = sp.getBoolean(PREF_LOAD_PAGE, loadPageInOverviewMode_);
		blockPopupWindows_ = sp.getBoolean(PREF_BLOCK_POPUP_WINDOWS, blockPopupWindows_);
		javaScriptEnabled_ = sp.getBoolean(PREF_ENABLE_JAVASCRIPT, javaScriptEnabled_);
		pluginsEnabled_ = sp.getBoolean(PREF_ENABLE_PLUGINS, pluginsEnabled_);
		geoLocationEnabled_ = sp.getBoolean(PREF_ENABLE_LOCATION, geoLocationEnabled_);
		autoFitPageEnabled_ = sp.getBoolean(PREF_ENABLE_AUTO_FIT_PAGE, autoFitPageEnabled_);
		// Unlike the other keys, this default ignores the current field. It is true on non-tablet
		// devices and false on tablets.
		diagonalDisplay_ = sp.getBoolean(PREF_DIAGONAL_DISPLAY, !ActivityUtil.isTabletMode(context) ? true : false);
		acceptCookies_ = sp.getBoolean(PREF_ACCEPT_COOKIES, acceptCookies_);
		saveFormData_ = sp.getBoolean(PREF_SAVE_FORMDATA, saveFormData_);
		crossBookmark_ = sp.getBoolean(PREF_CROSS_BOOKMARK, crossBookmark_);
		rememberPasswords_ = sp.getBoolean(PREF_REMEMBER_PASSWORDS, rememberPasswords_);
		showSecurityWarnings_ = sp.getBoolean(PREF_SHOW_SECURITY_WARNINGS, showSecurityWarnings_);
	}

	/**
	 * Persists the in-memory values. A null listener is allowed: values are still written and
	 * clear flags still reset, but no callbacks fire.
	 */
	public void save(Context context, final OnSettingsChangeListener listener) {
		//元の設定を読み込む
		BrowserSettings browserSettingsOld = new BrowserSettings();
		// The baseline comes from storage, not from this instance, so only fields that differ from
		// the stored values get written.
		browserSettingsOld.load(context);
		//共有ファイル取得
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		//共有ファイルの状況が変化した場合に通知するコンポーネントを登録
		SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			// Registered just before the commit and unregistered after it, so this listener only
			// relays changes written by this save.
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.i(LOGTAG, "BrowserSettings.onSharedPreferenceChanged: "+key);

				// With no listener, a change is only logged.
				if (null == listener) {
					return;
				}

				// Passes the outer instance, which already holds the new values, not the baseline
				// copy.
				BrowserSettings browserSettings = BrowserSettings.this;
				// cross_bookmark and show_security_warnings have no branch here, so changing them
				// is saved without any callback.
				if (key.equals(PREF_DEFAULT_ZOOM)) {
					listener.onChangeDefaultZoom(browserSettings);
				} else if (key.equals(PREF_ENABLE_ZOOM_CONTROL)) {
					listener.onChangeEnableZoomControl(browserSettings);
				} else if (key.equals(PREF_LOAD_IMAGE)) {
					listener.onChangeLoadsImageAutomatically(browserSettings);
				} else if (key.equals(PREF_LOAD_PAGE)) {
					listener.onChangeLoadPageInOverviewMode(browserSettings);
				} else if (key.equals(PREF_BLOCK_POPUP_WINDOWS)) {
					listener.onChangeBlockPopupWindows(browserSettings);
				} else if (key.equals(PREF_ENABLE_JAVASCRIPT)) {
					listener.onChangeJavaScriptEnabled(browserSettings);
				} else if (key.equals(PREF_ENABLE_PLUGINS)) {
					listener.onChangePluginsEnabled(browserSettings);
				} else if (key.equals(PREF_ENABLE_LOCATION)) {
					listener.onChangeGeoLocationEnabled(browserSettings);
				} else if (key.equals(PREF_ENABLE_AUTO_FIT_PAGE)) {
					listener.onChangeAutoFitPageEnabled(browserSettings);
				} else if (key.equals(PREF_DIAGONAL_DISPLAY)) {
					listener.onChangeDiagonalDisplay(browserSettings);
				} else if (key.equals(PREF_ACCEPT_COOKIES)){
					listener.onChangeAcceptCookies(browserSettings);
				} else if (key.equals(PREF_SAVE_FORMDATA)) {
					listener.onChangeSaveFormData(browserSettings);
				} else if (key.equals(PREF_REMEMBER_PASSWORDS)) {
					listener.onChangeRememberPasswords(browserSettings);
				}
			}
		};
		
		//共有ファイルの変更を監視(その状況をonSharedPreferenceChangeListener経由で通知)
		sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		
		// 変更された項目だけ書き込む
		SharedPreferences.Editor editor = sp.edit();
		// The zoom is stored as getValue's int; load later reads it back through the clamping
		// above.
		if (browserSettingsOld.defaultZoom_ != defaultZoom_) {
			editor.putInt(PREF_DEFAULT_ZOOM, defaultZoom_.getValue());
		}
		if (browserSettingsOld.enableZoomControl_ != enableZoomControl_) {
			editor.putBoolean(PREF_ENABLE_ZOOM_CONTROL, enableZoomControl_);
		}
		if (browserSettingsOld.loadsImagesAutomatically_ != loadsImagesAutomatically_) {
			editor.putBoolean(PREF_LOAD_IMAGE, loadsImagesAutomatically_);
		}
		if (browserSettingsOld.loadPageInOverviewMode_ != loadPageInOverviewMode_) {
			editor.putBoolean(PREF_LOAD_PAGE, loadPageInOverviewMode_);
		}
		if (browserSettingsOld.blockPopupWindows_ != blockPopupWindows_) {
			editor.putBoolean(PREF_BLOCK_POPUP_WINDOWS, blockPopupWindows_);
		}
		if (browserSettingsOld.javaScriptEnabled_ != javaScriptEnabled_) {
			editor.putBoolean(PREF_ENABLE_JAVASCRIPT, javaScriptEnabled_);
		}
		if (browserSettingsOld.pluginsEnabled_ != pluginsEnabled_) {
			editor.putBoolean(PREF_ENABLE_PLUGINS, pluginsEnabled_);
		}
		if (browserSettingsOld.geoLocationEnabled_ != geoLocationEnabled_) {
			editor.putBoolean(PREF_ENABLE_LOCATION, geoLocationEnabled_);
		}
		if (browserSettingsOld.autoFitPageEnabled_ != autoFitPageEnabled_) {
			editor.putBoolean(PREF_ENABLE_AUTO_FIT_PAGE, autoFitPageEnabled_);
		}
		if (browserSettingsOld.diagonalDisplay_ != diagonalDisplay_) {
			editor.putBoolean(PREF_DIAGONAL_DISPLAY, diagonalDisplay_);
		}
		if (browserSettingsOld.acceptCookies_ != acceptCookies_) {
			editor.putBoolean(PREF_ACCEPT_COOKIES, acceptCookies_);
		}
		if (browserSettingsOld.saveFormData_ != saveFormData_) {
			editor.putBoolean(PREF_SAVE_FORMDATA, saveFormData_);
		}
		if (browserSettingsOld.crossBookmark_ != crossBookmark_) {
			editor.putBoolean(PREF_CROSS_BOOKMARK, crossBookmark_);
		}
		if (browserSettingsOld.rememberPasswords_ != rememberPasswords_) {
			editor.putBoolean(PREF_REMEMBER_PASSWORDS, rememberPasswords_);
		}
		if (browserSettingsOld.showSecurityWarnings_ != showSecurityWarnings_) {
			editor.putBoolean(PREF_SHOW_SECURITY_WARNINGS, showSecurityWarnings_);
		}
		// commit writes synchronously and returns false on failure. A failure is only logged: the
		// clear callbacks and flag reset below still run.
		if (!editor.commit()) {
			Log.w(LOGTAG, "failed commit shared preference");
		}

		//共有ファイルの状況が変化した場合に通知するコンポーネントを排除
		sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

		// The clear callbacks run after the commit, in the order cache, cookies, form data,
		// passwords.
		if (null != listener) {
			// クリア指示をChangeListenerに渡す
			if (getClearCacheFlag()) {
				listener.onClearCache(this);
			}
			if (getClearAllCookieDataFlag()) {
				listener.onClearAllCookieData(this);
			}
			if (getClearFormDataFlag()) {
				listener.onClearFormData(this);
			}
			if (getClearPasswordsFlag()) {
				listener.onClearPasswords(this);
			}
		}
		
		// クリア指示はsaveしたらリセットする
		setClearCacheFlag(false);
		// The flags reset whether or not a listener exists, so a clear request made with a null
		// listener is dropped.
		setClearAllCookieDataFlag(false);
		setClearFormDataFlag(false);
		setClearPasswordsFlag(false);
	}

	/**
	 * Resets only the in-memory settings to the defaults. Storage is not touched until save runs.
	 * It does not change the clear flags or defaultZoomStringIds_.
	 */
	public void resetToDefault(Context context) {
		BrowserSettings defaultSettings = new BrowserSettings();	//初期値
		defaultZoom_				= defaultSettings.defaultZoom_;
		enableZoomControl_			= defaultSettings.enableZoomControl_;
		loadsImagesAutomatically_	= defaultSettings.loadsImagesAutomatically_;
		loadPageInOverviewMode_		= defaultSettings.loadPageInOverviewMode_;
		blockPopupWindows_			= defaultSettings.blockPopupWindows_;
		javaScriptEnabled_			= defaultSettings.javaScriptEnabled_;
		pluginsEnabled_				= defaultSettings.pluginsEnabled_;
		geoLocationEnabled_			= defaultSettings.geoLocationEnabled_;
		autoFitPageEnabled_			= defaultSettings.autoFitPageEnabled_;
		// Uses the same tablet rule as load's default: true unless the device is in tablet mode.
		diagonalDisplay_			= !ActivityUtil.isTabletMode(context);	// タブレットでなければ有効
		acceptCookies_				= defaultSettings.acceptCookies_;
		saveFormData_				= defaultSettings.saveFormData_;
		crossBookmark_				= defaultSettings.crossBookmark_;
		rememberPasswords_			= defaultSettings.rememberPasswords_;
		showSecurityWarnings_		= defaultSettings.showSecurityWarnings_;
	}

	@Override
	public final ZoomDensity getDefaultZoom() {
		return defaultZoom_;
	}

	/**
	 * Like every setter here, this only changes memory; save persists it and fires the matching
	 * callback.
	 */
	public final void setDefaultZoom(ZoomDensity defaultZoom) {
		defaultZoom_ = defaultZoom;
	}

	@Override
	public boolean getEnableZoomControl() { return enableZoomControl_; }

	public void setEnableZoomControl(boolean enableZoomControl) { enableZoomControl_ = enableZoomControl; }

	@Override
	public final boolean getLoadsImagesAutomatically() {
		return loadsImagesAutomatically_;
	}

	public final void setLoadsImagesAutomatically(boolean loadsImageAutomatically) {
		loadsImagesAutomatically_ = loadsImageAutomatically;
	}

	@Override
	public final boolean getLoadPageInOverviewMode() {
		return loadPageInOverviewMode_;
	}

	public final void setLoadPageInOverviewMode(boolean loadPageInOverviewMode) {
		loadPageInOverviewMode_ = loadPageInOverviewMode;
	}

	@Override
	public final boolean getBlockPopupWindows() {
		return blockPopupWindows_;
	}

	public final void setBlockPopupWindows(boolean blockPopupWindows) {
		blockPopupWindows_ = blockPopupWindows;
	}

	@Override
	public final boolean getJavaScriptEnabled() {
		return javaScriptEnabled_;
	}

	public final void setJavaScriptEnabled(boolean javaScriptEnabled) {
		javaScriptEnabled_ = javaScriptEnabled;
	}

	@Override
	public final boolean getPluginsEnabled() {
		return pluginsEnabled_;
	}

	public final void setPluginsEnabled(boolean pluginsEnabled) {
		pluginsEnabled_ = pluginsEnabled;
	}

	@Override
	public final boolean getGeoLocationEnabled() {
		return geoLocationEnabled_;
	}

	public final void setGeoLocationEnabled(boolean geoLocationEnabled) {
		geoLocationEnabled_ = geoLocationEnabled;
	}

	@Override
	public final boolean getAutoFitPageEnabled() {
		return autoFitPageEnabled_;
	}

	public final void setAutoFitPageEnabled(boolean autoFitPageEnabled) {
		autoFitPageEnabled_ = autoFitPageEnabled;
	}

	@Override
	public final boolean getDiagonalDisplay() {
		return diagonalDisplay_;
	}

	public final void setDiagonalDisplay(boolean diagonalDisplay) { diagonalDisplay_ = diagonalDisplay; }

	@Override
	public final boolean getAcceptCookies() {
		return acceptCookies_;
	}

	public final void setAcceptCookies(boolean acceptCookies) { acceptCookies_ = acceptCookies; }

	@Override
	public final boolean getSaveFormData() {
		return saveFormData_;
	}

	public final void setSaveFormData(boolean saveFormData) { saveFormData_ = saveFormData; }

	@Override
	public final boolean getRememberPasswords() {
		return rememberPasswords_;
	}

	public final void setRememberPasswords(boolean rememberPasswords) { rememberPasswords_ = rememberPasswords; }

	@Override
	public final boolean getCrossBookmark() {
		return crossBookmark_;
	}

	public final void setCrossBookmark(boolean crossBookmark) { crossBookmark_ = crossBookmark; }

	@Override
	public final boolean getShowSecurityWarnings() {
		return showSecurityWarnings_;
	}

	public final void setShowSecurityWarnings(boolean showSecurityWarnings) { showSecurityWarnings_ = showSecurityWarnings; }

	/**
	 * Lazy and unsynchronized. The first instance holds initializer values, with diagonalDisplay_
	 * false, until load is called.
	 */
	static BrowserSettings getInstance() {
		if (singleton_ == null) {
			singleton_ = new BrowserSettings();
		}
		return singleton_;
	}

	/**
	 * Private, so new instances come only from getInstance or from save and resetToDefault.
	 */
	private BrowserSettings() {
	}

	private static BrowserSettings singleton_ = null;

	/**
	 * Returns the internal array itself, which is null if load has not run.
	 */
	public int[] getDefaultZoomStringIds() {
		return defaultZoomStringIds_;
	}

	/**
	 * Callers set these flags to request a one-time clear on the next save.
	 */
	public final void setClearCacheFlag(boolean clearCacheFlag) { clearCacheFlag_ = clearCacheFlag; }

	public final void setClearAllCookieDataFlag(boolean clearAllCookieDataFlag) { clearAllCookieDataFlag_ = clearAllCookieDataFlag; }

	public final void setClearFormDataFlag(boolean clearFormDataFlag) { clearFormDataFlag_ = clearFormDataFlag; }

	public final void setClearPasswordsFlag(boolean clearPasswordsFlag) { clearPasswordsFlag_ = clearPasswordsFlag; }

	/**
	 * These getters are private; only save reads the flags, just before resetting them.
	 */
	private final boolean getClearCacheFlag() {
		return clearCacheFlag_;
	}

	private final boolean getClearAllCookieDataFlag() {
		return clearAllCookieDataFlag_;
	}

	private final boolean getClearFormDataFlag() {
		return clearFormDataFlag_;
	}

	private final boolean getClearPasswordsFlag() {
		return clearPasswordsFlag_;
	}

}
