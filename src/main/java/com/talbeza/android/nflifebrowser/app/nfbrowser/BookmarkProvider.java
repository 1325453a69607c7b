/*
 * Serves three SQLite tables (bookmarks, history and tags) to other components through content
 * URIs under AUTHORITY. Query, insert, update and delete each pass the incoming URI to
 * makeTableNameAndWhere to get a table name and WHERE clause, then run the matching SQLiteDatabase
 * call. Insert sends a change notification only after a row is added; update and delete always
 * send one; query registers its cursor for them. The helper is built in onCreate, so the other
 * methods depend on onCreate having run first. Each table-creation method drops its table before
 * creating it, so a new database starts with empty bookmarks and history and eight blank tags.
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
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.talbeza.android.nflifebrowser.util.Log;

public class BookmarkProvider extends ContentProvider {

	/** データベースのバージョン */
	private static final int VERSION = 3;
	/** 認識情報 */
	public static final String AUTHORITY =
			"com.talbeza.android.nflifebrowser.bookmarkprovider.lite";
	/** データベース名 */
	public static final String DATABASE_NAME = "bookmark.db";
	/** ブックマークのテーブル名 */
	public static final String BOOKMARK_TABLE = "bookmarks";
	/** 履歴のテーブル名 */
	public static final String HISTORY_TABLE = "history";
	/** ブックマークのタグのテーブル名 */
	public static final String TAG_TABLE = "tag";
	/** ブックマークのID */
	public static final String COLUMN__ID = "_id";
	/** ブックマークのタイトル */
	public static final String COLUMN_TITLE = "title";
	/** ブックマークのURL */
	public static final String COLUMN_URL = "url";
	/** 履歴の訪問回数 */
	public static final String COLUMN_VISITS = "visits";
	/** 履歴の最終アクセス日時 */
	public static final String COLUMN_DATE = "date";
	/** 履歴の作成時間 */
	public static final String COLUMN_CREATED = "created";
	/** 履歴のサムネイル画像 */
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	/** ブックマークのfavicon */
	public static final String COLUMN_FAVICON = "favicon";
	/** ブックマークの種類 */
	public static final String COLUMN_TYPE = "type";
	/** ブックマークのタグID */
	public static final String COLUMN_TAG_ID = "tagid";
	/** ブックマークのタグ名 */
	public static final String COLUMN_TAG_TEXT = "tag";
	/** CONTENT_URI生成用の文字列 */
	public static final Uri BOOKMARKS_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
	public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");
	public static final Uri TAG_URI = Uri.parse("content://" + AUTHORITY + "/tag");
	/** ブックマークのタグの数 */
	public static final int _TAG_COUNT = 8;
	/** ログ出力用の文字列 */
	private static final String LOGTAG = "nfb";
	/** URIマッチング用IDのベース */
	private static final int URI_MATCH_BOOKMARKS = 0;
	/**
	 * Match codes returned by URI_MATCHER; the two _ID codes match a trailing numeric segment and
	 * make makeTableNameAndWhere add an _id condition.
	 */
	private static final int URI_MATCH_BOOKMARK_ID = 1;
	private static final int URI_MATCH_HISTORY = 2;
	private static final int URI_MATCH_HISTORY_ID = 3;
	private static final int URI_MATCH_TAG = 4;
	/** BookmarkListのタイプID */
	public static final int BOOKMARK_TYPE = 1;
	public static final int HISTORY_TYPE = 2;

	/**
	 * Built with NO_MATCH, so any unregistered path returns -1 and reaches the default branches
	 * that throw IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER;
	/**
	 * Hold the same values as BOOKMARKS_URI, HISTORY_URI and TAG_URI; insert appends the new row
	 * id to these to build the URI it returns.
	 */
	private static Uri BOOKMARK_CONTENT_URI = null; // CONTENT_URIの生成用
	private static Uri HISTORY_CONTENT_URI = null;
	private static Uri TAG_CONTENT_URI = null;

	static {
		// それぞれのURIにIDを設定
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, BOOKMARK_TABLE, URI_MATCH_BOOKMARKS);
		// "#" matches digits only: bookmarks/42 gives URI_MATCH_BOOKMARK_ID, while bookmarks/abc
		// matches nothing.
		URI_MATCHER.addURI(AUTHORITY, BOOKMARK_TABLE + "/#", URI_MATCH_BOOKMARK_ID);
		URI_MATCHER.addURI(AUTHORITY, HISTORY_TABLE, URI_MATCH_HISTORY);
		URI_MATCHER.addURI(AUTHORITY, HISTORY_TABLE + "/#", URI_MATCH_HISTORY_ID);
		// Only the collection path is registered for tags, so a URI such as tag/3 is rejected by
		// every provider method.
		URI_MATCHER.addURI(AUTHORITY, TAG_TABLE, URI_MATCH_TAG);
		// CONTENT_URIを生成
		BOOKMARK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
		HISTORY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/history");
		TAG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tag");
	}

	/** データベース操作用DatabaseHelperクラス */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// A null factory selects the default cursor; a database file with a version below
			// VERSION makes the framework call onUpgrade.
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// テーブル作成
			createBookmarkTable(db);
			createHistoryTable(db);
			createBookmarkTagTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOGTAG, "BookmarkProvider.Upgrade from " + oldVersion + " to " + newVersion);
			// バージョン3未満からのアップグレード時は全テーブルを作り直す
			if (oldVersion < 3) {
				// Each create method drops its table first, so upgrading from version 1 or 2
				// discards all stored history, bookmarks and tags; upgrades from 3 onward change
				// nothing.
				createHistoryTable(db);
				createBookmarkTable(db);
				createBookmarkTagTable(db);
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// For a collection URI with a null selection, the WHERE clause is null and
		// SQLiteDatabase.delete removes every row in the table.
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		String[] params = makeTableNameAndWhere(uri, selection);
		int count = db.delete(params[0], params[1], selectionArgs);
		// Observers of this URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Each collection URI maps to a cursor.dir type and each id URI to a cursor.item type;
		// anything else throws.
		int uriMatch = URI_MATCHER.match(uri);
		switch (uriMatch) {
		case URI_MATCH_BOOKMARKS:
			type = "vnd.android.cursor.dir/bookmark";
			break;
		case URI_MATCH_BOOKMARK_ID:
			type = "vnd.android.cursor.item/bookmark";
			break;
		case URI_MATCH_HISTORY:
			type = "vnd.android.cursor.dir/history";
			break;
		case URI_MATCH_HISTORY_ID:
			type = "vnd.android.cursor.item/history";
			break;
		case URI_MATCH_TAG:
			type = "vnd.android.cursor.dir/tag";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri contentUri = null;
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		// Insert ignores selections, so params[1] is an "_id = N" clause for an id URI and null
		// otherwise, and it is passed to insert as its nullColumnHack argument.
		String[] params = makeTableNameAndWhere(uri, null);
		long rowId = db.insert(params[0], params[1], values);
		// Only a positive row id counts as success; the -1 that insert returns on failure, and
		// also 0, fall through to the SQLException.
		if (rowId > 0) {
			if (HISTORY_TABLE.equals(params[0])) {
				contentUri = ContentUris.withAppendedId(HISTORY_CONTENT_URI, rowId);
			} else if (BOOKMARK_TABLE.equals(params[0])) {
				contentUri = ContentUris.withAppendedId(BOOKMARK_CONTENT_URI, rowId);
			} else if (TAG_TABLE.equals(params[0])) {
				contentUri = ContentUris.withAppendedId(TAG_CONTENT_URI, rowId);
			} else {
				Log.e(LOGTAG, "Unkown table name: " + params[0]);
				return null;
			}
			// Observers get the new row's URI, for example history/15, rather than the URI the
			// caller passed in.
			getContext().getContentResolver().notifyChange(contentUri, null);
			return contentUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened, and created or upgraded, on the
		// first getReadableDatabase or getWritableDatabase call.
		dbHelper_ = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// SQL文生成
		String[] params = makeTableNameAndWhere(uri, selection);
		qb.setTables(params[0]);
		// 問い合わせ実行
		c = db.query(params[0], projection, params[1], selectionArgs, null, null, sortOrder, null);
		if(c != null) {
			// The cursor then refreshes its observers when notifyChange is called for this URI, as
			// update and delete do.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String[] params = makeTableNameAndWhere(uri, selection);
		int ret = db.update(params[0], values, params[1], selectionArgs);
		// As in delete, the notification is sent even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return ret;
	}

	/**
	 * historyテーブルを作成する
	 * @param db
	 */
	private static void createHistoryTable(SQLiteDatabase db) {
		// 作成済みの場合に備えて一旦削除
		db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
		// テーブル作成
		String HISTORY_SQL =
				"CREATE TABLE " + HISTORY_TABLE + " (" +
				COLUMN__ID + " INTEGER PRIMARY KEY," +
				COLUMN_TITLE + " TEXT," +
				COLUMN_URL + " TEXT," +
				COLUMN_VISITS + " INTEGER," +
				COLUMN_DATE + " LONG," +
				COLUMN_CREATED + " LONG," +
				COLUMN_TYPE + " INTEGER," +
				COLUMN_THUMBNAIL + " BLOB DEFAULT NULL," +
				COLUMN_FAVICON + " TEXTBLOB DEFAULT NULL," +
				COLUMN_TAG_ID + " INTEGER" +
				");";
		// SQLite gives the LONG columns NUMERIC affinity and the TEXTBLOB column TEXT affinity,
		// because that type name contains TEXT.
		db.execSQL(HISTORY_SQL);
	}

	/**
	 * ブックマークテーブルを作成する
	 * @param db
	 */
	private static void createBookmarkTable(SQLiteDatabase db) {
		// 作成済みの場合に備えて一旦削除
		db.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE);
		// テーブル作成
		String BOOKMARK_SQL =
				"CREATE TABLE " + BOOKMARK_TABLE + " (" +
				COLUMN__ID + " INTEGER PRIMARY KEY," +
				COLUMN_TITLE + " TEXT," +
				COLUMN_URL + " TEXT," +
				COLUMN_VISITS + " INTEGER," +
				COLUMN_DATE + " LONG," +
				COLUMN_CREATED + " LONG," +
				COLUMN_TYPE + " INTEGER," +
				COLUMN_THUMBNAIL + " BLOB DEFAULT NULL," +
				COLUMN_FAVICON + " TEXTBLOB DEFAULT NULL," +
				COLUMN_TAG_ID + " INTEGER" +
				");";
		// The schema is column-for-column the same as history, so the same COLUMN_ constants read
		// rows from either table.
		db.execSQL(BOOKMARK_SQL);
	}

	/**
	 * ブックマークタグテーブルを作成
	 * @param db
	 */
	private static void createBookmarkTagTable(SQLiteDatabase db) {
		// 作成済みの場合に備えて一旦削除
		db.execSQL("DROP TABLE IF EXISTS " + TAG_TABLE);
		// テーブル作成
		String TAG_SQL =
				"CREATE TABLE " + TAG_TABLE + " (" +
				COLUMN__ID + " INTEGER PRIMARY KEY," +
				COLUMN_TAG_TEXT + " TEXT" +
				");";
		db.execSQL(TAG_SQL);
		// 初期の8レコード(タグ名なし)を追加
		ContentValues values = new ContentValues();
		// One ContentValues object is reused: each pass overwrites _id and tag, producing rows
		// with _id 0 through 7 and null tag text.
		for(int i = 0; i < _TAG_COUNT; i++) {
			values.put(COLUMN__ID, i);
			String tag = null;
			values.put(COLUMN_TAG_TEXT, tag);
			// The row id returned by insert is ignored, so a failed seed row goes unreported.
			db.insert(TAG_TABLE, null, values);
		}
	}

	/**
	 * テーブル名とwhere句を生成
	 * @param uri
	 * @return String[0] = テーブル名
	 * 			String[1] = where句
	 */
	private String[] makeTableNameAndWhere(Uri uri, String selection) {
		int uriType = URI_MATCHER.match(uri);
		String table = null;
		String where = null;
		String[] ret = new String[2];
		switch(uriType) {
		case URI_MATCH_BOOKMARKS:
		case URI_MATCH_BOOKMARK_ID:
			table = BOOKMARK_TABLE;
			break;
		case URI_MATCH_HISTORY:
		case URI_MATCH_HISTORY_ID:
			table = HISTORY_TABLE;
			break;
		case URI_MATCH_TAG:
			table = TAG_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Unknwon URL " + uri);
		}

		// For id URIs the caller's selection is kept in parentheses: bookmarks/42 with "type = 1"
		// gives "( type = 1 ) AND _id = 42", and with an empty or null selection just "_id = 42".
		if(uriType == URI_MATCH_HISTORY_ID || uriType == URI_MATCH_BOOKMARK_ID) {
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(selection)) {
				sb.append("( " + selection + " ) AND ");
			}
			sb.append(COLUMN__ID + " = " + uri.getPathSegments().get(1));
			where = sb.toString();
		} else {
			where = selection;
		}
		ret[0] = table;
		ret[1] = where;
		return ret;
	}
	/** データベースオブジェクト */
	private DatabaseHelper dbHelper_;
	/** データベースオブジェクトの取得 */
	private DatabaseHelper getDbHelper() {
		// Returns null until onCreate has run.
		return dbHelper_;
	}
}
