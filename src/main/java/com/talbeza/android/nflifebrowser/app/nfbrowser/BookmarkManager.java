/*
 * Keeps an in-memory list of bookmarks that mirrors the rows of the app's bookmark content
 * provider whose type matches the current default type, and sends every create, update and delete
 * through both the provider and that list. initialize must run once before getInstance: it sets
 * the default thumbnail bitmap, builds the singleton and loads the list from the database, while
 * release drops the list and the context. Each change is announced by posting a Runnable to a
 * Handler, so listener callbacks run later on the thread that built the manager. The import paths
 * read the system browser's bookmarks or a locale-chosen asset XML file and pass each URL not yet
 * in the list to create, and a volatile state field lets another thread stop or cancel the system
 * import. Static helpers map tag ids to text and icon resources and scale bitmaps into thumbnails.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages Bookmarks
 */
public class BookmarkManager {
    /**
     * Callbacks arrive through Handler posts, never inside the call that made the change;
     * onBookmarkUpdated receives both the replacement object and the one it replaced in the list.
     */
    public interface OnChangedListener {
        void onBookmarkCreated(BookmarkData newData);
        void onBookmarkUpdated(BookmarkData newData, BookmarkData oldData);
        void onBookmarkDeleted(BookmarkData oldData);
        void onBookmarkFilterChanged();
    }
    
    private static final String LOGTAG = "nfb";
    
    /**
     * Column positions within BOOKMARK_PROJECTION, read by loadFromDb; they must stay in step with
     * the order of that array.
     */
    public static final int BOOKMARK__ID_INDEX = 0;
    public static final int BOOKMARK_TITLE_INDEX = 1;
    public static final int BOOKMARK_URL_INDEX = 2;
    public static final int BOOKMARK_CREATED_INDEX = 3;
    public static final int BOOKMARK_VISITS_INDEX = 4;
    public static final int BOOKMARK_TAG_ID_INDEX = 5;

    // ブックマークとして保存できる最大数
    public static final int MAX_COUNT = 1000;
    
    /**
     * create cuts an over-long title down to 4096 characters but rejects an over-long URL, while
     * update rejects both. The thumbnail and favicon limits are pixel counts (width times height),
     * so a 250x160 thumbnail (40000 pixels) passes and a 201x200 one fails.
     */
    public static final int MAX_URL_LENGTH = 4096;
    public static final int MAX_TITLE_LENGTH = 4096;
    public static final int MAX_TAG_LENGTH = 256;
    public static final int MAX_THUMBNAIL_SIZE = 200 * 200;
    public static final int MAX_FAVICON_SIZE = 128 * 128;

    /**
     * Tag ids run from 0 to 7. Ids 0 (no tag) and 7 (shared by Bluetooth) are fixed, so only ids 1
     * to 6 pass isEditableTag. The three resource arrays below each hold eight entries indexed by
     * these ids.
     */
    public static final int TAG_COUNT = 8;
    public static final int TAG_NO_TAG = 0;
    public static final int TAG_TEXT_INDEX = 1;
    public static final int TAG_SHARED_BY_BLUETOOTH = 7;
    public static final int TAG__ID_INDEX = 0;
    
    /**
     * These values are negative so they cannot clash with tag ids 0 to 7, which getList also
     * accepts as filters.
     */
    public static final int FILTER_TYPE_MOST_VISITED = -1;
    public static final int FILTER_TYPE_REGISTRATION_ORDER = -2;
    public static final int DEFAULT_FILTER_TYPE = FILTER_TYPE_REGISTRATION_ORDER;
    
    /**
     * Values held in importBookmarkState_ and returned by importSystemBookmark.
     */
    public static final int IMPORT_RESULT_OK = 0;
    public static final int IMPORT_RESULT_STOP = 1;
    public static final int IMPORT_RESULT_CANCEL = 2;

    /**
     * The order of these names fixes the BOOKMARK_*_INDEX constants above.
     */
    public static String[] BOOKMARK_PROJECTION = new String[] {
        "_id",
        "title",
        "url",
        "created",
        "visits",
        "tagid"
    };

    /**
     * TAG_TEXT_INDEX (1) selects the "tag" column from this projection.
     */
    public static String[] BOOKMARK_TAG_PROJECTION = new String[] {
        "_id",
        "tag"
    };
    
    /**
     * Set by initialize and cleared by release.
     */
    private static BookmarkManager singleton_;
    
    /**
     * Being a set, registering the same listener twice still delivers each event to it once; the
     * order in which listeners are called is unspecified.
     */
    private Set<OnChangedListener> changedListeners_ = new HashSet<OnChangedListener>();
    /**
     * Cache of provider rows with the current type, filled by loadFromDb and kept in step by
     * create, update, delete and deleteCheckedItems.
     */
    private ArrayList<BookmarkData> allBookmarkList_ = new ArrayList<BookmarkData>();
    private Context context_;
    /**
     * Filter applied by getList() and getCurrentFilterText; it is either a FILTER_TYPE_* value or
     * a tag id.
     */
    private int filterType_ = DEFAULT_FILTER_TYPE;
    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that runs the
     * constructor, and all change events are delivered there.
     */
    private Handler handler_ = new Handler();
    /**
     * Volatile so that a stop or cancel written from another thread is seen by the import loop at
     * its next item.
     */
    private volatile int importBookmarkState_ = IMPORT_RESULT_OK;
    /**
     * Item elements parsed from the asset XML by prepareDefaultBookmarks; it stays null until a
     * parse succeeds.
     */
    private NodeList defaultBookmarks_ = null;

