/*
 * Builds the filter list for browsing history, with static helpers that sort timestamps into day
 * buckets counted back from local midnight today: today, yesterday, two days ago, and older.
 * getFilterIdFromTime and getUpperTimeFromFilterId use the same boundaries, so a filter's upper
 * time is one millisecond below the lower edge of the next newer bucket. In onCreate the dialog
 * keeps "most visited" plus only those date buckets that contain at least one history entry. That
 * list is stored in filterIds_ before the superclass creates the dialog.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.os.Bundle;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class HistoryFilterDialog extends AbstractFilterDialog {

    //===========================================================================
    // private static 定数
    //===========================================================================

    /** ミリ秒（1日） */
    private static final int ONE_DAY_TIME            = 60 * 60 * 24 * 1000;
    
    //===========================================================================
    // public static 定数
    //===========================================================================

    /** フィルター項目ID一覧 */
    public static int[] FILTER_IDS = new int[] {
        R.string.history_menu_order_most_visited, // 訪問回数順
        
        R.string.history_menu_order_time_today,// 今日
        R.string.history_menu_order_time_yesterday,// 昨日
        R.string.history_menu_order_time_2_days_ago,// 2日前
        R.string.history_menu_order_time_older,// それ以前
    };

    //===========================================================================
    // public static メソッド
    //===========================================================================

    /**
     * 本日の0:00を取得
     * @return 本日の0:00
     */
    public static long getTodayLowerBound() {
        // Building a calendar from only year, month and day gives midnight today in the default
        // time zone.
        Calendar now = new GregorianCalendar();
        Calendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH)
                , now.get(Calendar.DATE));
        long todayTime = today.getTimeInMillis();
        return todayTime;
    }

    /**
     * フィルター項目IDを取得
     * @param time 取得対象時間
     * @return 取得したフィルター項目ID
     */
    public static int getFilterIdFromTime(long time) {
        // Each day bucket is a fixed 86,400,000 ms step back from today's midnight T. For example,
        // T - 1 maps to yesterday, T - 86,400,000 still maps to yesterday, and T - 86,400,001 maps
        // to two days ago.
        long todayLowerBound = getTodayLowerBound();

        int filterId = -1;
        if (time >= todayLowerBound) {
            // 今日
            filterId = R.string.history_menu_order_time_today;
        } else if (time >= todayLowerBound - ONE_DAY_TIME) {
            // 昨日
            filterId = R.string.history_menu_order_time_yesterday;
        } else if (time >= todayLowerBound - 2 * ONE_DAY_TIME) {
            // 2日前
            filterId = R.string.history_menu_order_time_2_days_ago;
        } else {
            // それ以前 
            filterId = R.string.history_menu_order_time_older;
        }
        return filterId;
    }

    /**
     * フィルター項目IDから、取得の上限時間を取得
     * @param filterId フィルター項目ID
     * @return 取得の上限時間
     */
    public static long getUpperTimeFromFilterId(int filterId) {
        long time;
        // Inclusive upper bounds matching getFilterIdFromTime: today has no upper limit, yesterday
        // ends at T - 1, two days ago ends at T - 86,400,001. Any other id, including "older" and
        // "most visited", gets T - 172,800,001.
        if (filterId == R.string.history_menu_order_time_today) {
            time = Long.MAX_VALUE;
        } else if (filterId == R.string.history_menu_order_time_yesterday) {
            time = getTodayLowerBound() - 1;
        } else if (filterId == R.string.history_menu_order_time_2_days_ago) {
            time = getTodayLowerBound() - ONE_DAY_TIME - 1;
        } else {
            time = getTodayLowerBound() - 2 * ONE_DAY_TIME - 1;
        }
        return time;
    }

    //===========================================================================
    // private メンバ変数
    //===========================================================================

    /** フィルター項目ID一覧 */
    private int[] filterIds_;

    //===========================================================================
    // コンストラクタ
    //===========================================================================

    /**
     * コンストラクタ
     * @param context context
     * @param defaultFilterId initial選択フィルター項目ID
     */
    public HistoryFilterDialog(Context context, int defaultFilterId) {
        super(context, defaultFilterId);
    }

    //===========================================================================
    // overridden protected メソッド
    //===========================================================================

    /**
     * フィルター項目ID一覧
     * @return フィルター項目ID一覧
     */
    protected int[] getFilterIds() {
        // Returns null until onCreate has run, because filterIds_ is filled only there.
        return filterIds_;
    }

    /**
     * 指定されたフィルター項目IDに対応する文字列を取得する。
     * @param filterId フィルター項目ID
     * @return フィルター項目の文字列表現
     */
    protected String getFilterText(int filterId) {
        return getContext().getResources().getString(filterId);
    }

    /**
     * ダイアログ生成時イベント。
     * 履歴に存在する期間のフィルターのみを表示する。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 履歴に存在する期間のフィルターのみを表示
        boolean[] visibleList = new boolean[FILTER_IDS.length];
        // Index 0, "most visited", is always offered; indexes 1 to 4 follow FILTER_IDS' order of
        // today, yesterday, two days ago, older.
        visibleList[0] = true;
        for (int i = 1; i < visibleList.length; i++) {
            visibleList[i] = false;
        }

        assert visibleList.length == FILTER_IDS.length;

        long lowerBound = getTodayLowerBound();

        // visibleIndex and lowerBound move together: index 1 goes with lowerBound T, index 2 with
        // T minus one day, and so on. Both only ever move back in time, so the walk relies on the
        // DATE ordering giving entries with non-increasing dates.
        int visibleIndex = 1;
        List<HistoryData> historyList =
                HistoryManager.getInstance().getList(HistoryManager.OrderType.DATE);
        for (int i = 0; i < historyList.size(); i++) {
            final HistoryData data = historyList.get(i);

            // Steps back one day at a time until the entry fits the bucket, and stops at the last
            // index, "older", however old the entry is.
            while (data.getDate() < lowerBound) {
                lowerBound -= ONE_DAY_TIME;
                visibleIndex++;
                if (visibleIndex == visibleList.length - 1) {
                    break;
                }
            }

            visibleList[visibleIndex] = true;
            // Once "older" is visible, no later entry can add a new bucket, so the scan ends.
            if (visibleIndex == visibleList.length - 1) {
                break;
            }

            // Skips the following entries that fall in the bucket just marked. On the first entry
            // older than lowerBound, --i cancels the outer loop's i++, so that entry is examined
            // next. For example, with entries at T+5h, T-3h and T-30h, the scan marks today, then
            // yesterday, then two days ago.
            i++;
            for (; i < historyList.size(); i++) {
                final HistoryData data2 = historyList.get(i);
                if (data2.getDate() < lowerBound) {
                    --i;
                    break;
                }
            }
        }

        int visibleItemCount = 0;
        for (int i = 0; i < visibleList.length; i++) {
            if (visibleList[i]) {
                visibleItemCount++;
            }
        }

        // Copies the ids of the flagged buckets in FILTER_IDS order into an array sized by the
        // count, so the dialog shows no empty slots.
        filterIds_ = new int[visibleItemCount];
        int idIndex = 0;
        for (int i = 0; i < visibleList.length; i++) {
            if (visibleList[i]) {
                filterIds_[idIndex++] = FILTER_IDS[i];
                if (idIndex == filterIds_.length) {
                    break;
                }
            }
        }

        // super.onCreate comes last so that any getFilterIds call made while the superclass builds
        // the dialog sees the filtered list instead of null.
        super.onCreate(savedInstanceState);
    }
}
