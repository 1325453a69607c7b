/*
 * Manages the browser's file downloads as a process-wide singleton. initialize builds it with a
 * Context and restarts every download the database still marks as in progress, and release cancels
 * what is running and drops it. A request passes the http/https check, gets a unique save path
 * under the external-storage Download folder and an SD card check, then is added to the in-memory
 * list and handed to a new DownloadThread, with or without a confirmation dialog. DownloadProvider
 * rows record each download, read and written here by file name or _id. Errors are shown by
 * starting DownloadSupportActivity through a PendingIntent.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/** ダウンロードの管理を行うクラスです。 */
public class DownloadManager {
  /** ログ表示用 */
  private static final String LOGTAG = "download";

  /**
   * Set by initialize and cleared by release; getInstance hands it out in between.
   */
  private static DownloadManager singleton_  = null;
  /**
   * The Context passed to initialize, used for system services, strings, the ContentResolver and
   * each DownloadThread, so it must stay set until release.
   */
  private Context                context_   = null;
  /**
   * Downloads started or resumed in this process and not yet cancelled; entries are added before a
   * thread starts and removed only by cancelDownloadItem.
   */
  private ArrayList<DownloadInfo> list_      = null;

  /** 利用可能なファイル名のID最大値です。 */
  private static final int    DOWNLOAD_ID_MAX      = 999;
  /**
   * Folder name appended to the external-storage root by getDownloadDirPath.
   */
  private static final String DEFAULT_DL_SUBDIR    = "Download";

  /**
   * Private so that instances are made only through initialize.
   */
  private DownloadManager(Context context) {
    context_ = context;
    list_    = new ArrayList<DownloadInfo>();
  }

  /**
   * initialize must have run first; with assertions disabled, a call before initialize or after
   * release returns null.
   */
  public static DownloadManager getInstance() {
    assert(singleton_ != null);
    return singleton_;
  }

  /**
   * Activityの生成時に呼び出します。
   */
  public static void initialize(Context context) {
    // A second initialize without release is caught here only when assertions are enabled;
    // otherwise the old instance is replaced.
    assert(singleton_ == null);

    // DownloadManagerのインスタンスを生成
    singleton_ = new DownloadManager(context);

    // Runs after the field is set, so rows still marked downloading are restarted on every
    // initialize.
    singleton_.resumeRestData();
  }

  /**
   *  本管理が不要になった場合に、Activityの onDestroy で呼び出します。
   */
  public static void release(){
    // Calls after the first do nothing because the field is null by then.
    if(singleton_ != null){
      Log.e(LOGTAG,"destroy");

      //ダウンロード中リストが非空なら、すべてのアイテムをキャンセル
      if(!singleton_.list_.isEmpty()) singleton_.cancelDownloadItem(-1, true);

      // The cancel above needs context_ to reach NotificationManager, so the context is cleared
      // only after it; the -1 id is ignored there because cancelAll is true.
      singleton_.context_ = null;
      singleton_ = null;
    }
  }

  public static String getDownloadDirPath() {
    // For example, a storage root of /sdcard gives /sdcard/Download; the folder is not created
    // here.
    String path = Environment.getExternalStorageDirectory().getPath() + File.separator + DEFAULT_DL_SUBDIR;
    return path;
  }

  /**
   *  完了もキャンセルもされていないダウンロードの中途半端な保存ファイルを削除します。
   */
  public void terminate(){
    // Only the files are removed; the items stay in list_ and the database rows are left as they
    // are.
    for(DownloadInfo info:list_){
      if((info.getState() != DownloadInfo.State.COMPLETE) && (info.getState() != DownloadInfo.State.CANCELED)){
        try{
          // 保存ファイルの削除
          File file = new File(info.getSavePath());
          file.delete();
        }catch (Exception e){
          // A failure on one item is logged and the loop goes on with the rest.
          Log.e(LOGTAG, "terminate download: " + e.toString());
        }
      }
    }
  }

  /**
   *  指定されたIDのダウンロードをキャンセルします。
   */
  public void clearDownload(int downloadId){
    // Affects only the first item in list_ whose id matches; an id not in the list does nothing.
    cancelDownloadItem(downloadId, false);
  }

