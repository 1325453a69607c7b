/*
 * Stores scraps and scrapbooks in an SQLite database and exposes them as a ContentProvider,
 * mapping four content URI patterns onto two tables. Each query, insert, update and delete
 * resolves its table through getTableName, and for single-row URIs toWhereClause adds an _id
 * condition to the caller's selection. Every write notifies the content resolver, and query
 * registers its cursor on the request URI, so observers of that URI hear about changes. dbHelper_
 * is set in onCreate, which runs before any other call, and the tables are created the first time
 * the database is opened.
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

public class ScrapProvider extends ContentProvider
{
    /** データベース */
    public static final String DATABASE_NAME = "scrap.db";
    /** データベースバージョン */
    private static final int DATABASE_VERSION = 1;

    //コンテントプロバイダー
    public static final String AUTHORITY = "com.talbeza.android.nflifebrowser.scrapprovider.lite";
    /**
     * insert builds returned row URIs from these base URIs by appending the new row id.
     */
    public static final Uri SCRAPS_URI = Uri.parse("content://" + AUTHORITY + "/scraps");
    public static final Uri SCRAPBOOKS_URI = Uri.parse("content://" + AUTHORITY + "/scrapbooks");

    // テーブル名
    public static final String SCRAP_TABLE = "scraps";
    public static final String SCRAPBOOK_TABLE = "scrapbooks";

    // Scarpテーブルカラム名
    public static final String SCRAPS_COLUMN__ID = "_id";
    public static final String SCRAPS_COLUMN_IMAGE = "image";
    public static final String SCRAPS_COLUMN_PAGE_TITLE = "page_title";
    public static final String SCRAPS_COLUMN_PAGE_URL = "page_url";
    public static final String SCRAPS_COLUMN_CREATED = "created";
    public static final String SCRAPS_COLUMN_SCRAPBOOK = "scrapbook";
    /**
     * x, y and z_index default to 0 when an insert leaves them out, while width and height have no
     * default and stay null.
     */
    public static final String SCRAPS_COLUMN_X = "x";
    public static final String SCRAPS_COLUMN_Y = "y";
    public static final String SCRAPS_COLUMN_WIDTH = "width";
    public static final String SCRAPS_COLUMN_HEIGHT = "height";
    public static final String SCRAPS_COLUMN_Z_INDEX = "z_index";

    // ScrapBookテーブルカラム名
    public static final String SCRAPBOOKS_COLUMN__ID = "_id";
    public static final String SCRAPBOOKS_COLUMN_TITLE = "title";
    public static final String SCRAPBOOKS_COLUMN_THUMBNAIL = "thumbnail";
    public static final String SCRAPBOOKS_COLUMN_CREATED = "created";
    public static final String SCRAPBOOKS_COLUMN_UPDATED = "updated";
    public static final String SCRAPBOOKS_COLUMN_SHARE = "share";

    // URIマッチャ
    private static final int SCRAPS = 1;
    private static final int SCRAPS_ID = 2;
    private static final int SCRAPBOOKS = 3;
    private static final int SCRAPBOOKS_ID = 4;

    // URIマッチャ
    private static final UriMatcher URI_MATCHER;

    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "scraps", SCRAPS);
        // "#" matches only a numeric segment, so toWhereClause can put the id into SQL without
        // quoting it, and a URI such as scraps/abc matches nothing.
        URI_MATCHER.addURI(AUTHORITY, "scraps/#", SCRAPS_ID);
        URI_MATCHER.addURI(AUTHORITY, "scrapbooks", SCRAPBOOKS);
        URI_MATCHER.addURI(AUTHORITY, "scrapbooks/#", SCRAPBOOKS_ID);
    }

    /** DatabaseHelper */
    private DatabaseHelper dbHelper_;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // With a collection URI and a null selection, SQLiteDatabase.delete has no where clause
        // and removes every row in the table; with scraps/5 it removes only the row whose _id is
        // 5.
        SQLiteDatabase sqlDB = dbHelper_.getWritableDatabase();
        String table = getTableName(uri);
        int count = sqlDB.delete(table, toWhereClause(selection, uri), selectionArgs);
        // 変更を他のオブザーバにも通知
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String type;
        // Returns a directory MIME type for collection URIs and an item type for URIs ending in an
        // id.
        switch (URI_MATCHER.match(uri))
        {
            case SCRAPS:
                type = "vnd.android.cursor.dir/scrap";
                break;

            case SCRAPS_ID:
                type = "vnd.android.cursor.item/scrap";
                break;

            case SCRAPBOOKS:
                type = "vnd.android.cursor.dir/scrapbook";
                break;

            case SCRAPBOOKS_ID:
                type = "vnd.android.cursor.item/scrapbook";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri uri2;
        // Only collection URIs are accepted here; an id URI such as scraps/5 falls to the default
        // case and throws.
        int uriMatch = URI_MATCHER.match(uri);
        switch (uriMatch)
        {
            case SCRAPS:
                uri2 = SCRAPS_URI;
                break;

            case SCRAPBOOKS:
                uri2 = SCRAPBOOKS_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        SQLiteDatabase sqlDB = dbHelper_.getWritableDatabase();
        String table = getTableName(uri);
        long rowId = sqlDB.insert(table, "NULL", values);
        // Only a positive row id counts as success; SQLiteDatabase.insert returns -1 when the row
        // cannot be written, for example when a not-null column such as created is missing, and
        // that leads to the SQLException below.
        if (0 < rowId)
        {
            Uri rowUri = ContentUris.withAppendedId(uri2, rowId);
            // 変更を他のオブザーバにも通知
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate()
    {
        // Only the helper is built here; the database file is opened on the first
        // getReadableDatabase or getWritableDatabase call, which runs DatabaseHelper.onCreate if
        // the tables do not exist yet.
        dbHelper_ = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        // クエリー実行
        SQLiteDatabase sqlDB = dbHelper_.getReadableDatabase();
        String table = getTableName(uri);
        // No grouping, having clause or limit is applied; projection and sortOrder pass through
        // unchanged.
        Cursor cursor = sqlDB.query(table, projection, toWhereClause(selection, uri),
                selectionArgs, null, null, sortOrder, null);
        if (cursor != null)
        {
            // オブザーバ登録
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        SQLiteDatabase sqlDB = dbHelper_.getWritableDatabase();
        String table = getTableName(uri);
        int count = sqlDB.update(table, values, toWhereClause(selection, uri), selectionArgs);
        // The change is announced even when count is 0 and no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * URIからテーブル名を取得します。
     * @param uri URI
     * @return テーブル名
     */
    private String getTableName(Uri uri)
    {
        String table;
        // Collection and id URIs for the same kind share one table.
        switch (URI_MATCHER.match(uri))
        {
            case SCRAPS:
            case SCRAPS_ID:
                table = SCRAP_TABLE;
                break;

            case SCRAPBOOKS:
            case SCRAPBOOKS_ID:
                table = SCRAPBOOK_TABLE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return table;
    }

    /**
     * セレクションをSQL文に利用可能なものに変換します。
     * @param selection セレクション
     * @param uri URI
     * @return SQL文に利用可能なセレクション
     */
    private String toWhereClause(String selection, Uri uri)
    {
        // Collection URIs return the caller's selection unchanged, including null.
        switch (URI_MATCHER.match(uri))
        {
            case SCRAPS:
            case SCRAPBOOKS:
                break;

            case SCRAPS_ID:
            case SCRAPBOOKS_ID:
                StringBuilder where = new StringBuilder();
                // For selection "title = ?" and URI scrapbooks/3 the result is "( title = ? ) AND
                // _id = 3"; a null or empty selection gives just "_id = 3".
                if (!TextUtils.isEmpty(selection))
                {
                    where.append("( ").append(selection).append(" ) AND ");
                }
                where.append("_id = ").append(uri.getPathSegments().get(1));
                selection = where.toString();
                break;

            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return selection;
    }

    /**
     * SQLite接続用ヘルパーです。
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            // SQLiteOpenHelper calls onUpgrade only when DATABASE_VERSION is higher than the
            // version stored in scrap.db.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // image and created are not null, so an insert of a scrap without them fails;
            // scrapbook holds the scrapbook id as a plain integer, with no foreign key declared.
            db.execSQL("create table " + SCRAP_TABLE + " ("
                    + SCRAPS_COLUMN__ID     + " integer primary key, "
                    + SCRAPS_COLUMN_IMAGE   + " blob not null, "
                    + SCRAPS_COLUMN_PAGE_TITLE + " text, "
                    + SCRAPS_COLUMN_PAGE_URL + " text, "
                    + SCRAPS_COLUMN_CREATED + " long not null, "
                    + SCRAPS_COLUMN_SCRAPBOOK + " integer, "
                    + SCRAPS_COLUMN_X       + " integer default 0, "
                    + SCRAPS_COLUMN_Y       + " integer default 0, "
                    + SCRAPS_COLUMN_WIDTH   + " integer, "
                    + SCRAPS_COLUMN_HEIGHT  + " integer, "
                    + SCRAPS_COLUMN_Z_INDEX + " integer default 0"
                    + ");");

            // created and updated are required, thumbnail starts as null, and share defaults to 0.
            db.execSQL("create table " + SCRAPBOOK_TABLE + " ("
                    + SCRAPBOOKS_COLUMN__ID         + " integer primary key, "
                    + SCRAPBOOKS_COLUMN_TITLE       + " text, "
                    + SCRAPBOOKS_COLUMN_THUMBNAIL   + " blob default null, "
                    + SCRAPBOOKS_COLUMN_CREATED     + " long not null, "
                    + SCRAPBOOKS_COLUMN_UPDATED     + " long not null, "
                    + SCRAPBOOKS_COLUMN_SHARE       + " integer default 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // データベースバージョンアップ時の処理。現状はバージョン1のみのため処理はなし。
        }
    }
}
