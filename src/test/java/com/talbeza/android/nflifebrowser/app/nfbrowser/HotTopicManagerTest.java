/*
 * Checks hot topics under a Japanese locale. One test waits for the MSN screen to request the
 * feed, then compares the topic rows on screen with the item titles parsed from the served RSS
 * file. Tapping a row finishes MSN, and the resulting browser URL is expected to carry that
 * keyword. Another test points the feed property at a file the server cannot serve and checks that
 * MSN stays open, shows no rows and still searches. The last test drives RssReader directly
 * against a temporary server and checks that a failed second load clears the earlier items.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

/**
 * Hot topics (Japanese only): the stand-in's RSS feed reaches the MSN screen's topic rows, and a
 * tapped keyword is searched in the browser.
 */
@Config(qualifiers = "ja-rJP")
public class HotTopicManagerTest extends ProgramTest {
  /**
   * A fresh folder is made for each test and removed afterwards; only the reader test serves its
   * feed from it.
   */
  @Rule
  public TemporaryFolder folder_ = new TemporaryFolder();

  @Test
  public void theFeedsKeywordsShowInTheMsnScreenAndATapSearchesForIt() throws Exception {
    // Guards the premise: without the ja-rJP qualifier taking effect, the feed would not be shown
    // at all.
    assertEquals("ja", Locale.getDefault().getLanguage());
    startToTheMsnScreen("GET /rss/burst_ranking-rss.xml");
    List<String> titles = titlesOf(new String(Files.readAllBytes(
        new File("stubs/www/rss/burst_ranking-rss.xml").toPath()), "UTF-8"));
    // Waits for both more than one row and the first row's title to match, so the assertions below
    // never run against a partly filled list.
    ProgramStart.await(() -> topicRows().size() > 1 && titles.get(0).equals(title(topicRows().get(0))));
    List<View> rows = topicRows();
    // The rows' parent is the list view itself; its adapter is expected to hold exactly three
    // keywords.
    HotTopicView list = (HotTopicView) rows.get(0).getParent();
    // A phone shows the top three keywords (as many as fit on screen are laid out).
    assertEquals(3, list.getAdapter().getCount());
    // Compares only the rows actually shown, each against the feed title at the same index.
    for (int i = 0; i < rows.size(); i++) {
      assertEquals(titles.get(i), title(rows.get(i)));
    }

    // Taps the second keyword, at position 1 with id 1; MSN should finish at once and hand the
    // search to the browser.
    list.performItemClick(rows.get(1), 1, 1);
    assertTrue(msn_.get().isFinishing());
    ProgramStart.returnResult(msn_, browser_);
    String url = BrowserApp.getInstance().getCurrentBrowserWindow().getUrl();
    // Accepts the keyword either URI-encoded or raw in the URL.
    assertTrue(url, url.contains(android.net.Uri.encode(titles.get(1)))
        || url.contains(titles.get(1)));
  }

  @Test
  public void aFeedTheServerCannotServeLeavesTheScreenUsable() throws Exception {
    // The property is set before the start so the program picks up this feed URL when it fetches
    // topics.
    System.setProperty("nflife.url.hottopics", server_.baseUrl() + "rss/none.xml");
    startToTheMsnScreen("GET /rss/none.xml");
    // The sleep gives the failing fetch time to end, and idle then runs whatever it posted to the
    // main thread.
    Thread.sleep(200);
    ProgramStart.idle();
    assertFalse(msn_.get().isFinishing());
    assertTrue(topicRows().isEmpty());
    // The first item of the strip is the search item: pressing search still starts a search.
    msn_.get().findViewById(R.id.msn_search).performClick();
    assertTrue(msn_.get().isFinishing());
    assertEquals(MsnActivity.RESULT_SELECT_SEARCH, shadowOf(msn_.get()).getResultCode());
  }

  @Test
  public void afterAFailedLoadTheReaderHoldsNoItemsOfTheEarlierOne() throws Exception {
    File feed = new File(folder_.getRoot(), "feed.xml");
    Files.copy(new File("stubs/www/rss/burst_ranking-rss.xml").toPath(), feed.toPath());
    StandInServer server = new StandInServer(0, folder_.getRoot());
    try {
      RssReader reader = new RssReader(server.baseUrl() + "feed.xml");
      reader.getContent();
      ArrayList<RssData> items = reader.getItemList();
      // The copied feed must yield at least 30 items, and the first one must have a parsed date
      // and rank 1.
      assertTrue(items.size() >= 30);
      assertTrue(items.get(0).getDate() != null);
      assertEquals(1, items.get(0).getRank());

      // Deleting the file makes the second getContent fail. The reader must then report null, not
      // the list from the first load.
      assertTrue(feed.delete());
      reader.getContent();
      assertNull(reader.getItemList());
    } finally {
      // Stopped in finally so the server is released even when an assertion fails.
      server.stop();
    }
  }

  /** Starts the program; the browser opens the MSN screen, which is started as the system would. */
  private void startToTheMsnScreen(String feedRequest) throws Exception {
    startToMsn();
    ProgramStart.await(() -> server_.requests().contains(feedRequest));
  }

  /** The hot-topic rows on screen (HotTopicItemViews). */
  private List<View> topicRows() {
    // Idles first so that pending layout and posted updates appear in the view tree before it is
    // walked.
    ProgramStart.idle();
    List<View> rows = new ArrayList<View>();
    collect(msn_.get().getWindow().getDecorView(), rows);
    return rows;
  }

  private static void collect(View view, List<View> rows) {
    // Only shown HotTopicItemViews are collected, and the walk does not go inside a matched row.
    if (view instanceof HotTopicItemView && view.isShown()) {
      rows.add(view);
    } else if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), rows);
      }
    }
  }

  private static String title(View row) {
    return ((HotTopicItemView) row).getTitle();
  }

  /** The item titles of the feed, in order. */
  private static List<String> titlesOf(String rss) {
    List<String> titles = new ArrayList<String>();
    // Element 0 of the split is the channel header before the first item, so titles start at index
    // 1. The +7 skips the length of "<title>": in "<title>ab</title>" the title starts at index 7,
    // giving "ab".
    String[] items = rss.split("<item>");
    for (int i = 1; i < items.length; i++) {
      titles.add(items[i].substring(items[i].indexOf("<title>") + 7, items[i].indexOf("</title>")));
    }
    return titles;
  }}
