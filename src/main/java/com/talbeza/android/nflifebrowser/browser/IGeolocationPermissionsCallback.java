package com.talbeza.android.nflifebrowser.browser;

/**
 * Delivers the user's answer for the origin given to onShowGeoLocationPermission.
 */
public interface IGeolocationPermissionsCallback {
    /**
     * 位置情報への許可・不許可を通知する
     * @param origin
     * @param allow - 許可時はtrue,不許可時はfalseを指定
     * @param remember - 許可・不許可状態を保存する場合はtrue
     */
    public void invoke(String origin, boolean allow, boolean remember);
}