  /**
   *  DLダイアログを表示し、承認された時にダウンロードの追加、およびDLスレッドの開始を行います。
   *  @param context     ダイアログを表示するContext
   *  @param url         ダウンロード対象のURL
   *  @param userAgent   UserAgent
   *  @param contentDisposition   Http Content-Disposition value
   *  @param mimetype    mimetype value
   *  @param contentLength   Http Content-length value
   */
  public void startDownloadWithDialog(final Context context, final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength){
    //既にダイアログが開いているなら何もしない
    if(DialogManager.isShowing(context_)) return;

    // ダウンロード可能なURLか判定
    if(!isDownloadableUrl(url)){
      // Non-http(s) URLs end here before any DownloadInfo or path is made.
      showErrorDialog();
      return;
    }

    // ダウンロードしたファイルを保存するパスの生成
    final DownloadInfo info = new DownloadInfo(System.currentTimeMillis(), url, userAgent, contentDisposition, mimetype, contentLength);
    final String savePath = createSavePath(info);
    // null means no extension could be found or every numbered name up to 998 is taken.
    if (savePath == null) {
      return;
    }
    info.setSavePath(savePath);

    //ファイル名と拡張子の分離
    int pos = savePath.lastIndexOf(File.separator);
    // Splits on the last dot, so ".../archive.tar.gz" shows "archive.tar" and ".gz", and
    // ".../report-1.pdf" shows "report-1" and ".pdf"; createSavePath always ends the path with an
    // extension that starts with a dot, so ext is found.
    int ext = savePath.lastIndexOf('.');

    String fileName = savePath.substring(pos+1, ext);
    final String fileExt = savePath.substring(ext);
    //SDカード存在判定
    if(!ActivityUtil.checkSdCard()){
      // The card is checked after the path is built so the error message can name the file.
      showSdCardErrorDialog(fileName + fileExt);
      return;
    }

    //レイアウトを入flateする
    final LayoutInflater factory = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View download_dialog = factory.inflate(R.layout.download_dialog, null);
    ViewGroup view_group = (ViewGroup) download_dialog.findViewById(R.id.download_dialog);

    //ダイアログを作成して表示する
    AlertDialog dialog = new AlertDialog.Builder(context)
      .setTitle(R.string.download_confirmation_title)
      .setView(view_group)
      .setPositiveButton(R.string.download_confirmation_button_download, new DialogInterface.OnClickListener(){
        // Runs only on the positive button; the cancel button just closes the dialog, so nothing
        // is added to list_ and no thread starts.
        public void onClick(DialogInterface dialog, int which){
          // ダウンロードの追加.
          list_.add(info);
          // ---------------DLスレッドの開始--------------
          DownloadThread downloadThread = new DownloadThread(info, context_);
          downloadThread.start();
        }
      })
      .setNegativeButton(R.string.download_confirmation_button_cancel, null)
      .create();
    DialogManager.showDialog(context_, dialog, null);

    TextView tv_filename = (TextView) download_dialog.findViewById(R.id.download_dialog_filename);
    tv_filename.setText(fileName);

    TextView tv_extname = (TextView) download_dialog.findViewById(R.id.download_dialog_extension);
    tv_extname.setText(fileExt);
  }

  /**
   * ダイアログを出さずにダウンロードの追加と、DLスレッドの開始を行います。
   * @param url              ダウンロード対象のURL
   * @param userAguent       UserAgent
   * @param contentDisposition  Http Content-Disposition value
   * @param mimetype         mimetype value
   * @param contentLength    Http Content-length value
   */
  public void startDownload(final String url, final String userAguent, final String contentDisposition, final String mimetype, final long contentLength) {

    // ダウンロード可能なURLか判定
    if(!isDownloadableUrl(url)){
      // Same checks in the same order as startDownloadWithDialog, but the download starts at once
      // with no confirmation.
      showErrorDialog();
      return;
    }
    // ダウンロードしたファイルを保存するパスの生成
    final DownloadInfo info = new DownloadInfo(System.currentTimeMillis(), url, userAguent, contentDisposition, mimetype, contentLength);
    final String savePath = createSavePath(info);
    if (savePath == null) {
      return;
    }
    info.setSavePath(savePath);
    //SDカード存在判定
    if(!ActivityUtil.checkSdCard()){
      // Unlike the dialog path, the error names the file with its extension, e.g. "report.pdf".
      int pos = savePath.lastIndexOf(File.separator);
      final String fileName = savePath.substring(pos+1);
      showSdCardErrorDialog(fileName);
      return;
    }

    // ダウンロードの追加.
    list_.add(info);

    // ---------------DLスレッドの開始--------------
    DownloadThread downloadThread = new DownloadThread(info, context_);
    // Each download runs on its own thread; nothing here waits for it.
    downloadThread.start();
    // -------------------------------------------
  }

