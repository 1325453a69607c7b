/*
 * Fetches a ranking RSS feed on a background schedule and hands the parsed items to observers, but
 * only when the device's default language is Japanese. The constructor starts a single-thread
 * scheduler that runs getter_ at once and then every PERIOD; until the first fetch completes,
 * getRssData returns 30 placeholder items. Each successful fetch replaces rssData_, records the
 * load time and posts onRssDataChanged to the Handler. onPause cancels the schedule, and onResume
 * restarts it delayed by whatever remains of the period since the last load. For other languages
 * every field stays null and the lifecycle methods do nothing.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.os.Handler;

import com.talbeza.android.nflifebrowser.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * HOTTOPIC取得管理用マネージャ
 *
 */
public class HotTopicManager {
    /**
     * RSSデータ変更通知用のIF
     *
     */
    public interface IRssDataObserver {
        public void onRssDataChanged();
    }

    public static final String DEFAULT_DISPLAY = "--";
    public static final String HOTTOPIC_DEFAULT_KEYWORD = "";
    public static final String HOTTOPIC_DEFAULT_DESCRIPTION = "";

    private static String LOGTAG = "hottopics";
    private static final String BURST_RANKING_RSS_URL =
            "http://searchranking.yahoo.co.jp/rss/burst_ranking-rss.xml";
    /**
     * One hour in milliseconds.
     */
    private static final long PERIOD = 60 * 60 * 1000L;
    private static HotTopicManager singleton_;

    private ScheduledExecutorService scheduler_;
    private ScheduledFuture<?> future_;
    private Set<IRssDataObserver> observers_ = new HashSet<IRssDataObserver>();
    private RssReader reader_;
    private Handler handler_;
    private ArrayList<RssData> rssData_;
    private long prevLoadingTime_;

    private final Runnable getter_ =
            new Runnable() {
                @Override
                public void run() { // PERIODごとに呼び出される
                    // Runs on the scheduler thread. A parse or IO error leaves the previous data
                    // and load time in place, and the next scheduled run tries again.
                    try {
                        // RSSを読み込む
                        reader_.getContent();
                        rssData_ = reader_.getItemList();
                        // onResume computes its delay from this load time; observers are then
                        // notified on the Handler's thread, not on the scheduler thread.
                        prevLoadingTime_ = getCurrentTime();
                        // Observerに変更を通知
                        handler_.post(new Runnable() {
                            @Override
                            public void run() {
                                for (IRssDataObserver observer : observers_) {
                                    observer.onRssDataChanged();
                                }
                            }
                        });
                    } catch (XmlPullParserException e) {
                        Log.e(LOGTAG, e.toString());
                    } catch (IOException e) {
                        Log.e(LOGTAG, e.toString());
                    }
                }
            };

    /**
     * インスタンスの取得
     *
     * @return インスタンス
     */
    public static HotTopicManager getInstance() {
        assert singleton_ != null;
        return singleton_;
    }

    /**
     * インスタンスの初期化
     */
    public static void initialize() {
        assert singleton_ == null;
        singleton_ = new HotTopicManager();
    }

    /**
     * インスタンスの解放
     */
    public static void release() {
        if (singleton_ != null) {
            singleton_.reader_ = null;
            if (singleton_.scheduler_ != null) {
                // shutdownNow interrupts a fetch in progress and drops every later run.
                singleton_.scheduler_.shutdownNow();
            }
            singleton_.scheduler_ = null;
            singleton_.future_ = null;
            singleton_.rssData_ = null;
            singleton_.handler_ = null;
            singleton_ = null;
        }
    }

    /**
     * コンストラクタ
     */
    private HotTopicManager() {
        // 日本語以外は処理を行わない
        if (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
            // RSSリーダーの作成
            reader_ = new RssReader(System.getProperty("nflife.url.hottopics", BURST_RANKING_RSS_URL));
            // PERIODごとに取得開始
            scheduler_ = Executors.newSingleThreadScheduledExecutor();
            // The feed address comes from the nflife.url.hottopics system property when set. An
            // initial delay of 0 starts the first fetch immediately on the scheduler thread.
            future_ = scheduler_
                    .scheduleAtFixedRate(getter_, 0, PERIOD, TimeUnit.MILLISECONDS);
            // 取得完了までに表示するダミーデータ
            rssData_ = createDummyData();
            // The Handler binds to the looper of the thread constructing the manager, which is
            // where observer callbacks run.
            handler_ = new Handler();
        }
    }

    /**
     * 処理停止
     */
    public void onPause() {
        if (future_ != null) {
            // cancel(true) interrupts a fetch in progress; onResume looks for exactly this
            // cancelled state.
            future_.cancel(true);
        }
    }

    /**
     * 処理再開
     */
    public void onResume() {
        // Only a future cancelled by onPause is rescheduled, so calling onResume without onPause
        // never starts a second schedule.
        if (future_ != null && future_.isCancelled()) {
            long elapsed = getCurrentTime() - prevLoadingTime_;
            // Example: a last load 40 minutes ago gives a delay of 20 minutes. If nothing has
            // loaded yet, prevLoadingTime_ is 0, the elapsed time exceeds PERIOD and the delay
            // clamps to 0.
            long delay = PERIOD - elapsed;
            if (delay < 0) {
                delay = 0;
            }
            future_ = scheduler_.scheduleAtFixedRate(
                    getter_, delay, PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Observerの登録
     *
     * @param observer IRssDataObserver Observer
     */
    public void registerObserver(IRssDataObserver observer) {
        assert observer != null;
        observers_.add(observer);
    }

    /**
     * Observerの登録解除
     *
     * @param observer IRssDataObserver Observer
     */
    public void unregisterObserver(IRssDataObserver observer) {
        assert observer != null;
        observers_.remove(observer);
    }

    /**
     * RssDataデータの取得
     *
     * @return パースしたRssDataデータ
     */
    public ArrayList<RssData> getRssData() {
        // Returns null for non-Japanese locales and after release.
        return rssData_;
    }

    /**
     * 現在日時の取得
     *
     * @return 取得した時間値
     */
    private long getCurrentTime() {
        Date data = new Date();
        return data.getTime();
    }

    /**
     * ダミーデータの作成
     * @return ダミーデータ
     */
    private static ArrayList<RssData> createDummyData() {
        ArrayList<RssData> data = new ArrayList<RssData>();
        // Placeholders ranked 1 to 30 with empty text, so the list can render before the first
        // fetch completes.
        for (int i = 1; i <= 30; i++) {
            RssData rssData = new RssData("", "", null, i);
            data.add(rssData);
        }
        return data;
    }
}
