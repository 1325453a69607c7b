/*
 * Keeps an in-memory, URL-keyed copy of the browsing history that mirrors the history table behind
 * BookmarkProvider.HISTORY_URI, and notifies registered listeners when it changes. initialize
 * builds the single instance and loads all rows into the map, oldest first; it must run before
 * getInstance, and release drops the map and the instance. appendToList updates the map on the
 * caller's thread, then writes the row and thumbnail on a new background thread and, on success,
 * posts onVisitHistoryAdded to the Handler. The map holds at most MAX_HISTORY_COUNT entries; an
 * overflowing entry leaves the map in insertion order and its row is deleted in the background.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * History（閲覧履歴）管理用クラス
 *
 */
public class HistoryManager {
    /**
     * Sort key for getList: DATE puts the newest visit first, and VISITS puts the most visited
     * first.
     */
    public enum OrderType {
        DATE,
        VISITS,
    }

    // 履歴日時の比較用 (新しい順)
    private static final Comparator<HistoryData> DATE_COMPARATOR =
            new Comparator<HistoryData>() {
                @Override
                public int compare(HistoryData object1, HistoryData object2) {
                    long data1 = object1.getDate();
                    long data2 = object2.getDate();
                    // Compares the second argument against the first, so larger dates sort
                    // earlier; dates 100 and 200 give 1, placing the entry dated 200 first. Plain
                    // comparisons cannot overflow the way subtracting two longs and narrowing to
                    // int could.
                    return data2 > data1 ? 1 : data2 < data1 ? -1 : 0;
                }
            };
    // 訪問回数による比較用
    private static final Comparator<HistoryData> VISITS_COMPARATOR =
            new Comparator<HistoryData>() {
                @Override
                public int compare(HistoryData object1, HistoryData object2) {
                    // Descending by visit count: with object1 at 3 visits and object2 at 5, result
                    // is 2, so object2 sorts first; equal counts fall back to newest first.
                    int result = object2.getVisits() - object1.getVisits();
                    if (result == 0) {
                        // 訪問回数が同じ場合は日時で判別
                        result = DATE_COMPARATOR.compare(object1, object2);
                    }
                    return result;
                }
            };

    // History一覧の最大数
    public static final int MAX_HISTORY_COUNT = 250;
    // thumbnailサイズ
    public static final int MAX_THUMBNAIL_SIZE = 200 * 200;
    // favicon サイズ
    public static final int MAX_FAVICON_SIZE = 128 * 128;
    // URL最大サイズ
    public static final int MAX_URL_LENGTH = 4 * 1024;
    // TITLE最大サイズ
    public static final int MAX_TITLE_LENGTH = 4 * 1024;
    // 履歴マップの初期容量
    private static final int MAX_LIST_COUNT = MAX_HISTORY_COUNT * 6 / 5;
    /**
     * Column positions within HISTORY_PROJECTION, used by loadFromDb to read each cursor row; they
     * must stay in step with the array order.
     */
    public static final int HISTORY__ID_INDEX = 0;
    public static final int HISTORY_TITLE_INDEX = 1;
    public static final int HISTORY_URL_INDEX = 2;
    public static final int HISTORY_DATE_INDEX = 3;
    public static final int HISTORY_VISITS_INDEX = 4;
    public static final int HISTORY_TYPE = 2;
    public static String[] HISTORY_PROJECTION = new String[] {
            "_id",
            "title",
            "url",
            "date",
            "visits"};

    /**
     * History情報の変更通知用インターフェース
     *
     */
    public interface OnChangedListener {
        /**
         * Callbacks arrive through the manager's Handler, so they run on the thread whose looper
         * was current when initialize created the instance.
         */
        public void onVisitHistoryAdded(HistoryData data);
        public void onVisitHistoryOrderChanged();
        public void onVisitHistoryCleared();
    }

    private static final String LOGTAG = "history";