    /**
     * Asset file names chosen by prepareDefaultBookmarks from the default locale.
     */
    private static final String DEFAULT_BOOKMARK_FILE_NAME = "default_bookmark.xml";
    private static final String JAPAN_DEFAULT_BOOKMARK_FILE_NAME = "default_bookmark_ja.xml";
    private static final String NORTHAMERICA_DEFAULT_BOOKMARK_FILE_NAME = "default_bookmark_northamerica.xml";
    private static final String CHINA_DEFAULT_BOOKMARK_FILE_NAME = "default_bookmark_cn.xml";
    private static final String KOREA_DEFAULT_BOOKMARK_FILE_NAME = "default_bookmark_kr.xml";
    private static final String TAIWAN_DEFAULT_BOOKMARK_FILE_NAME = "default_bookmark_tw.xml";

    // assetsフォルダ内ブックマークデータ用の定数
    private static final String DEFAULT_BOOKMARK_TAG_ITEM = "item";
    /**
     * Attributes read from each item element by importDefaultBookmark.
     */
    private static final String DEFAULT_BOOKMARK_ATTRIBUTE_TITLE = "title";
    private static final String DEFAULT_BOOKMARK_ATTRIBUTE_URL = "url";
    private static final String DEFAULT_BOOKMARK_ATTRIBUTE_THUMBNAIL = "thumbnail";

    /** シングルトンを取得します。 */
    public static BookmarkManager getInstance() {
        // Java assertions are off unless enabled, so a call before initialize normally just
        // returns null.
        assert singleton_ != null;
        return singleton_;
    }
    
