package com.talbeza.android.nflifebrowser.browser;

import java.util.Set;

/** 
 * 位置情報関連の許可・不許可設定のための操作を許可するための呼び出し定義
 *
 */
public interface IGeolocationPermissions {
    /** 
     * 不許可登録されているすべてのUrlの許可を与える
     */
    public void clearAll();
    
    /** 
     * 指定originに対しての許可を与える
     * @param origin - 対象オリジン
     */
    public void clear(String origin);
    
    /** 
     * 許可・不許可設定であるかどうかを取得する
     * @param origin - originUrl
     * @param callback - onReceiveValue関数を持つCallback
     */
    public void getAllowed(String origin, BrowserValueCallback<Boolean> callback);
    
    /** 
     * 許可・不許可が設定されたOriginのcallbackを実施
     * @param callback - onReceiveValue関数を持つCallback
     */
    public void getOrigins(BrowserValueCallback<Set<String>> callback);
}
