package com.talbeza.android.nflifebrowser.app.nfbrowser;

/**
 * 検索サービス用インターフェース。
 */
public interface ISearchCategory {
    /**
     * 検索ページのURLを生成する。
     *
     * @param keyword キーワード
     * @return 生成されたURL
     */
    public String generateUrl(String keyword);

    /**
     * URLが検索APIに該当するかを判定する。
     *
     * @param url 判定対象のURL
     * @return 判定結果
     */
    public String matchUrl(String url);

    /**
     * カテゴリの名称を取得する。
     *
     * @return 名称
     */
    public String getName();
}
