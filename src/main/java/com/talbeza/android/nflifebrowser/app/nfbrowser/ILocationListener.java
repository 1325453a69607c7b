package com.talbeza.android.nflifebrowser.app.nfbrowser;

/**
 * 位置情報変化のコールバック用リスナ
 *
 */
public interface ILocationListener {
    /**
     * 位置情報が変化したことを通知。
     * @param latitude 緯度
     * @param longitude 経度
     */
    public void onLocationChange(double latitude, double longitude);
}
