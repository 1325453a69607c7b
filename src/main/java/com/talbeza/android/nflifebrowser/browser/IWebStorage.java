package com.talbeza.android.nflifebrowser.browser;

import java.util.Map;

/**
 * Lookups return nothing directly. Results arrive later through the BrowserValueCallback that is
 * passed in.
 */
public interface IWebStorage {
    /**
     * すべてのオリジンを削除する
     */
    public void deleteAllData();

    /**
     * 指定したオリジンのデータが削除される
     *
     * @param origin Web StorageのOrigin値
     */
    public void deleteOrigin(String origin);

    /**
     * Web Storageに登録されているクォータとオリジンの一覧を取得する
     * 実行されたCallback結果を実行できるようにする
     * @param callback - onReceiveValueを定義したコールバック
     */
    public void getOrigins(BrowserValueCallback<Map> callback);

    /**
     * 指定したオリジンの使用量を返す。
     *
     * @param origin Web StorageのOrigin値
     * @param callback - 起動したいBrowserValueCallback
     */
    public void getUsageForOrigin(String origin, BrowserValueCallback<Long> callback);
}