  /**
   * ダウンロードリジューム処理。
   * 中途データをDBから取得して、ダウンロード処理を再開する
   * @param download_id ダウンロード中データのID
   */
  public void resumeDownload(final int download_id, String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String fileName, String eTag){
    final DownloadInfo info = new DownloadInfo(System.currentTimeMillis(), url, userAgent, contentDisposition, mimetype, contentLength);
    // setId carries the database row's _id and stored ETag onto the info before the thread sees
    // it.
    info.setId(download_id, eTag, contentLength);

    // The stored file name is reused as is, so the path is rebuilt under the current download
    // folder without going through createUniqueFilename.
    String savePath = getDownloadDirPath() + File.separator + fileName;
    info.setSavePath(savePath);
    list_.add(info);

    DownloadThread thread = new DownloadThread(info,context_);
    // setResume is called before start so the thread is in resume mode from its first step.
    thread.setResume();
    thread.start();
  }

  /**
   * DBからダウンロード完了済みのデータを取得する。
   * @param downloadListItems 取得したアイテムを追加するリスト
   */
  public void getDownloadListItems(ArrayList<DownloadListItemData> downloadListItems) {
    Uri uri =DownloadProvider.DOWNLOAD_URI;
    // Reads every row and keeps only those in DOWNLOAD_STATE_DONE; results are appended, so the
    // caller clears the list if it wants a fresh one.
    Cursor c = getContentResolver().query(uri, DownloadProvider.DOWNLOAD_PROJECTION, null, null,null);
    try{
      if(c.getCount() > 0){
        c.moveToFirst();
      for(int i = 0; i < c.getCount(); i++){
      //ダウン終了判定
        if(c.getInt(DownloadProvider.DOWNLOAD_STATE_INDEX)==DownloadProvider.DOWNLOAD_STATE_DONE){
          DownloadListItemData itemData = new DownloadListItemData(c.getInt(DownloadProvider.DOWNLOAD__ID_INDEX), c.getString(DownloadProvider.DOWNLOAD_FILENAME_INDEX), c.getLong(DownloadProvider.DOWNLOAD_FILESIZE_INDEX),c.getString(DownloadProvider.DOWNLOAD_MIMETYPE_INDEX));
          downloadListItems.add(itemData);
        }
        c.moveToNext();
      }
    }
    }finally{
        c.close();
    }
  }

  /**
   * ダウンロードリスト画面からファイル削除要求があった時の処理
   * @param _id
   */
  public void removeDownloadFile(int _id){
    // The file name is read before the row is deleted because the lookup needs the row; the _id
    // must exist.
    String fileName = getFileNameFromDownloadDb(_id);
    //DBから削除
    getContentResolver().delete(DownloadProvider.DOWNLOAD_URI, DownloadProvider.DOWNLOAD_COLUMN__ID + " == " + _id, null);

    //ファイル削除
    try{
      String filePath;
      filePath = getDownloadDirPath() + File.separator + fileName;

      File file = new File(filePath);
      if(file.exists()){
        // The row is already gone at this point, so a missing file only skips the delete.
        file.delete();
      }
    }catch (Exception e){
      Log.e(LOGTAG, "terminate download: " + e.toString());
    }
  }