    /**
     * A HashSet, so registering the same listener twice keeps one entry, and notification order is
     * unspecified.
     */
    private Set<OnChangedListener> changedListeners_ = new HashSet<OnChangedListener>();
    private static HistoryManager singleton_;
    private Context context_;
    private Handler handler_;
    // 履歴の一覧 (URL がキー)
    private Map<String, HistoryData> allHistorySet_ = new LinkedHashMap<String, HistoryData>(
            MAX_LIST_COUNT, 0.75f, false) {

        private static final long serialVersionUID = 1L;

        // LinkedHashMap calls this after each put. The map keeps insertion order (accessOrder
        // false) and appendToList removes then re-puts a visited URL, so the eldest entry is the
        // one least recently visited. Returning true once the size reaches 251 removes that entry,
        // while its database row is deleted on a separate thread so put does not wait on the
        // provider.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, HistoryData> eldest) {
            boolean result = false;
            if (size() > MAX_HISTORY_COUNT) {
                // 上限を超えたので古いものから削除
                final long id = eldest.getValue().getId();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            delete(context_, id);
                        } catch (Exception e) {
                            Log.w(LOGTAG, "failed to delete history " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }.start();
                result = true;
            }
            return result;
        }
    };
    /**
     * データ取得時にソートに用いるキーを保持する。
     */
    private OrderType orderType_ = OrderType.DATE;
    /**
     * Value written to the type column of every row that create inserts.
     */
    private static int defaultType_ = 2;

    /**
     * インスタンスを取得する。
     * 初期化、解放メソッドも参照する。
     */
    public static HistoryManager getInstance() {
        // Asserts fire only when assertions are enabled; otherwise this returns null before
        // initialize or after release.
        assert singleton_ != null;
        return singleton_;
    }

    /**
     * 初期化を行う。
     * このメソッドはアプリごとに一度だけ呼び出す。
     *
     * @param context アプリケーションのコンテキスト
     */
    public static void initialize(Context context) {
        assert singleton_ == null;
        // The default bitmap is set on HistoryData before any entries are loaded or created.
        HistoryData.setDefaultBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.non_thumbnail));
        singleton_ = new HistoryManager(context);
        // Loading runs synchronously on the caller's thread through the content resolver.
        singleton_.loadFromDb();
    }

    /**
     * 解放を行う。
     * このメソッドはアプリごとに一度だけ呼び出す。
     */
    public static void release() {
        if (singleton_ != null) {
            // Only the in-memory map is cleared; the database rows remain for the next initialize.
            singleton_.allHistorySet_.clear();
            singleton_ = null;
        }
    }

    /**
     * ヒストリーの一覧に追加。
     */
    public void appendToList(String title, final String url, final Bitmap thumbnail) {
        // Visit time in milliseconds since the epoch, shared by the map entry and the stored row.
        final long date = (new Date()).getTime();

        // Zero-sized bitmaps skip the check. A 200x201 thumbnail (40,200 pixels) exceeds
        // MAX_THUMBNAIL_SIZE of 40,000 and is rejected before anything changes.
        if ((thumbnail != null && (thumbnail.getHeight() > 0) && (thumbnail.getWidth() > 0))
                && (((thumbnail.getHeight()) * (thumbnail.getWidth())) > MAX_THUMBNAIL_SIZE)) {
            throw new IllegalArgumentException("unexpected thumbnail size: width: "
                    + thumbnail.getWidth() + ", height: " + thumbnail.getHeight());
        }

        // タイトルがnullの場合は空文字にし、長すぎる場合は切り詰める
        if (title == null) {
            title = "";
        } else if (title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        // url must not be null; calling length on a null url throws NullPointerException here.
        if (url.length() == 0) {
            throw new IllegalArgumentException("url is empty");
        }
        if (url.length() > MAX_URL_LENGTH) {
            throw new IllegalArgumentException("url length is too long");
        }

        // 対象のデータを検索
        HistoryData oldData = allHistorySet_.remove(url);
        // Removing and re-putting an existing entry moves it to the newest end of the insertion
        // order, so eviction never picks a URL just visited; its visit count rises by one and its
        // title and date are replaced.
        if (oldData != null) {
            oldData.set(title, date, oldData.getVisits() + 1);
        }

        if (oldData == null) {
            // Id -1 marks an entry with no database row yet; the background thread inserts the row
            // and stores the generated id.
            oldData = new HistoryData(-1, title, url, date, 1);
        }
        // This put can trigger removeEldestEntry when the map grows past MAX_HISTORY_COUNT.
        allHistorySet_.put(url, oldData);

        final HistoryData data = oldData;
        new Thread() {
            @Override
            public void run() {
                byte[] thumbnailData;
                // The caller's bitmap is compressed to PNG and then recycled on this thread, so
                // callers must not use it after appendToList returns.
                if (thumbnail != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // PNG に変換して DB に入る
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, os);
                    thumbnailData = os.toByteArray();
                    // bitmap を recycle
                    thumbnail.recycle();
                } else {
                    // A new row stores an empty array; update is given null so an existing
                    // thumbnail is kept.
                    thumbnailData = new byte[0];
                }

                // If create or update throws, the error is logged and listeners are not
                // notified.
                try {
                    // Locking on the entry serialises saves of the same URL. If two visits race,
                    // the second waits until create has set the id, then updates instead of
                    // inserting a second row.
                    synchronized (data) {
                        if (data.getId() == -1) {
                            create(context_, data, thumbnailData);
                        } else {
                            update(context_, data, thumbnail != null ? thumbnailData : null);
                        }
                    }
                } catch (SQLException e) {
                    Log.w(LOGTAG, "failed to save history " + e.toString());
                    return;
                }
                postVisitHistoryAdded(data);
            }
        }.start();
    }

    /**
     * Historyの一覧情報を全て削除する。
     */
    public void clear() {
        ContentResolver cr = getContentResolver();
        // Deletes every history row synchronously on the calling thread, then empties the map and
        // posts onVisitHistoryCleared.
        int result = cr.delete(BookmarkProvider.HISTORY_URI, null, null);
        Log.d(LOGTAG, "clear history: " + result);
        allHistorySet_.clear();
        postVisitHistoryCleared();
    }

    /**
     * 現在のソート基準を取得する
     * @return OrderType 現在のソート基準
     */
    public final OrderType getOrderType() {
        return orderType_;
    }

    /**
     * ソート基準をセットする。
     * 変更をオブザーバに通知する。
     *
     * @param orderType セットするオーダータイプ
     */
    public void setOrderType(OrderType orderType) {
        // Changes only the order used by later getList calls; listeners are told to read the list
        // again.
        orderType_ = orderType;
        postVisitHistoryOrderChanged();
    }

    /**
     * 現在設定されているソート方法でソートされた履歴の一覧を返す。
     *
     * @return 履歴の一覧
     */
    public ArrayList<HistoryData> getList() {
        return getList(orderType_, false);
    }

    /**
     * Historyの変更を受け取るコールバックを登録する。
     */
    public void registerOnVisitHistoryListChangedListener(OnChangedListener listener) {
        assert listener != null;
        changedListeners_.add(listener);
    }

    /**
     * History変更通知の解除。
     *
     * @param listener
     */
    public void unregisterOnVisitHistoryListChangedListener(OnChangedListener listener) {
        assert listener != null;
        changedListeners_.remove(listener);
    }

    /**
     * 指定したソート方法でソートされた履歴の一覧を返す。
     *
     * @return 履歴の一覧
     */
    public ArrayList<HistoryData> getList(OrderType orderType) {
        return getList(orderType, false);
    }

    /**
     * Urlを指定し、指定したデータを取得する。
     *
     * @param url 対象のデータのURL
     * @return Urlに対応する履歴情報
     */
    public HistoryData getHistoryDataByUrl(String url) {
        // Returns null when the URL is not in the in-memory list; the lookup uses the exact
        // string.
        return allHistorySet_.get(url);
    }

    /**
     * イメージデータを取得。
     * @param index ID
     * @return 対象のIDに対応するイメージデータ
     */
    public byte[] getThumbnailData(long index) {
        // Returns null when no row has this id or the read fails; a row created without a
        // thumbnail yields an empty array.
        byte[] result = null;
        String selection;
        Cursor c;
        String[] projection = new String[] {
                "thumbnail"
        };
        // The numeric id is concatenated into the selection, so no selection arguments are needed.
        selection = "_id == " + index;
        ContentResolver cr = getContentResolver();
        c = cr.query(BookmarkProvider.HISTORY_URI, projection, selection, null, null);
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
     * 履歴一覧を取得する。
     *
     * @return 指定したソートされたの一覧
     */
    private ArrayList<HistoryData> getList(OrderType orderType, boolean isAdded) {
        // Copies the map values, so sorting never reorders the map itself; the copy reflects the
        // map at this moment.
        ArrayList<HistoryData> list = new ArrayList<HistoryData>(allHistorySet_.values());
        // Any order other than VISITS, including DATE, sorts by date.
        if (orderType.equals(OrderType.VISITS)) {
            Collections.sort(list, VISITS_COMPARATOR);
        } else {
            Collections.sort(list, DATE_COMPARATOR);
        }
        Log.d(LOGTAG, "history size: " + list.size());
        // When isAdded is false, the sorted list is cut to MAX_HISTORY_COUNT by dropping entries
        // from the tail, which holds the oldest or least visited.
        if (!isAdded) {
            while (list.size() > MAX_HISTORY_COUNT) {
                list.remove(list.size() - 1);
            }
        }
        return list;
    }

    /**
     * Inserts a row whose created value equals the visit date, with an empty favicon and tagid 0.
     * The id parsed from the returned URI is written back into data so later visits take the
     * update path.
     */
    private static void create(Context context, HistoryData data, byte[] thumbnailData) {
        String title = data.getTitle();
        String url = data.getUrl();
        int visits = data.getVisits();
        long date = data.getDate();

        byte[] faviconData = new byte[0];
        // db に挿入
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("visits", visits);
        values.put("date", date);
        values.put("created", date);
        values.put("type", defaultType_);
        values.put("thumbnail", thumbnailData);
        values.put("favicon", faviconData);
        values.put("tagid", 0);

        // ContentResolverクラスのインサートで実行。（リストにレコードを追加。）
        ContentResolver cr = context.getContentResolver();
        Uri rc = cr.insert(BookmarkProvider.HISTORY_URI, values);
        // 追加処理の結果からuri、id取得
        long index = ContentUris.parseId(rc);
        data.setId(index);
    }

    /**
     * Writes title, visits and date to the row matching data's id, and touches the thumbnail
     * column only when thumbnailData is non-null. Any row count other than 1 throws SQLException,
     * which appendToList catches.
     */
    private static void update(Context context, HistoryData data, byte[] thumbnailData) {
        ContentValues values = new ContentValues();
        values.put("title", data.getTitle());
        if (thumbnailData != null) {
            values.put("thumbnail", thumbnailData);
        }
        values.put("visits", data.getVisits());
        values.put("date", data.getDate());

        String where = "_id == " + data.getId();

        // ContentResolverクラスのアップデート、並びに、実行。
        ContentResolver cr = context.getContentResolver();
        int rc = cr.update(BookmarkProvider.HISTORY_URI, values, where, null);
        if (rc != 1) {
            assert rc == 0;
            throw new SQLException("update error: rowCount: " + rc);
        }
    }

    /**
     * Deletes one row by id; a count other than 1 throws SQLException, which the eviction thread
     * catches and logs.
     */
    private static void delete(Context context, long index) {
        String where = "_id == " + index;

        ContentResolver cr = context.getContentResolver();
        int rc = cr.delete(BookmarkProvider.HISTORY_URI, where, null);
        if (rc != 1) {
            assert rc == 0;
            throw new SQLException("update error: rowCount: " + rc);
        }
        Log.d(LOGTAG, "delete history id: " + index);
    }

    /**
     * 履歴一覧を読み出す。
     */
    private void loadFromDb() {
        Cursor cursor = null;
        // 履歴を取得する
        ContentResolver cr = getContentResolver();
        cursor = cr.query(BookmarkProvider.HISTORY_URI,
                HISTORY_PROJECTION, null, null, null);
        ArrayList<HistoryData> list = new ArrayList<HistoryData>(cursor.getCount());
        // Rows are read up to getCount. An exception partway through keeps the rows read so far,
        // and the cursor is still closed.
        try {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                HistoryData data = new HistoryData(
                        cursor.getInt(HISTORY__ID_INDEX),
                        cursor.getString(HISTORY_TITLE_INDEX),
                        cursor.getString(HISTORY_URL_INDEX),
                        cursor.getLong(HISTORY_DATE_INDEX),
                        cursor.getInt(HISTORY_VISITS_INDEX));
                list.add(data);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
        // 時刻順にソート
        Collections.sort(list, DATE_COMPARATOR);
        // Inserting from the end of the newest-first list puts the oldest entry in first, so
        // insertion order follows visit time. With more than MAX_HISTORY_COUNT rows, each extra
        // put evicts the oldest entry and deletes its row. If two rows share a URL, the newer one
        // is put later and replaces the older in the map.
        for (int i = list.size() - 1; i >= 0; i--) {
            HistoryData data = list.get(i);
            // 履歴はUrlがKey
            allHistorySet_.put(data.getUrl(), data);
        }
        Log.d(LOGTAG, "load hsitory: " + allHistorySet_.size());
    }

    private ContentResolver getContentResolver() {
        return context_.getContentResolver();
    }

    // リスナーへの通知はHandler経由でUI Threadで行う。
    private void postVisitHistoryAdded(final HistoryData data) {
        // The listeners notified are those registered when the Runnable runs, not those registered
        // at post time.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                for (OnChangedListener listener : changedListeners_) {
                    listener.onVisitHistoryAdded(data);
                }
            }
        });
    }

    // リスナーへの通知はHandler経由でUI Threadで行う。
    private void postVisitHistoryCleared() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                for (OnChangedListener listener : changedListeners_) {
                    listener.onVisitHistoryCleared();
                }
            }
        });
    }

    // リスナーへの通知はHandler経由でUI Threadで行う。
    private void postVisitHistoryOrderChanged() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                for (OnChangedListener listener : changedListeners_) {
                    listener.onVisitHistoryOrderChanged();
                }
            }
        });
    }

    /**
     * Constructor defined private as singleton.
     * @param context アプリケーションのコンテキスト
     */
    private HistoryManager(Context context) {
        context_ = context;
        // The Handler binds to the looper of the thread that calls initialize, and every listener
        // callback runs there.
        handler_ = new Handler();
    }

}
