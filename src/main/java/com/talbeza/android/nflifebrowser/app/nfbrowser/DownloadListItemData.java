package com.talbeza.android.nflifebrowser.app.nfbrowser;

/**
 * ダウンロードマネージャーのリスト画面の個々のアイテムを表現するクラス。
 *
 */
public class DownloadListItemData {

    private final String mimetype_;
    private final String filename_;
    private final long   filesize_;
    /**
     * The selection flag is the only mutable field; rows rebuilt by scan() start unchecked.
     */
    private boolean checked_ = false;
    /**
     * Download ID passed to DownloadManager.removeDownloadFile() when the row is deleted.
     */
    private final int id_;

    /**
     * コンストラクタ。
     * @param id ダウンロードID
     * @param file ファイル名
     * @param size ファイルサイズ
     * @param mimetype MIMEタイプ
     */
    public DownloadListItemData(int id, String file, long size, String mimetype){
        id_ = id;
        filename_ = file;
        filesize_ = size;
        mimetype_ = mimetype;
    }

    /**
     * ダウンロードアイテムのIDを取得する。
     * @return ダウンロードアイテムのID
     */
    public int getId(){
        return id_;
    }

    /**
     * ダウンロードアイテムに紐づくMIMEタイプを取得する。
     * @return ダウンロードアイテムに紐づくMIMEタイプ
     */
    public String getMimeType(){
        return mimetype_;
    }

    /**
     * ダウンロードアイテムのファイルサイズを取得する。
     * @return ダウンロードアイテムのファイルサイズ
     */
    public long getFileSize(){
        return filesize_;
    }

    /**
     * ダウンロードアイテムのファイル名を取得する。
     * @return ダウンロードアイテムのファイル名
     */
    public String getFileName(){
        return filename_;
    }

    /**
     * ダウンロードアイテムの選択有無の状態を設定する。
     * @param checked 選択されているとtrue、選択されていないとfalse。
     */
    public void setChecked(boolean checked){
        checked_ = checked;
    }

    /**
     * ダウンロードアイテムの選択有無を返す。
     * @return 選択されているとtrue、選択されていないとfalse。
     */
    public boolean isChecked(){
        return checked_;
    }
}