  /**
   * ダウンロードエラーダイアログを出す。
   */
  public void showErrorDialog(){
    Intent intent =  new Intent(DownloadSupportActivity.ACTION_ERROR_DIALOG);
    intent.setClass(context_.getApplicationContext(), DownloadSupportActivity.class);
    // The title goes as a string resource id and the text as an already resolved string, matching
    // how DownloadSupportActivity reads the two extras.
    intent.putExtra(DownloadSupportActivity.EXTRA_ERROR_TITLE, R.string.download_failed_generic_dlg_title);
    intent.putExtra(DownloadSupportActivity.EXTRA_ERROR_TEXT, context_.getString(R.string.download_error));
    startPendingActivity(intent);
  }

  /**
   * エラーダイアログを出す。
   * @param title タイトル文
   * @param message メッセージ文
   */
  public void showErrorMessageDialog(int title, String message){
    Intent intent =  new Intent(DownloadSupportActivity.ACTION_ERROR_DIALOG);
    intent.setClass(context_.getApplicationContext(), DownloadSupportActivity.class);
    // title must be a string resource id; DownloadSupportActivity reads it with getIntExtra.
    intent.putExtra(DownloadSupportActivity.EXTRA_ERROR_TITLE, title);
    intent.putExtra(DownloadSupportActivity.EXTRA_ERROR_TEXT, message);
    startPendingActivity(intent);
  }

  /**
   * DBにデータを保存して, IDを返す。
   * 1回目のDL時にファイル情報を保存し、_idを返します。
   * @param fileName ファイル名
   * @param mimeType mimeType
   * @param url ファイルのurl
   * @param contentlength コンテントレングス
   * @param eTag header etagの情報
   * @return 追加した行の_id
   */
  public int insertDownloadDb(String fileName, String mimeType, String url, long contentlength, String eTag) throws SQLException{
    // No state is put, so the new row takes the table default 1, DOWNLOAD_STATE_DOWNLOADING, until
    // updateDownloadDb marks it done.
    ContentValues values = new ContentValues();

    values.put(DownloadProvider.DOWNLOAD_COLUMN_FILENAME, fileName);          //DLするファイルの名前
    values.put(DownloadProvider.DOWNLOAD_COLUMN_MIMETYPE, mimeType);          //DLするファイルのMimeType
    values.put(DownloadProvider.DOWNLOAD_COLUMN_URL, url);
    values.put(DownloadProvider.DOWNLOAD_COLUMN_CONTENTLENGTH, contentlength);//ファイルの容量
    values.put(DownloadProvider.DOWNLOAD_COLUMN_ETAG, eTag);                  //header etagの情報
    Uri insertUri = getContentResolver().insert(DownloadProvider.DOWNLOAD_URI, values);

    //DLファイルの_idを取得
    String where = DownloadProvider.DOWNLOAD_COLUMN_FILENAME + " == ?";
    Cursor c = getContentResolver().query(DownloadProvider.DOWNLOAD_URI, DownloadProvider.DOWNLOAD_PROJECTION, where, new String[]{fileName},null);

    try {
      c.moveToLast();
      //_idを取得
      return (int) ContentUris.parseId(insertUri);

    } catch (Exception e) {
      throw new SQLException("database insert error: ");

    } finally {
      c.close();
    }
  }

  /**
   * DBのファイルサイズを保存し、ダウンロード完了状態にする。
   * 
   * @param filename     ダウンロードファイル名
   * @param fileSize     ダウンロードファイルのサイズ
   */
  public void updateDownloadDb(String filename, long fileSize) {
    ContentValues values = new ContentValues();
    // State 0 (DOWNLOAD_STATE_DONE) makes the row appear in getDownloadListItems and keeps
    // resumeRestData from restarting it.
    values.put(DownloadProvider.DOWNLOAD_COLUMN_FILESIZE,fileSize);
    values.put(DownloadProvider.DOWNLOAD_COLUMN_STATE,DownloadProvider.DOWNLOAD_STATE_DONE);

    String where = DownloadProvider.DOWNLOAD_COLUMN_FILENAME + " == ?";
    // Matches by file name, so every row with that name is updated.
    getContentResolver().update(DownloadProvider.DOWNLOAD_URI,values,where,new String[]{filename});
  }

