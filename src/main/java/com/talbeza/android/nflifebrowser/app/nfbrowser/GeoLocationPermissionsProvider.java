/*
 * Holds a single process-wide IGeolocationPermissions implementation in a static field. It is set
 * once through setInstance and read through getInstance, which returns null until it is set.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissions;

/**
 * 位置情報アクセスを制御するクラス
 * @see com.talbeza.android.nflifebrowser.browser.IGeolocationPermissions
 *
 */
public class GeoLocationPermissionsProvider {

    //===========================================================================
    // private メンバ変数
    //===========================================================================
    
    private static IGeolocationPermissions instance_ = null;
    
    //===========================================================================
    // コンストラクタ
    //===========================================================================
    
    /**
     * コンストラクタ
     * Singletonクラスなのでprivate
     */
    private GeoLocationPermissionsProvider() {
    }
    
    //===========================================================================
    // public static メソッド
    //===========================================================================
    
    /**
     * インスタンスを初期化する。
     * このメソッドを呼び出すのは、一度きりにすること。 
     * @param instance 設定するIGeoLocationPermissions実装オジェクトのインスタンス
     * @return なし
     */
    public static void setInstance(IGeolocationPermissions instance) {
        // Only the first non-null instance is kept and later calls are ignored. Passing null
        // leaves the slot empty, so a later call can still set it.
        if (instance_ == null) {
            instance_ = instance;
        }
    }
    
    /**
     * インスタンスを取得する。
     * @return 設定されたIGeoLocationPermissions実装オジェクトのインスタンス
     */
    public static IGeolocationPermissions getInstance() {
        return instance_;
    }
}
