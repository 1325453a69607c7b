package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

/**
 * 履歴情報. サムネイル汎用情報定義
 *
 */
public class HistoryData extends ThumbnailDataAbstract {

    /** 履歴 ID */
    private long id_;
    /** 履歴 URL */
    private String url_;
    /** 登録日 */
    private long date_;
    /** ブックマークに登録済みかどうか */
    private boolean isBookmarked_ = false;
    /** 訪問回数 */
    private int visits_;
    /** Default bitmap */
    private static Bitmap defaultBitmap_;

    /**
     * コンストラクタ
     * @param id 履歴 ID
     * @param title 履歴 タイトル。
     * @param url URL
     * @param date 登録日
     * @param visits 訪問回数
     */
    public HistoryData(
            int id, final String title, final String url, long date, int visits) {
        super(title);
        // The int id is widened to the long field.
        this.id_ = id;
        this.url_ = url;
        this.date_ = date;
        this.visits_ = visits;

    }

    /**
     * 履歴 IDを取得する。
     * @return 履歴 ID
     */
    public final long getId() {
        return id_;
    }

    /**
     * URLを取得する。
     * @return URL
     */
    public final String getUrl() {
        return url_;
    }

    /**
     * 登録日を取得する。
     * @return 登録日
     */
    public final long getDate() {
        return date_;
    }

    /**
     * 訪問回数を取得する。
     * @return 訪問回数
     */
    public final int getVisits() {
        return visits_;
    }

    /**
     * 履歴 IDを設定する。
     * @param id 履歴 ID
     */
    public final void setId(long id) {
        // An id is only assigned to a record whose id is still -1.
        assert this.id_ == -1L;
        this.id_ = id;
    }

    /**
     * タイトル、最終利用日、訪問回数を設定する。
     * @param title タイトル
     * @param date 最終利用日
     * @param visits 訪問回数
     */
    public final void set(final String title, long date, int visits) {
        set(title);
        // set(title) updates the title kept in the base class. The URL and id stay unchanged.
        this.date_ = date;
        this.visits_ = visits;
    }

    /**
     * ブックマークに登録済みかどうか設定する
     * @param isBookmarked ブックマークに登録済みかどうか
     */
    public final void setBookmarked(boolean isBookmarked) {
        this.isBookmarked_ = isBookmarked;
    }

    /**
     * ブックマークに登録済みかどうか取得
     */
    public final boolean isBookmarked() {
        return isBookmarked_;
    }

    /**
     * サムネイル DBからサムネイル情報を取得する。
     * @return サムネイル DBからサムネイル情報
     */
    @Override
     public byte[] getThumbnailData() {
        // The thumbnail is fetched from HistoryManager on every call and is not kept here.
        return HistoryManager.getInstance().getThumbnailData(this.id_);
    }

    /**
     * the Default bitmap を取得する。
     * @see ThumbnailDataAbstract#getDefaultBitmap()
     */
    @Override
     public Bitmap getDefaultBitmap() {
        // Shared by all instances. It is null until setDefaultBitmap is called.
        return defaultBitmap_;
    }

    /**
     * the Default bitmap を設定する。
     * @param bitmap the Default image。
     */
    public static void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap_ = bitmap;
    }

}