  /**
   * @param  info  保存ファイルの生成に必要な各種データを保持する DownloadInfo オブジェクト
   * @return 決定されたパス(String)。失敗したらnull
   */
  public static String createSavePath(DownloadInfo info) {
    // まずMIMEタイプを取得
    if(info.getMimetype() == null){
      // With no MIME type from the server, it is guessed from the URL's extension; an unknown
      // extension leaves it null.
      String mExtension = MimeTypeMap.getFileExtensionFromUrl(info.getUrl());
      String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExtension);
      info.setMimetype(mimetype);
    }

    // Content-DispositionやURLからファイル名を取得
    String filename = URLUtil.guessFileName(info.getUrl(), info.getContentDisposition(), info.getMimetype());
    // ファイル名から拡張子を取得(MIMEタイプからも))
    int dotIndex = filename.indexOf('.');
    // The first dot splits name and extension, so "archive.tar.gz" gives "archive" and ".tar.gz";
    // a name with no dot takes its extension from the MIME type, e.g. application/pdf gives
    // ".pdf".
    String extension = null;
    if (dotIndex < 0) {
      extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(info.getMimetype());
      if (extension != null)
        extension = "." + extension;
      else
        // 拡張子が取得できなかったらファイル名決定失敗
        return null;
    } else {
      extension = filename.substring(dotIndex);
      filename = filename.substring(0, dotIndex);
    }

