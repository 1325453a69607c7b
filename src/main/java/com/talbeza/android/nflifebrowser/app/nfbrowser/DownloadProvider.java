/*
 * Stores one row per download in an SQLite table behind a ContentProvider at DOWNLOAD_URI. The
 * UriMatcher accepts the whole collection and a single numeric id; toWhereClause turns an id URI
 * into an _id condition joined to any caller selection, and every other URI throws. Delete, insert
 * and update notify observers of the URI, and queries register their cursor on it. The state
 * column defaults to downloading, and upgrades from versions below 3 rebuild the table keeping old
 * rows as completed.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.talbeza.android.nflifebrowser.util.Log;

import java.util.ArrayList;

/**
 * ダウンロードデータの
 * DB保存、読み出しを行うContentProviderです。
 *
 */
public class DownloadProvider extends ContentProvider{

  //AndroidManifestと合わせること
  public static final String AUTHORITY = "com.talbeza.android.nflifebrowser.downloadprovider.lite";
  /**
   * Matched by URI_MATCHER as DOWNLOADS; appending an id addresses a single row.
   */
  public static final Uri DOWNLOAD_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

  private static final int DATABASE_VERSION    = 3;
  private static final String DATABASE_NAME     = "donwload.db";
  public static final String DOWNLOAD_TABLE = "downloads";

  //DBに登録するステータス
  public static final int DOWNLOAD_STATE_DONE = 0;  //ダウンロードが完了したもの
  /**
   * Also the column default in onCreate, so a row inserted without a state counts as downloading.
   */
  public static final int DOWNLOAD_STATE_DOWNLOADING = 1;  //ダウンロード中のもの

  //DBのカラムのIndexを示す
  public static final int DOWNLOAD__ID_INDEX = 0;
  /**
   * Each index is the column's position in DOWNLOAD_PROJECTION, so both must change together, and
   * cursors read with these indexes must be queried with that projection.
   */
  public static final int DOWNLOAD_FILENAME_INDEX = 1;
  public static final int DOWNLOAD_FILESIZE_INDEX = 2;
  public static final int DOWNLOAD_MIMETYPE_INDEX = 3;
  public static final int DOWNLOAD_STATE_INDEX = 4;
  public static final int DOWNLOAD_URL_INDEX  = 5;
  public static final int DOWNLOAD_CONTENTLENGTH_INDEX = 6;
  public static final int DOWNLOAD_ETAG_INDEX = 7;

  private static final int DOWNLOADS = 1;
  private static final int DOWNLOAD_ID = 2;
  private static final UriMatcher URI_MATCHER;

  //DBのカラム名
  public static final String DOWNLOAD_COLUMN__ID = "_id";
  public static final String DOWNLOAD_COLUMN_FILENAME = "filename";
  public static final String DOWNLOAD_COLUMN_FILESIZE = "filesize";
  public static final String DOWNLOAD_COLUMN_MIMETYPE = "mimetype";
  public static final String DOWNLOAD_COLUMN_STATE    = "state";
  public static final String DOWNLOAD_COLUMN_URL      = "url";
  public static final String DOWNLOAD_COLUMN_CONTENTLENGTH = "contentlength";
  public static final String DOWNLOAD_COLUMN_ETAG = "etag";