    /**
     * Call once, before getInstance; the calling thread becomes the thread on which listener
     * callbacks run, because the Handler is created when the instance is constructed.
     */
    public static void initialize(Context context) {
        assert singleton_ == null;

        // デフォルトのサムネイル画像をBookmarkDataのクラス内に設定しておく
        BookmarkData.setDefaultBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.non_thumbnail));
        
        singleton_ = new BookmarkManager(context);
        // Rows are chosen by the current defaultType_, so setDefaultType must run before this
        // point if a type other than the default is wanted.
        singleton_.loadFromDb();
    }

    /** 保持しているデータを明示的に解放できるようにしておく */
    public static void release() {
        // Clears the cache and drops the Context reference so the singleton no longer holds it;
        // initialize may then be called again.
        if (singleton_ != null) {
            singleton_.allBookmarkList_.clear();
            singleton_.context_ = null;
            singleton_ = null;
        }
        
    }

    /**
     * リスナを追加します。
     * @param listener
     */
    public void registerOnChangedListener(OnChangedListener listener) {
        assert listener != null;
        // Adding a listener that is already registered has no effect.
        changedListeners_.add(listener);
    }

    /**
     * リスナを削除します。
     * @param listener
     */
    public void unregisterOnChangedListener(OnChangedListener listener) {
        assert listener != null;
        changedListeners_.remove(listener);
    }
    
    /**
     * Out-of-range ids, including the negative filter types, yield 0, which also marks "no icon"
     * at index 0.
     */
    public static int getMsnTagIconId(int tagId) {
        return (0 <= tagId && tagId < MSN_TAG_ICON_IDS.length) ? MSN_TAG_ICON_IDS[tagId] : 0;
    }
    
    public static int getTagIconId(int tagId) {
        return (0 <= tagId && tagId < TAG_ICON_IDS.length) ? TAG_ICON_IDS[tagId] : 0;
    }
    
    /**
     * For example, 3 gives true, while 0, 7, 8 and -1 all give false.
     */
    public static boolean isEditableTag(int tagId) {
        return 0 <= tagId && tagId < TAG_COUNT &&
               tagId != TAG_NO_TAG && tagId != TAG_SHARED_BY_BLUETOOTH;
    }
    
    /**
     * For an editable tag, the text the user set in the tag table wins; a missing row or a stored
     * null (which updateTag writes when the text equals the default) falls back to the localized
     * resource string. Non-editable ids use only the default, and ids outside 0 to 7 give "".
     */
    public String getTagText(int tagId) {
        String text = null;
        if (isEditableTag(tagId)) {
            text = readTagTextFromDb(tagId);
        }
        if (text == null) {
            text = getDefaultTagText(tagId);
        }
        return text;
    }

    /**
     * The two ordering filters map to fixed menu strings, and any other value is treated as a tag
     * id.
     */
    public String getFilterText(int filterType) {
        String text;
        if (filterType == FILTER_TYPE_REGISTRATION_ORDER) {
            text = getString(R.string.bookmark_menu_order_registration);
        } else if (filterType == FILTER_TYPE_MOST_VISITED) {
            text = getString(R.string.bookmark_menu_order_most_visited);
        } else {
            text = getTagText(filterType);
        }
        return text;
    }
    
    /**
     * Neither ordering filter has an icon, so both map to 0.
     */
    public static int getFilterIconId(int filterType) {
        int resId;
        if (filterType == FILTER_TYPE_REGISTRATION_ORDER) {
            resId = 0;
        } else if (filterType == FILTER_TYPE_MOST_VISITED) {
            resId = 0;
        } else {
            resId = getTagIconId(filterType);
        }
        return resId;
    }

    public String getCurrentFilterText() {
        return getFilterText(filterType_);
    }

    /**
     * ブックマークを新規作成します
     * @param title ブックマークのタイトル。
     *              nullの場合は空文字列""がタイトルとなります。
     * @param url ブックマークのURL。
     * @param thumbnail ブックマークのサムネイル。
     * @return 作成されたブックマークのID。
     * @throws NullPointerException urlがnullの場合。
     * @throws IllegalArgumentException urlの文字数制限オーバーの場合、サムネイルのサイズ制限オーバーの場合。
     * @throws SQLiteFullException ブックマーク数制限(1000)を超えたブックマークの場合。
     */
    public long create(String title, String url, Bitmap thumbnail) {
        // Counts every row with the current type by pulling a full cursor; with 999 rows one more
        // is allowed, and at 1000 SQLiteFullException is thrown before anything is written.
        Cursor cursor = getContentResolver().query(BookmarkProvider.BOOKMARKS_URI,
                null, getTypeCondition(), null, null);
        int bookmarkCount = 0;
        try {
            bookmarkCount = cursor.getCount();
        } finally {
            cursor.close();
        }
        if (bookmarkCount >= MAX_COUNT) {
            throw new SQLiteFullException("bookmark is full");
        }
        
        // A null title becomes "" and a title longer than 4096 characters is cut down, whereas a
        // null url throws NullPointerException at url.length() and a long one throws
        // IllegalArgumentException.
        if (title == null) {
            title = "";
        } else if (title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        if (url.length() > MAX_URL_LENGTH) {
            throw new IllegalArgumentException("url length is too long");
        }
        
        // The pixel count is checked only when both sides are positive; 200x200 (40000) passes and
        // 200x201 throws.
        if (thumbnail != null) {
            if (thumbnail.getHeight() > 0 && thumbnail.getWidth() > 0) {
                if (thumbnail.getHeight() * thumbnail.getWidth() > MAX_THUMBNAIL_SIZE) {
                    throw new IllegalArgumentException("unexpected thumbnail size: width: " + thumbnail.getWidth() + ", height: " + thumbnail.getHeight());
                }
            }
        }

        // The visit count starts at 1 unless the history table has a row with exactly this URL, in
        // which case the first such row's count is used; any error while reading that row keeps 1.
        int visits = 1;
        String[] projection = {"visits"};
        String selection = "url == ?";
        String[] selectionArgs = {url};
        Cursor history = getContentResolver().query(
                BookmarkProvider.HISTORY_URI, projection, selection, selectionArgs, null);
        try {
            if (history.moveToFirst()) {
                visits = history.getInt(0);
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
            // Default value for visits is used.
        } finally {
            history.close();
        }
        
        // The same timestamp fills "date" and "created"; "created" is what CREATED_COMPARATOR
        // sorts on.
        long created = new Date().getTime();
        byte[] compressed_thumb_bytes;
        if (thumbnail != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The thumbnail is stored as PNG bytes (PNG is lossless, so the quality value has no
            // effect); a bookmark without one stores a zero-length blob. A new bookmark always
            // starts with an empty favicon and no tag.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            compressed_thumb_bytes = stream.toByteArray();
        } else {
            compressed_thumb_bytes = new byte[0];
        }
        byte[] favicon_data = new byte[0];
        int tagId = TAG_NO_TAG;
        
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("visits", visits);
        values.put("date", created);
        values.put("created", created);
        // The row's type is set from defaultType_, so it matches getTypeCondition and is counted
        // and loaded by later queries.
        values.put("type", defaultType_);
        values.put("thumbnail", compressed_thumb_bytes);
        values.put("favicon", favicon_data);
        values.put("tagid", tagId);
        Uri insertResult = getContentResolver().insert(BookmarkProvider.BOOKMARKS_URI, values);

        // The new row id is taken from the last segment of the returned Uri and narrowed to int
        // for BookmarkData.
        long id = ContentUris.parseId(insertResult);
        BookmarkData newData = new BookmarkData((int) id, title, url, created, visits, tagId);
        // The list is updated before the event is posted, so listeners already find newData in
        // getAllItems.
        allBookmarkList_.add(newData);
        postBookmarkCreated(newData);

        return id;
    }

    /**
     * 指定のIDを持つブックマークを更新します。
     * 更新された情報はリストインスタンスにも反映されます。
     * @param id 更新対象のブックマークID。_idと同じ。
     * @param values 更新する情報。
     * @throws NullPointerException valuesがnullの場合。
     * @throws IllegalArgumentException title,urlの文字数制限オーバーの場合、サムネイルのサイズ制限オーバーの場合、タグの設定値範囲外の場合。
     */
    public void update(int id, ContentValues values) {
        // The bookmark is looked up in the cache, not the database, so an id that is not cached
        // throws even if the row exists.
        BookmarkData oldData = null;
        for (BookmarkData data : allBookmarkList_) {
            if (data.getId() == id) {
                oldData = data;
                break;
            }
        }
        if (oldData == null) {
            throw new IllegalArgumentException("not found bookmark: " + id);
        }
        
        // 古いデータで初期化
        String title = oldData.getTitle();
        String url = oldData.getUrl();
        byte[] thumbnailData = oldData.getThumbnailData();
        Integer visits = oldData.getVisits();
        long created = oldData.getCreated();
        Integer tagId = oldData.getTagId();

        // Only keys present in values are written and validated; every other field keeps its
        // cached value in the new BookmarkData. "date" is always set to now, whatever keys are
        // given.
        long now = new Date().getTime();
        ContentValues dbValues = new ContentValues();
        if (values.containsKey("title")) {
            title = values.getAsString("title");
            // Unlike create, an over-long title here throws instead of being cut down.
            if (title == null) {
                title = "";
            } else if (title.length() > MAX_TITLE_LENGTH) {
                throw new IllegalArgumentException("title length is too long");
            }
            dbValues.put("title", title);
        }
        if (values.containsKey("url")) {
            url = values.getAsString("url");
            if (url == null) {
                throw new NullPointerException("url is null");
            }
            if (url.length() > MAX_URL_LENGTH) {
                throw new IllegalArgumentException("url length is too long");
            }
            dbValues.put("url", url);
        }
        // The bytes are decoded only to check the pixel count. Null or empty data clears the
        // stored thumbnail with a zero-length blob.
        if (values.containsKey("thumbnail")) {
            thumbnailData = values.getAsByteArray("thumbnail");
            if (thumbnailData != null && thumbnailData.length != 0) {
                Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
                if (thumbnail.getHeight() > 0 && thumbnail.getWidth() > 0) {
                    if (thumbnail.getHeight() * thumbnail.getWidth() > MAX_THUMBNAIL_SIZE) {
                        throw new IllegalArgumentException("unexpected thumbnail size: width: " + thumbnail.getWidth() + ", height: " + thumbnail.getHeight());
                    }
                }
                dbValues.put("thumbnail", thumbnailData);
            } else {
                dbValues.put("thumbnail", new byte[0]);
            }
        }
        if (values.containsKey("visits")) {
            visits = values.getAsInteger("visits");
            if (visits == null) {
                throw new IllegalArgumentException("visits is null.");
            }
            dbValues.put("visits", visits);
        }
        dbValues.put("date", now);
        // Any id from 0 to 7 may be assigned here, including the non-editable ids 0 and 7 that
        // updateTag refuses.
        if (values.containsKey("tagid")) {
            tagId = values.getAsInteger("tagid");
            if (tagId == null) {
                throw new IllegalArgumentException("tagId is null.");
            } else if (tagId < 0 || TAG_COUNT <= tagId) {
                throw new IllegalArgumentException("invalid tag id: " + tagId);
            }
            dbValues.put("tagid", tagId);
        }
        // The favicon limit is 128x128 = 16384 pixels; the favicon is written to the database only
        // and is not part of BookmarkData.
        if (values.containsKey("favicon")) {
            byte[] faviconData = values.getAsByteArray("favicon");
            if (faviconData != null && faviconData.length != 0) {
                Bitmap favicon = BitmapFactory.decodeByteArray(faviconData, 0, faviconData.length);
                if (favicon.getHeight() > 0 && favicon.getWidth() > 0) {
                    if (favicon.getHeight() * favicon.getWidth() > MAX_FAVICON_SIZE) {
                        throw new IllegalArgumentException("unexpected favicon size: width: " + favicon.getWidth() + ", height: " + favicon.getHeight());
                    }
                }
                dbValues.put("favicon", faviconData);
            } else {
                dbValues.put("favicon", new byte[0]);
            }
        }

        // Any count other than exactly one raises SQLException before the cache is touched, so the
        // list keeps the old entry.
        String selection = "_id == " + id;
        int rowCount = getContentResolver().update(BookmarkProvider.BOOKMARKS_URI, dbValues, selection, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new SQLException("update error: rowCount: " + rowCount);
        }

        // The replacement keeps the original created time, so its place in registration order does
        // not change, and it is appended to the end of the cached list; the replaced object goes
        // to listeners as oldData.
        BookmarkData newData = new BookmarkData(id, title, url, created, visits, tagId);
        allBookmarkList_.remove(oldData);
        allBookmarkList_.add(newData);

        postBookmarkUpdated(newData, oldData);
    }

    /**
     * 指定のIDを持つブックマークを削除します。
     * 削除された情報はリストインスタンスからも削除されます。
     * @param id 削除対象のブックマークID。_idと同じ。
     */
    public void delete(int id) {
        // The database row is deleted first, so if that throws SQLException the cached entry stays
        // in place and no event is posted.
        BookmarkData oldData = null;
        for (BookmarkData data : allBookmarkList_) {
            if (data.getId() == id) {
                oldData = data;
                break;
            }
        }
        if (oldData == null) {
            throw new IllegalArgumentException("not found bookmark: " + id);
        }

        deleteFromDatabase(id);
        allBookmarkList_.remove(oldData);

        postBookmarkDeleted(oldData);
    }

    /**
     * 選択状態(checkがtrue)となっているブックマークを削除します。
     * 削除された情報はリストインスタンスからも削除されます。
     * @return 削除されたブックマークの数。
     */
    public int deleteCheckedItems() {
        // Iterator.remove allows removal during the walk without a
        // ConcurrentModificationException. Each deleted item posts its own event, and if one
        // deletion throws, the deletions already made stay done.
        Iterator<BookmarkData> it = allBookmarkList_.iterator();
        int count = 0;
        while (it.hasNext()) {
            BookmarkData data = it.next();
            if (data.isChecked()) {
                deleteFromDatabase(data.getId());
                it.remove();
                postBookmarkDeleted(data);
                count++;
            }
        }
        return count;
    }
    
    /**
     * 指定のBookmarkDataのvisitsを更新します。
     * 更新された情報はリストインスタンスにも反映されます。
     * @param data visitsを更新したいBookmarkData。Data内のIDを頼りにDBを更新します。
     * @throws NullPointerException dataがnullである場合。
     */
    public void updateVisits(final BookmarkData data) {
        // The cached object's count is raised at once on the calling thread, while the database
        // write runs on a new thread; no listener event is posted. The time is captured before
        // that thread starts.
        final long now = new Date().getTime();
        data.incrementVisits();

        Thread worker = new Thread() {
            public void run() {
                ContentValues values = new ContentValues();
                values.put("visits", data.getVisits());
                values.put("date", now);

                String selection = "_id == " + data.getId();
                getContentResolver().update(BookmarkProvider.BOOKMARKS_URI, values, selection, null);
            }
        };
        worker.start();
    }
    
    /**
     * Counts the system browser rows flagged as bookmarks; a null cursor gives 0.
     */
    public int getImportSystemBookmarkCount() {
        int count = 0;
        final String selection = Browser.BookmarkColumns.BOOKMARK + " = 1";
        Cursor c = getContentResolver().query(
                Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION,
                selection, null, Browser.BookmarkColumns.DATE + " desc");
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }
    
    /**
     * 標準ブラウザからのブックマーク取り込み処理を行う。
     * @param context
     * @return 終了の理由。<br>
     * IMPORT_RESULT_OK : 全項目コンプリート<br>
     * IMPORT_RESULT_STOP : ユーザ操作により、キャンセルではなく中断<br>
     * IMPORT_RESULT_CANCEL : ユーザ操作によりキャンセル<br>
     */
    public int importSystemBookmark(Context context) {
        // The current bookmark count plus the number of asset default items gives a starting
        // count, which reserves room for the defaults. The loop then creates system bookmarks
        // newest first and stops once the count reaches MAX_COUNT. For example, 900 existing plus
        // 50 defaults gives 950, so at most 50 system bookmarks are imported.
        final String selection = Browser.BookmarkColumns.BOOKMARK + " = 1";

        int bookmarkCount = 0;
        Cursor cur = getContentResolver().query(BookmarkProvider.BOOKMARKS_URI,
                BOOKMARK_PROJECTION, getTypeCondition(), null, null);
        if (cur != null) {
            try {
                bookmarkCount = cur.getCount();
            } finally {
                cur.close();
            }
        }
        
        // Load default bookmarks from assets.
        prepareDefaultBookmarks();
        // If the asset file could not be parsed, nothing is imported and OK is returned.
        if (defaultBookmarks_ == null) {
            Log.e(LOGTAG, "fail to prepare default bookmarks");
            return IMPORT_RESULT_OK;
        }
    
        bookmarkCount += defaultBookmarks_.getLength();
        
        // Load Android system bookmarks from DB.
        Cursor c = getContentResolver().query(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION,
                selection, null, Browser.BookmarkColumns.DATE + " desc");
        if (c == null) {
            Log.w(LOGTAG, "not found android bookmarks");
            return IMPORT_RESULT_OK;
        } else {
            try {
                // 取り込み件数を算出
                int count = c.getCount();
                Log.d(LOGTAG, "importing " + count + " bookmarks...");
    
                int columnIndexURL = c.getColumnIndex(Browser.BookmarkColumns.URL);
                int columnIndexTitle = c.getColumnIndex(Browser.BookmarkColumns.TITLE);
                int columnIndexThumbnail = c.getColumnIndex(Browser.BookmarkColumns.THUMBNAIL);
                
                // Target size in pixels for thumbnails that are too large to store as they are.
                int thumbnailWidth = context_.getResources().getDimensionPixelSize(R.dimen.bookmark_thumbnail_width);
                int thumbnailHeight = context_.getResources().getDimensionPixelSize(R.dimen.bookmark_thumbnail_height);

                // The volatile state is checked before each item, so stopImportBookmark or
                // cancelImportBookmark called from another thread ends the loop at the next item.
                for (int index = 0; index < count && importBookmarkState_ == IMPORT_RESULT_OK; index++) {
                    c.moveToPosition(index);
    
                    String url = c.getString(columnIndexURL);
                    // URLs are matched exactly against the cache; bookmarks created earlier in
                    // this loop are already in the cache, so duplicate URLs within the system list
                    // are also skipped.
                    BookmarkData data = getBookmarkDataByUrl(url);
                    if (data == null) {
                        String title = c.getString(columnIndexTitle);
                        Bitmap thumbnail = null;
    
                        // ThumbnailデータをbyteArrayからBitmapに変換する。
                        if (columnIndexThumbnail != -1) {
                            byte[] thumbnailData = c.getBlob(columnIndexThumbnail);
                            if (thumbnailData != null && thumbnailData.length > 0) {
                                thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);

                                // 大きい場合はリサイズ
                                if (thumbnail != null && thumbnail.getWidth() * thumbnail.getHeight() > MAX_THUMBNAIL_SIZE) {
                                    thumbnail = resizeThumbnail(thumbnail, thumbnailWidth, thumbnailHeight);
                                }
                            }
                        }
                        // A failure for a single item, including SQLiteFullException from create,
                        // is logged and the loop moves on to the next item.
                        try {
                            create(title, url, thumbnail);
                            Log.d(LOGTAG, " import: " + url);
    
                            bookmarkCount++;
                            if (bookmarkCount >= MAX_COUNT) {
                                break;
                            }
                        } catch (Exception ex) {
                            Log.w(LOGTAG, ex.toString());
                            // Continue even if creating failed.
                        }
                    } else {
                        Log.d(LOGTAG, " skip: " + url);
                    }
                }
            } catch (Exception ex) {
                // Errors from the cursor itself are logged, and the method still returns the
                // current state.
                Log.w(LOGTAG, ex.toString());
            } finally {
                c.close();
            }
        }
        
        // OK means the list was finished or the count limit was reached; STOP or CANCEL means
        // another thread ended the import.
        return importBookmarkState_;
    }
    
    /**
     * Uses the item list left by an earlier parse or parses it now. A URL already in the cache is
     * skipped, but any exception, such as SQLiteFullException from create, ends the whole run,
     * unlike the per-item handling in importSystemBookmark.
     */
    public void importDefaultBookmark() {
        if (defaultBookmarks_ == null) {
            prepareDefaultBookmarks();
        }
        if (defaultBookmarks_ == null) {
            return;
        }
        
        try {
            int count = defaultBookmarks_.getLength();
            for (int index = 0; index < count; index++) {
                
                Element item = (Element)(defaultBookmarks_.item(index));
                String title = item.getAttribute(DEFAULT_BOOKMARK_ATTRIBUTE_TITLE);
                String url = item.getAttribute(DEFAULT_BOOKMARK_ATTRIBUTE_URL);
                // DOM getAttribute returns "" for a missing attribute, so the length check below
                // skips the thumbnail load.
                String thumbnail_path = item.getAttribute(DEFAULT_BOOKMARK_ATTRIBUTE_THUMBNAIL);
                
                Bitmap thumbnail = null;
                if (thumbnail_path != null && thumbnail_path.length() > 0) {
                    thumbnail = loadThumbnailFromAsset(thumbnail_path);
                }
                
                BookmarkData data = getBookmarkDataByUrl(url);
                if (data == null) {
                    create(title, url, thumbnail);
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, e.toString());            
        }
    }

    /**
     * Meant to be called from a thread other than the one running importSystemBookmark.
     */
    public void stopImportBookmark() {
        importBookmarkState_ = IMPORT_RESULT_STOP;
    }
    
    public void cancelImportBookmark() {
        importBookmarkState_ = IMPORT_RESULT_CANCEL;
    }

    /**
     * タグの設定値を更新します。
     * @param id 更新対象のタグID。_idと同じ。
     * @param tag 新しく設定する値。nullを設定するとデフォルト値表示になります。
     * @throws IllegalArgumentException インデックスタグのid/文字数制限オーバーの場合。 
     */
    public void updateTag(int id, String tag) {
        // Only tags 1 to 6 can be renamed. Text equal to the localized default is stored as null,
        // so getTagText falls back to the resource string and follows later language changes.
        // Exactly one tag row must match the id, or SQLException is thrown.
        if (!isEditableTag(id)) {
            throw new IllegalArgumentException("invalid tag id: " + id);
        }
        if (tag != null && tag.length() > MAX_TAG_LENGTH) {
            throw new IllegalArgumentException("tag length is too long");
        }
        
        // デフォルトと同じ設定値の場合、DBにも同じ値を保持せずにnullにする。表示時にデフォルトテキストを見せるため
        if (tag != null && tag.equals(getDefaultTagText(id))) {
            tag = null;
        }

        ContentValues values = new ContentValues();
        values.put("tag", tag);
        String where = "_id == " + id;
        int rowCount = getContentResolver().update(BookmarkProvider.TAG_URI, values, where, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new SQLException("tag update error: rowCount: " + rowCount);
        }
    }

    /**
     * Static and shared by every instance; it decides the type of new rows and which rows count,
     * load and are imported against.
     */
    public static void setDefaultType(int defaultType) {
        defaultType_ = defaultType;
    }

    /**
     * Selection clause that restricts queries to rows of the current type.
     */
    public static String getTypeCondition() {
        return "type == " + defaultType_;
    }

    public final int getFilterType() {
        return filterType_;
    }
    
    /**
     * The value is not checked; listeners are notified through a posted event.
     */
    public final void setFilterType(int filterType) {
        filterType_ = filterType;
        postBookmarkFilterChanged();
    }

    /**
     * 全てのブックマークデータを取得します。
     * この関数が返すリスト内のブックマークデータは、次にupdateまたはdelete
     * が呼ばれるまで最新(DB上の値と同期されている)状態です。
     * @return ブックマークデータリスト。
     */
    public List<BookmarkData> getAllItems() {
        // Returns the live cache rather than a copy, so callers see later changes, and changing
        // this list changes the cache.
        return allBookmarkList_;
    }
  
    /**
     * 指定した並び順に従い、ブックマークのデータを取得します。
     * 渡された引数に従い、リスト自体はクローンされて返されます。
     * @param type filter type. FILTER_TYPE_* or tag id.
     * @return クローンされたブックマークデータリスト。
     */
    public List<BookmarkData> getList(int type) {
        // The copy is shallow, so the BookmarkData objects are shared with the cache. Tag ids 0 to
        // 7 keep only matching bookmarks; FILTER_TYPE_MOST_VISITED sorts by visits, and any other
        // value sorts newest first. For example, type 3 keeps only tag-3 bookmarks, newest first,
        // while -2 keeps all of them.
        ArrayList<BookmarkData> cloned = (ArrayList<BookmarkData>)allBookmarkList_.clone();
        if (0 <= type && type < TAG_COUNT) {
            for (Iterator<BookmarkData> i = cloned.iterator(); i.hasNext(); ) {
                BookmarkData data = i.next();
                if (data.getTagId() != type) {
                    i.remove();
                }
            }
        }
        if (type == FILTER_TYPE_MOST_VISITED) {
            Collections.sort(cloned, VISITS_COMPARATOR);
        } else { // FILTER_TYPE_REGISTRATION_ORDER or other indexes
            Collections.sort(cloned, CREATED_COMPARATOR);
        }
        return cloned;
    }
    
    /**
     * デフォルトの設定で、ブックマークのデータを取得します。
     * 渡された引数に従い、リスト自体はクローンされて返されます。
     * @return クローンされたブックマークデータリスト。
     */
    public List<BookmarkData> getList() {
        return getList(filterType_);
    }

    /**
     * 指定されたURLを持つブックマークデータを取得します。
     * @param url ブックマークデータのURL
     * @return 見つかったブックマークデータ。なければnull。
     */
    public BookmarkData getBookmarkDataByUrl(String url) {
        // Null or empty input returns null; otherwise the cache is scanned in order and the first
        // exact match is returned.
        if (url == null || url.length() <= 0) {
            return null;
        }
        for (BookmarkData data : allBookmarkList_) {
            if (url.equals(data.getUrl())) {
                return data;
            }
        }
        return null;
    }

    /**
     * サムネイルのイメージデータを取得。
     * @param id ブックマークのID
     * @return 対象のIDに対応するイメージデータ。なければnull。
     */
    public byte[] getThumbnailBytes(int id) {
        // Reads the blob from the database on each call; a bookmark stored without a thumbnail
        // gives a zero-length array, and a missing row or a read error gives null.
        byte[] result = null;
        Cursor c = getContentResolver().query(BookmarkProvider.BOOKMARKS_URI,
                new String[] { "thumbnail" }, "_id == ?", new String[] { String.valueOf(id) }, null);
        try {
            if (c.moveToFirst()) {
                result = c.getBlob(0);
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            c.close();
        }
        return result;
    }
    
    /**
     * Row type used by getTypeCondition and create until setDefaultType changes it.
     */
    private static int defaultType_ = 1;
    
    /**
     * Indexed by tag id 0 to 7; the order must match the tag ids.
     */
    private static final int[] TAG_TEXT_IDS = {
        R.string.bookmark_item_no_tag,
        R.string.bookmark_tag_01,
        R.string.bookmark_tag_02,
        R.string.bookmark_tag_03,
        R.string.bookmark_tag_04,
        R.string.bookmark_tag_05,
        R.string.bookmark_tag_06,
        R.string.bookmark_tag_shared_by_bluetooth,
    };

    private static final int[] TAG_ICON_IDS = {
        0,
        R.drawable.tag01,
        R.drawable.tag02,
        R.drawable.tag03,
        R.drawable.tag04,
        R.drawable.tag05,
        R.drawable.tag06,
        R.drawable.tag07,
    };
    
    private static final int[] MSN_TAG_ICON_IDS = {
        0,
        R.drawable.msn_tag_01,
        R.drawable.msn_tag_02,
        R.drawable.msn_tag_03,
        R.drawable.msn_tag_04,
        R.drawable.msn_tag_05,
        R.drawable.msn_tag_06,
        R.drawable.msn_tag_07,
    };

    /**
     * Newest first: a larger created time sorts earlier, and equal times compare as 0.
     */
    private static final Comparator<BookmarkData> CREATED_COMPARATOR = new Comparator<BookmarkData>() {
        public int compare(BookmarkData object1, BookmarkData object2) {
            return object1.getCreated() > object2.getCreated() ? -1 :
                   object1.getCreated() < object2.getCreated() ? 1 : 0;
        }
    };
    
    /**
     * Higher visit counts come first. Ties are broken oldest first, because the created comparison
     * is negated; for example, two bookmarks with 5 visits created at 100 and 200 put the one at
     * 100 first.
     */
    private static final Comparator<BookmarkData> VISITS_COMPARATOR = new Comparator<BookmarkData>() {
        public int compare(BookmarkData object1, BookmarkData object2) {
            return object1.getVisits() > object2.getVisits() ? -1 :
                   object1.getVisits() < object2.getVisits() ? 1 :
                   CREATED_COMPARATOR.compare(object1, object2) * -1 ;
        }
    };
    
    private ContentResolver getContentResolver() {
        return context_.getContentResolver();
    }
    
    /**
     * Fills the cache from the cursor in provider order; any exception while reading leaves an
     * empty list rather than a partial one.
     */
    private void loadFromDb() {
        allBookmarkList_ = null;

        Cursor cur = getContentResolver().query(BookmarkProvider.BOOKMARKS_URI,
                BOOKMARK_PROJECTION, getTypeCondition(), null, null);
        try {
            allBookmarkList_ = new ArrayList<BookmarkData>(cur.getCount());
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                BookmarkData item = new BookmarkData(
                        cur.getInt(BOOKMARK__ID_INDEX), cur.getString(BOOKMARK_TITLE_INDEX),
                        cur.getString(BOOKMARK_URL_INDEX), cur.getLong(BOOKMARK_CREATED_INDEX),
                        cur.getInt(BOOKMARK_VISITS_INDEX), cur.getInt(BOOKMARK_TAG_ID_INDEX));

                allBookmarkList_.add(item);
                cur.moveToNext();
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
            allBookmarkList_ = new ArrayList<BookmarkData>(); // 例外時は空のブックマーク
        } finally {
            cur.close();
        }
    }

    /**
     * Any deleted-row count other than one raises SQLException, which delete and
     * deleteCheckedItems pass on to their callers.
     */
    private void deleteFromDatabase(int id) {
        String where = "_id == " + id;
        int rowCount = getContentResolver().delete(BookmarkProvider.BOOKMARKS_URI, where, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new SQLException("update error: rowCount: " + rowCount);
        }
    }

    /**
     * Only initialize constructs this, so the Handler field binds to that caller's thread.
     */
    private BookmarkManager(Context context) {
        context_ = context;
    }
    
    private String getString(int id) {
        return context_.getResources().getString(id);
    }
    
    /**
     * Returns the stored tag text, or null if there is no row or the stored value is null.
     */
    private String readTagTextFromDb(int id) {
        String selection = "_id == " + id;
        Cursor cursor = getContentResolver().query(BookmarkProvider.TAG_URI,
                BOOKMARK_TAG_PROJECTION, selection, null, null);
        String value = null;
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(TAG_TEXT_INDEX);
            }
        } finally {
            cursor.close();
        }
        return value;
    }
    
    /**
     * Gives "" for ids outside 0 to 7 or for ids without a string resource.
     */
    private String getDefaultTagText(int id) {
        return (0 <= id && id < TAG_TEXT_IDS.length && TAG_TEXT_IDS[id] != 0) ?
                getString(TAG_TEXT_IDS[id]) : "";
    }

    /**
     * The Runnable reads the listener set when it runs, not when it is posted, so a listener
     * registered in between still receives the event.
     */
    private void postBookmarkCreated(final BookmarkData newData) {
        handler_.post(new Runnable() {
            public void run() {
                for (OnChangedListener listner : changedListeners_) {
                    listner.onBookmarkCreated(newData);
                }
            }
        });
    }

    private void postBookmarkUpdated(final BookmarkData newData, final BookmarkData oldData) {
        handler_.post(new Runnable() {
            public void run() {
                for (OnChangedListener listener : changedListeners_) {
                    listener.onBookmarkUpdated(newData, oldData);
                }
            }
        });
    }

    private void postBookmarkDeleted(final BookmarkData data) {
        handler_.post(new Runnable() {
            public void run() {
                for (OnChangedListener listener : changedListeners_) {
                    listener.onBookmarkDeleted(data);
                }
            }
        });
    }

    private void postBookmarkFilterChanged() {
        handler_.post(new Runnable() {
            public void run() {
                for (OnChangedListener listener : changedListeners_) {
                    listener.onBookmarkFilterChanged();
                }
            }
        });
    }
    
    /**
     * Draws the original stretched to exactly the given size on a new ARGB_8888 bitmap, without
     * keeping the aspect ratio.
     */
    private Bitmap resizeThumbnail(Bitmap original, int thumbnailWidth, int thumbnailHeight) {
        Bitmap dest = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        BitmapDrawable drawable = new BitmapDrawable(context_.getResources(), original);
        drawable.setBounds(0, 0, thumbnailWidth, thumbnailHeight);
        drawable.draw(canvas);
        return dest;
    }
    
    // assetsフォルダ直下のデフォルトブックマークデータXMLファイルを読み込む
    private void prepareDefaultBookmarks() {
        // Exact Locale equality (language and country) is tried first, then the country code
        // alone, then the generic file. For example, ja_JP gives the Japan file, en_CA gives the
        // North America file, and fr_FR gives default_bookmark.xml.
        HashMap<Locale, String> localeDefaultBookmarks = new HashMap<Locale, String>();
        HashMap<String, String> countryDefaultBookmarks = new HashMap<String, String>();
        localeDefaultBookmarks.put(Locale.JAPAN, JAPAN_DEFAULT_BOOKMARK_FILE_NAME);
        localeDefaultBookmarks.put(Locale.CHINA, CHINA_DEFAULT_BOOKMARK_FILE_NAME);
        localeDefaultBookmarks.put(Locale.KOREA, KOREA_DEFAULT_BOOKMARK_FILE_NAME);
        localeDefaultBookmarks.put(Locale.TAIWAN, TAIWAN_DEFAULT_BOOKMARK_FILE_NAME);
        countryDefaultBookmarks.put("US", NORTHAMERICA_DEFAULT_BOOKMARK_FILE_NAME);
        countryDefaultBookmarks.put("CA", NORTHAMERICA_DEFAULT_BOOKMARK_FILE_NAME);

        Locale locale = Locale.getDefault();
        String fileName = localeDefaultBookmarks.get(locale);
        if (fileName == null) {
        	// 一致するlocaleが無ければ、countryで賄う
        	fileName = countryDefaultBookmarks.get(locale.getCountry());
        	
        	if(fileName == null) {
	            // いずれにも一致しなければ標準のファイルを使う
	            fileName = DEFAULT_BOOKMARK_FILE_NAME;
        	}
        }
        
        InputStream stream = null;
        try {
            stream = context_.getAssets().open(fileName);
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(stream);
            // Stores every item element in the document; a failure is logged and leaves
            // defaultBookmarks_ as it was.
            defaultBookmarks_ = document.getElementsByTagName(DEFAULT_BOOKMARK_TAG_ITEM); 
        } catch (Exception e) {
            Log.e(LOGTAG, e.toString());            
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(LOGTAG, e.toString());
                }
            }
        }
    }
    
    // assetsフォルダ直下のサムネイル用画像データを読み込む
    // IOExceptionが発生した場合はnullを返す
    private Bitmap loadThumbnailFromAsset(String filename) {
        // Decodes the asset as ARGB_8888, fits it into the thumbnail size on a white background
        // and recycles the original; only an IOException is caught, and in that case null is
        // returned.
        Bitmap resizedThumbnail = null;
        try {
            InputStream stream = context_.getAssets().open(filename);
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap original = BitmapFactory.decodeStream(stream, null, op);
            stream.close();
            resizedThumbnail = resizeBitmapForThumbnail(original);
            original.recycle();
        } catch (IOException e) {
            Log.e(LOGTAG, e.toString());
        }
        return resizedThumbnail;
    }
    
    /**
     * サムネイルに貼り付けるものをwidth * heightのサイズに正規化し、
     * widthとheightのうち小さいほうに合わせた位置とサイズでマッピングする
     * 
     * @param src 正規化したいサムネイルBitmap
     * @param width 正規化結果Bitmapの幅
     * @param height 正規化結果Bitmapの高さ
     * @param bgColor 正規化結果に占める背景色
     * @return リサイズ後のBitmap
     */
    public static Bitmap resizeBitmap(Bitmap src, int width, int height, int bgColor) {
        // 縦横比を保ったまま中央に収まるように縮小する
        int thumbWidth = src.getWidth();
        int thumbHeight = src.getHeight();

        // The smaller ratio makes the whole image fit. For example, a 400x200 source placed into
        // 160x120 gives min(0.4, 0.6) = 0.4, so it is drawn at 160x80 with 20-pixel bands of
        // bgColor above and below.
        float ratio = Math.min((float)width / thumbWidth,(float)height / thumbHeight);
        Bitmap aux = Bitmap.createBitmap(width, height, src.getConfig());
        aux.eraseColor(bgColor);
        Canvas canvas = new Canvas(aux);
        Matrix m = new Matrix();
        // Each pre* call is applied before the previous ones, so points are first shifted so the
        // source center sits at the origin, then scaled, then moved to the destination center.
        m.preTranslate(width / 2.0f, height / 2.0f);
        m.preScale(ratio, ratio);
        m.preTranslate(-thumbWidth / 2.0f, -thumbHeight / 2.0f);
        // FILTER_BITMAP_FLAG makes the scaled drawing use bilinear filtering.
        canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aux;
    }
    
    private Bitmap resizeBitmapForThumbnail(Bitmap src) {
        int width = context_.getResources().getDimensionPixelSize(R.dimen.bookmark_thumbnail_width);
        int height = context_.getResources().getDimensionPixelSize(R.dimen.bookmark_thumbnail_height);
        // 0xFFFFFFFF is opaque white in ARGB, which fills the margins that resizeBitmap leaves.
        return resizeBitmap(src, width, height, 0xFFFFFFFF);
    }
}