    // 保存先ディレクトリ決定
    String dir = getDownloadDirPath();
    // 既存ファイルと重複しない形でファイル名を決定
    String savePath = createUniqueFilename(dir + File.separator + filename, extension);
    // May be null when every numbered name is taken.
    return savePath;
  }

  /**
   * 引数IDからファイル名を検索して返却する。
   * @param _id ファイルのID
   * @return ダウンロード領域に保存されるファイル名
   */
  private String getFileNameFromDownloadDb(int _id){
    String filename;
    String where = DownloadProvider.DOWNLOAD_COLUMN__ID + " == " + _id;
    Cursor c = getContentResolver().query(DownloadProvider.DOWNLOAD_URI, DownloadProvider.DOWNLOAD_PROJECTION, where, null,null);
    try{
      // Expects a row with this _id; its file name is returned.
      c.moveToFirst();
      filename = c.getString(DownloadProvider.DOWNLOAD_FILENAME_INDEX);
    }finally{
      c.close();
    }
    return filename;
  }

  //================================================= private method ====================================

  /**
   * DB上でダウンロード中のままのデータについて、ダウンロードを再開する。
   */
  private void resumeRestData() {
        NotificationManager nm = (NotificationManager)context_.getSystemService(Context.NOTIFICATION_SERVICE);
    Cursor c = getContentResolver().query(DownloadProvider.DOWNLOAD_URI, DownloadProvider.DOWNLOAD_PROJECTION, null,null,null);
    // A null cursor ends the resume with nothing restarted.
    if(c == null)
      return;
    try{
        c.moveToFirst();
    for(int i = 0; i < c.getCount(); i++){
      //ダウンロード完了判定
      int downState = c.getInt(DownloadProvider.DOWNLOAD_STATE_INDEX);
        // 1 is the value of DOWNLOAD_STATE_DOWNLOADING, the column default for rows not yet
        // completed.
        if(downState==1){
          //Notificationのキャンセル
          nm.cancel(c.getInt(DownloadProvider.DOWNLOAD__ID_INDEX));
          // The old notification, keyed by the row _id, is cancelled first; user agent and
          // Content-Disposition are not stored, so they are passed as null.
          resumeDownload(c.getInt(DownloadProvider.DOWNLOAD__ID_INDEX), c.getString(DownloadProvider.DOWNLOAD_URL_INDEX), null, null, c.getString(DownloadProvider.DOWNLOAD_MIMETYPE_INDEX), c.getLong(DownloadProvider.DOWNLOAD_CONTENTLENGTH_INDEX), c.getString(DownloadProvider.DOWNLOAD_FILENAME_INDEX), c.getString(DownloadProvider.DOWNLOAD_ETAG_INDEX));
        }
      c.moveToNext();
    }
    }finally{
    //カーソルの終了
    c.close();
    }
  }

  /**
   *  DLするURLのスキームがhttpかhttpsの場合のみtrueを返す。
   * @param url DLするurl
   * @return ダウンロード可能ならtrue
   */
  private boolean isDownloadableUrl(String url){
    return (URLUtil.isHttpUrl(url)||URLUtil.isHttpsUrl(url));
  }

  /**
   * SDカードアクセスが出来ない場合エラーダイアログをだす。
   * @param filename 保存ファイル名
   */
  private void showSdCardErrorDialog(String filename){
    String path;
    int titleId;

    // MEDIA_SHARED means the card is shared over USB, so a busy message without the file name is
    // shown; any other state that reached here gets the no-SD-card message with the name.
    if(Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)){
      path = context_.getString(R.string.download_sdcard_busy_dlg_msg);
      titleId = R.string.download_sdcard_busy_dlg_title;
    }else{
      path = context_.getString(R.string.download_no_sdcard_dlg_msg, filename);
      titleId = R.string.download_no_sdcard_dlg_title;
    }
    showErrorMessageDialog(titleId,path);
  }

  /**
   * ダウンロードキャンセル処理
   * @param cancelId キャンセルするDLアイテムのID
   * @param cancelAll 実行中のDLアイテム全てをキャンセルする時true
   */
  private void cancelDownloadItem(int cancelId, boolean cancelAll){

    Iterator<DownloadInfo> itr = list_.iterator();
    while(itr.hasNext()){
      DownloadInfo temp = itr.next();
      if(cancelAll || (temp.getId() == cancelId)){
        // A match is set to CANCEL and its notification, which uses the same id, is cleared before
        // it leaves list_.
        temp.transState(DownloadInfo.State.CANCEL);
        //Notificationのキャンセル
        NotificationManager nm = (NotificationManager)context_.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(temp.getId());
        itr.remove(); //itrのremoveを使わないとConcurrentModificationExceptionを起こす。
        // A single cancel stops at the first match; cancel-all keeps going and empties the list.
        if(!cancelAll) break;
      }
    }
  }

  /**
   * 指定されたIntentを PendingIntent 経由で送信し、Activityを起動します。
   */
  private void startPendingActivity(Intent remoteIntent)
  {
    // NEW_TASK lets the activity start from a non-Activity context, and together with
    // MULTIPLE_TASK each dialog opens in its own task.
    remoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and makes
    // a new one, so the extras sent are this intent's.
    PendingIntent pendingIntent = PendingIntent.getActivity(context_, 0, remoteIntent,
      PendingIntent.FLAG_CANCEL_CURRENT);
    try {
      pendingIntent.send();
    } catch(PendingIntent.CanceledException e) {
      // A cancelled PendingIntent is only logged; no dialog appears.
      Log.e(LOGTAG, "download error: " + e.toString());
    }
  }

  /**
   * ダウンロードファイル名を生成する。<br>
   * filename + sub + extname<br>
   * ファイル名は末尾に"-1"、"-2"と数値をつけて他ファイルと重複しないようにする。
   * @param filename 保存ファイル名
   * @param extname 拡張子
   * @return 保存ファイルのフルパス "filename + sub + extname"。決定できなければnull
   */
  private static String createUniqueFilename(String filename, String extname) {
    String full = filename + extname;

    // The plain name is returned when no file by that name exists; nothing is created on disk
    // here.
    File file = new File(full);
    if (file.exists()) {
      String subname = filename + "-";

      // Tries "name-1" up to "name-998" in order; e.g. with report.pdf and report-1.pdf present it
      // returns ".../report-2.pdf", and if all exist the result is null.
      for (int sub = 1; sub < DOWNLOAD_ID_MAX; sub++) {
        full = subname + sub + extname;

        File subfile = new File(full);
        if (!subfile.exists()) {
          return full;
        }
      }
      return null;
    } else {
      return full;
    }
  }

  /**
   * DLファイルを保存するContentProviderを取得する
   * @return ContentResolver
   */
  private ContentResolver getContentResolver(){
    return context_.getContentResolver();
  }

}
