package com.talbeza.android.nflifebrowser.browser;

/**
 * Getters mirror the callbacks in OnSettingsChangeListener. Each callback receives this object so
 * the new value can be read from it.
 */
public interface IBrowserSettings {
    /**
     * One callback per setting or clear action. Clear actions carry no value, so the settings
     * argument is only for context.
     */
    public interface OnSettingsChangeListener {
        /**
         * ZoomDensity設定変更時のコールバックです
         * @param settings このインターフェースを実装する設定保持クラスのインスタンス
         */
        public void onChangeDefaultZoom(IBrowserSettings settings);

        /**
         * Zoom時の縮小モード設定変更時のコールバックです
         * @param settings
         */
        public void onChangeEnableZoomControl(IBrowserSettings settings);

        /**
         * JavaScript設定変更時のコールバックです
         * @param settings
         */
        public void onChangeJavaScriptEnabled(IBrowserSettings settings);

        /**
         * cookie許可設定変更時のコールバックです
         * @param settings
         */
        public void onChangeAcceptCookies(IBrowserSettings settings);

        /**
         * プラグインの設定変更時のコールバックです
         * @param settings
         */
        public void onChangePluginsEnabled(IBrowserSettings settings);

        /**
         * ポップアップウィンドウをブロックする設定変更時のコールバックです
         * @param settings
         */
        public void onChangeBlockPopupWindows(IBrowserSettings settings);

        /**
         * 位置情報取得を許可する設定変更時のコールバックです
         * @param settings
         */
        public void onChangeGeoLocationEnabled(IBrowserSettings settings);

        /**
         * キャッシュ消去アクション時のコールバックです
         * @param settings
         */
        public void onClearCache(IBrowserSettings settings);

        /**
         * 画像自動読み込みの変更設定時のコールバックです
         * @param settings
         */
        public void onChangeLoadsImageAutomatically(IBrowserSettings settings);

        /**
         * 前回読み込み時の縦横状態を保持する設定変更時のコールバックです
         * @param settings
         */
        public void onChangeLoadPageInOverviewMode(IBrowserSettings settings);

        /* WebSettingsにないインターフェースです*/
        /**
         * パスワードの保存設定を変更したときに呼び出されます（ブラウザ独自実装）
         * @param settings
         */
        public void onChangeRememberPasswords(IBrowserSettings settings);

        /**
         * パスワード消去への設定
         * @param settings
         */
        public void onClearPasswords(IBrowserSettings settings);

        /**
         * フォーム入力履歴保存設定を変更したときに呼び出されます（ブラウザ独自実装）
         * @param settings
         */
        public void onChangeSaveFormData(IBrowserSettings settings);

        /**
         * フォーム入力履歴消去
         * @param settings
         */
        public void onClearFormData(IBrowserSettings settings);

        /** 
         * 横線引き込み機能のON/OFF
         */
        public void onChangeDiagonalDisplay(IBrowserSettings settings);

        /** 詳細設定：セキュリティ警告画面の表示 */
        public void onChangeShowSecurityWarnings(IBrowserSettings settings);

        /** 詳細設定：Webクロス使用ON/OFF設定 */
        public void onChangeCrossBookmark(IBrowserSettings settings);
        
        /** 詳細設定: Cookie 全削除*/
        public void onClearAllCookieData(IBrowserSettings settings);

        /** 詳細設定: 自動コンテンツフィット */
        public void onChangeAutoFitPageEnabled(IBrowserSettings settings);
    }

    /**
     * 文字サイズは3種「ズームアウトしない」「標準」「大」の3種類
     */
    public static enum ZoomDensity {
        /**
         * Values are percentages. FAR is the largest at 150, MEDIUM is 100 and CLOSE is the
         * smallest at 75, so the names do not follow ascending size.
         */
        FAR(150),
        MEDIUM(100),
        CLOSE(75);

        /**
         * Fixed per constant at declaration and never changed afterwards.
         */
        private int value;

        private ZoomDensity(int value) {
            this.value = value;
        }

        /**
         * 表示はをサイズを%値で保持
         * @return 値のパーセンテージ
         */
        public int getValue() {
            // Returns the percentage itself, for example 150 for FAR, not a ratio.
            return value;
        }
    };

    /**
     * Zoom時に画面サイズ以上の時に縮小可能かを取得する
     * @return true 縮小可能
     */
    public boolean getEnableZoomControl();

    /**
     * Javascript有効・無効
     * @return true 有効
     */
    public boolean getJavaScriptEnabled();

    /**
     * cookie許可・不許可
     * @return true 許可
     */
    public boolean getAcceptCookies();

    /**
     * フラッシュの有効・無効
     * @return true 有効
     */
    public boolean getPluginsEnabled();

    /**
     * ポップアップウィンドウブロックの使用
     * @return 使用するかどうか
     */
    public boolean getBlockPopupWindows();

    /**
     * 位置情報取得を許可するかどうかの設定値
     * @return 許可する場合はtrue、許可しない場合はfalse
     */
    public boolean getGeoLocationEnabled();

    /**
     * ロード開始時に画像を読込むかどうか
     * @return 読み込む:true 読み込みしない:false
     */
    public boolean getLoadsImagesAutomatically();

    /**
     * 前回のWebViewでの状態をどのように持つか（縦、or横）
     * @return overview全開:false 縦幅あわせ:true
     */
    public boolean getLoadPageInOverviewMode();

    /**
     * 設定時のZoom段階設定を取得する
     * @return 3つのいずれかのZoomDensity
     */
    public ZoomDensity getDefaultZoom();

    // 以下WebSettingにないものの取得インターフェースです（ブラウザ独自実装）

    /**
     * パスワードの記憶設定を取得
     * @return
     */
    public boolean getRememberPasswords();

    /**
     * フォーム入力履歴の保存設定を取得
     * @return
     */
    public boolean getSaveFormData();

    /** 横線引き込み機能のON/OFF */
    public boolean getDiagonalDisplay();

    /** セキュリティ警告画面の表示ON/OFF */
    public boolean getShowSecurityWarnings();

    /** 詳細設定：Webクロス使用ON/OFF設定 */
    public boolean getCrossBookmark();

    /** 詳細設定: 自動コンテンツフィット */
    public boolean getAutoFitPageEnabled();

}