  /**
   * Column order here fixes the index constants above.
   */
  public static final String[] DOWNLOAD_PROJECTION = new String[]{DOWNLOAD_COLUMN__ID, DOWNLOAD_COLUMN_FILENAME, DOWNLOAD_COLUMN_FILESIZE, DOWNLOAD_COLUMN_MIMETYPE,DOWNLOAD_COLUMN_STATE, DOWNLOAD_COLUMN_URL, DOWNLOAD_COLUMN_CONTENTLENGTH, DOWNLOAD_COLUMN_ETAG};

  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI(AUTHORITY,"downloads",DOWNLOADS); //URIとしてマッチさせる識別子
    // "#" matches only digits, so downloads/12 is DOWNLOAD_ID and downloads/abc matches nothing.
    URI_MATCHER.addURI(AUTHORITY,"downloads/#", DOWNLOAD_ID);
  }

  private DatabaseHelper dbHelper_;


  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    SQLiteDatabase db = dbHelper_.getWritableDatabase();
    // An unknown URI throws from toWhereClause before anything is deleted; observers are notified
    // even when no row matched.
    int result = db.delete(DOWNLOAD_TABLE, toWhereClause(where, uri), whereArgs);

    //変更の通知
    getContext().getContentResolver().notifyChange(uri,null);
    return result;
  }

  @Override
  public String getType(Uri uri) {
    String type;
    switch(URI_MATCHER.match(uri)){
    case DOWNLOADS:
      type = "vnd.android.cursor.dir/download"; //複数のデータが返る
      break;
    case DOWNLOAD_ID:
      type = "vnd.android.cursor.item/download"; //単独のデータが返る
      break;
    default:
      throw new IllegalArgumentException("Unknown URI" + uri);
    }
    return type;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Only the collection URI may be inserted into; an id URI throws.
    if(URI_MATCHER.match(uri)!=DOWNLOADS){
      throw new IllegalArgumentException("Unknown URI" + uri);
    }
    //DBへの追加
    SQLiteDatabase db = dbHelper_.getWritableDatabase();
    long rowID = db.insert(DOWNLOAD_TABLE, "NULL", values);
    Log.i("tag", "id"+rowID);
    // SQLiteDatabase.insert returns -1 on failure, which ends in the SQLException below.
    if(rowID > 0){
      // The returned Uri ends with the new row id, which DownloadManager.insertDownloadDb parses
      // back out.
      Uri resultUri = ContentUris.withAppendedId(DOWNLOAD_URI, rowID);
      //Notify
      getContext().getContentResolver().notifyChange(resultUri, null);
    return resultUri;
    }
    throw new SQLException("Failed to insert row into "+uri);
  }

  @Override
  public boolean onCreate() {

    dbHelper_ = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sort) {// Queryの実装
    Cursor result = null;
    SQLiteDatabase db = dbHelper_.getReadableDatabase();

    // For an id URI the selection is narrowed to that row; an unknown URI throws.
    Cursor c = db.query(DOWNLOAD_TABLE, projection, toWhereClause(selection, uri), selectionArgs, null, null, sort, null);
    if(c!=null){
      //クエリー結果への変更を監視できるよう通知URIを設定する
      c.setNotificationUri(getContext().getContentResolver(), uri);

      result = c;
    }
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    SQLiteDatabase db = dbHelper_.getWritableDatabase();
    // An id URI limits the update to that row, still combined with any selection given.
    int result = db.update(DOWNLOAD_TABLE, values, toWhereClause(selection,uri), selectionArgs);

    //Notify
    getContext().getContentResolver().notifyChange(uri, null);

    return result;
  }

  /**
   * For downloads/5 with where "state = 0" the result is "( state = 0 ) AND _id = 5"; with an
   * empty where it is "_id = 5"; for the collection URI the where comes back unchanged. Segment 1
   * is the id because segment 0 is "downloads".
   */
  private String toWhereClause(String where, Uri uri){
    switch(URI_MATCHER.match(uri)){
    case DOWNLOAD_ID:
      StringBuilder sb = new StringBuilder();
      // 既存の条件があればIDの条件とANDで結合する
      if (!TextUtils.isEmpty(where)) {
        sb.append("( ").append(where).append(" ) AND ");
      }
      where = sb
      .append( DOWNLOAD_COLUMN__ID)
      .append(" = ")
      .append(uri.getPathSegments().get(1))
      .toString();
      break;
    case DOWNLOADS:
      break;
    default:
      throw new IllegalArgumentException("Unknown URI" + uri);
    }
    return where;
  }

  /**
   * ContentProvider用のDBヘルパー
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context){
      // Raising DATABASE_VERSION makes existing databases go through onUpgrade.
      super(context, DATABASE_NAME, null,DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
      //downloadsテーブルの作成
      db.execSQL("CREATE TABLE " + DOWNLOAD_TABLE + "("
          + DOWNLOAD_COLUMN__ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + DOWNLOAD_COLUMN_FILENAME + " TEXT,"
          + DOWNLOAD_COLUMN_FILESIZE + " LONG,"
          + DOWNLOAD_COLUMN_MIMETYPE + " TEXT,"
          + DOWNLOAD_COLUMN_STATE + " INTEGER DEFAULT 1, "
          + DOWNLOAD_COLUMN_URL + " TEXT,"
          + DOWNLOAD_COLUMN_CONTENTLENGTH + " LONG,"
          + DOWNLOAD_COLUMN_ETAG + " TEXT" + ");");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
      // upgrading
      if (oldVer < 3) {
        // 前のバージョンの情報を移管します
        final String PROJECTION[] = {
          DOWNLOAD_COLUMN__ID,
          DOWNLOAD_COLUMN_FILENAME,
          DOWNLOAD_COLUMN_FILESIZE,
          DOWNLOAD_COLUMN_MIMETYPE
        };

        // Only the four columns of the older table are copied; versions 3 and later skip this
        // whole block.
        Cursor c = db.query(DOWNLOAD_TABLE, PROJECTION, null, null, null, null, null);
        ArrayList<DownloadListItemData> newTemp = new ArrayList<DownloadListItemData>();
        try{
          c.moveToFirst();
          for(int i = 0; i < c.getCount(); i++){
              DownloadListItemData itemData = new DownloadListItemData(c.getInt(0), c.getString(1), c.getLong(2),c.getString(3));
              newTemp.add(itemData);
          c.moveToNext();
          }
        }finally{
          c.close();
        }

        // DB破棄
        db.execSQL("drop table if exists " + DOWNLOAD_TABLE);
        // DB再作成
        onCreate(db);
        // 中身を戻します。
        ContentValues cv = new ContentValues();

        for(DownloadListItemData data : newTemp){
        cv.clear();
        // Copied rows keep their old _id values.
        cv.put(DOWNLOAD_COLUMN__ID, data.getId());
        cv.put(DOWNLOAD_COLUMN_FILENAME, data.getFileName());
        cv.put(DOWNLOAD_COLUMN_FILESIZE, data.getFileSize());
        cv.put(DOWNLOAD_COLUMN_MIMETYPE, data.getMimeType());
        // Copied rows are marked done with contentlength 0 and no url or etag, so resumeRestData
        // never restarts them.
        cv.put(DOWNLOAD_COLUMN_STATE, DOWNLOAD_STATE_DONE);
        cv.put(DOWNLOAD_COLUMN_CONTENTLENGTH, 0);

        db.insert(DOWNLOAD_TABLE, null, cv);
        }
      }
    }
  }
}
