package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The MSN screen's window tabs and history list, each started as the program starts: the browser
 * screen (after the launcher and the EULA) opens MSN, which is started as the system would.
 */
public class MsnActivityTest extends ProgramTest {
  private static final long HOUR = 60 * 60 * 1000;
  private static final long DAY = 24 * HOUR;

  @Test
  public void windowTabsBookmarkAWindowCloseOneAndCloseAllAfterTheConfirmation() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    open(page("page2.html"));
    open(page("help/faq.html"));
    BrowserApp app = BrowserApp.getInstance();
    AbstractBrowserWindow faq = app.getCurrentBrowserWindow();
    assertEquals(3, app.getBrowserWindowCount());
    msn_ = openMsn();
    // MSN shows the current window: its tab's buttons act on it.
    click(R.id.command_bookmark);
    assertEquals(str(R.string.multiwindows_bookmark_added_message), MsnSteps.notification());
    // The bookmark keeps the window's thumbnail, which its list reads back from the database.
    assertNotNull(BookmarkManager.getInstance().getBookmarkDataByUrl(page("help/faq.html")).getThumbnailData());
    click(R.id.command_bookmark);
    assertEquals(str(R.string.multiwindows_bookmark_removed_message), MsnSteps.notification());
    assertNull(BookmarkManager.getInstance().getBookmarkDataByUrl(page("help/faq.html")));

    click(R.id.command_close);
    assertEquals(2, app.getBrowserWindowCount());
    assertFalse(app.getBrowserEngine().getBrowserWindowList().contains(faq));

    // A long press on a window asks first; Cancel closes nothing.
    AlertDialog confirm = longPressSelectedTab();
    assertEquals(str(R.string.msn_close_all_windows_message), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    assertEquals(2, app.getBrowserWindowCount());
    longPressSelectedTab().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    assertEquals(0, app.getBrowserWindowCount());
    assertFalse(msn_.get().isFinishing());
  }

  @Test
  @Config(shadows = IdleWebView.class)
  public void aNewSearchWithinTheWindowLimitAndItsBlankWindowClosedOnReturn() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    for (int i = 2; i <= BrowserApp.MAX_WINDOWS; i++) {
      open(page("index.html?" + i));
    }
    BrowserApp app = BrowserApp.getInstance();
    msn_ = openMsn();
    // Eight windows: the search key only tells of the limit.
    key(KeyEvent.KEYCODE_SEARCH);
    assertEquals(str(R.string.msn_window_limit), MsnSteps.notification());
    assertFalse(msn_.get().isFinishing());

    click(R.id.command_close);
    assertEquals(BrowserApp.MAX_WINDOWS - 1, app.getBrowserWindowCount());
    key(KeyEvent.KEYCODE_SEARCH);
    assertEquals(MsnActivity.RESULT_SELECT_SEARCH, shadowOf(msn_.get()).getResultCode());
    ProgramStart.returnResult(msn_, browser_);
    // The browser opens a blank window with its search box.
    assertEquals(BrowserApp.MAX_WINDOWS, app.getBrowserWindowCount());
    assertNull(app.getCurrentBrowserWindow().getUrl());
    assertTrue(browser_.get().getNavigationBarDialog().isShowing());

    // Nothing searched: Back closes the box, Back again goes to MSN, which closes the blank window.
    browser_.get().getNavigationBarDialog().cancel();
    browserKey(KeyEvent.KEYCODE_BACK);
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
    assertEquals(BrowserApp.MAX_WINDOWS - 1, app.getBrowserWindowCount());
    for (AbstractBrowserWindow window : app.getBrowserEngine().getBrowserWindowList()) {
      assertNotNull(window.getUrl());
    }
  }

  @Test
  public void historyListFiltersOpensStarsAndClearsAfterTheConfirmation() {
    long today = HistoryFilterDialog.getTodayLowerBound();
    visited("index.html", Math.max(today, System.currentTimeMillis() - 1000), 1);
    visited("page2.html", today - HOUR, 1);
    visited("help/faq.html", today - DAY - HOUR, 2);
    visited("help/contact.html", today - 5 * DAY, 7);
    browser_ = ProgramStart.start();
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
    MsnSteps.showList(msn_.get(), MsnSteps.HISTORY);
    HistoryAdapter history = MsnSteps.historyList(msn_.get());
    assertEquals(4, history.getCount());
    assertEquals(page("index.html"), history.getHistoryData(0).getUrl());
    assertEquals(str(R.string.history_menu_order_time_today), filterText());

    // The filter offers the days that have entries, and most visited.
    click(R.id.history_filter);
    Dialog filter = ShadowDialog.getLatestDialog();
    assertEquals("Most visited, Today, Yesterday, 2 days ago, Older",
        MsnSteps.texts((ListView) filter.findViewById(R.id.list), R.id.list_item_text));
    MsnSteps.choose(filter, str(R.string.history_menu_order_time_2_days_ago));
    assertFalse(filter.isShowing());
    assertEquals(str(R.string.history_menu_order_time_2_days_ago), filterText());
    click(R.id.history_filter);
    MsnSteps.choose(ShadowDialog.getLatestDialog(), str(R.string.history_menu_order_most_visited));
    assertEquals(str(R.string.history_menu_order_most_visited), filterText());
    assertEquals(page("help/contact.html"), history.getHistoryData(0).getUrl());
    assertEquals(page("help/faq.html"), history.getHistoryData(1).getUrl());

    // A tap opens the entry in a new window; a tap on its star bookmarks it, a second one unstars it.
    history.onTap(0, false);
    ProgramStart.idleFor(200);
    BrowserApp app = BrowserApp.getInstance();
    assertEquals(1, app.getBrowserWindowCount());
    assertEquals(page("help/contact.html"), app.getBrowserEngine().getBrowserWindowList().get(0).getUrl());
    history.onTap(1, true);
    ProgramStart.idle();
    assertEquals("faq", BookmarkManager.getInstance().getBookmarkDataByUrl(page("help/faq.html")).getTitle());
    assertTrue(history.getHistoryData(1).isBookmarked());
    history.onTap(1, true);
    ProgramStart.idle();
    assertNull(BookmarkManager.getInstance().getBookmarkDataByUrl(page("help/faq.html")));

    // Clear asks first: Cancel keeps the history, OK clears it.
    click(R.id.history_clear);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(str(R.string.history_clear_confirm_message), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    assertEquals(4, history.getCount());
    click(R.id.history_clear);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    assertEquals(0, history.getCount());
    assertEquals(0, HistoryManager.getInstance().getList().size());
    TextView noItem = (TextView) msn_.get().findViewById(R.id.no_item);
    assertEquals(View.VISIBLE, noItem.getVisibility());
    assertEquals(str(R.string.history_list_no_history), noItem.getText().toString());
  }

  /**
   * A WebView's progress as its engine reports it: 100 while no page is loading (Robolectric's
   * WebView has no engine and reports 0).
   */
  @Implements(WebView.class)
  public static class IdleWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
      return 100;
    }
  }

  // ---- steps ----

  /** A page visited in an earlier session, as the history table holds it. */
  private void visited(String name, long date, int visits) {
    ContentValues values = new ContentValues();
    values.put("title", name.replaceAll(".*/|\\.html", ""));
    values.put("url", page(name));
    values.put("visits", visits);
    values.put("date", date);
    values.put("created", date);
    values.put("type", BookmarkProvider.HISTORY_TYPE);
    values.put("thumbnail", new byte[0]);
    ProgramStart.application().getContentResolver().insert(BookmarkProvider.HISTORY_URI, values);
  }

  private String filterText() {
    return ((TextView) msn_.get().findViewById(R.id.history_filter_text)).getText().toString();
  }

  /** Another app hands a URL to the running browser: it opens in a new window. */
  private void open(String url) {
    browser_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    ProgramStart.idle();
  }

  /** The browser's MSN button; MSN is started as the system would. */
  private ActivityController<MsnActivity> openMsn() {
    browser_.get().findViewById(R.id.command_navigation).performClick();
    return ProgramStart.handOver(browser_, MsnActivity.class);
  }

  private void key(int keyCode) {
    msn_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    msn_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    ProgramStart.idle();
  }

  private void browserKey(int keyCode) {
    browser_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    browser_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    ProgramStart.idle();
  }

  private void click(int id) {
    msn_.get().findViewById(id).performClick();
    ProgramStart.idle();
  }

  /** A finger held on the strip's selected tab until the long press, then lifted. */
  private AlertDialog longPressSelectedTab() {
    ProgramStart.idle();
    WindowView strip = (WindowView) msn_.get().findViewById(R.id.gallery);
    Rect visible = new Rect();
    strip.getSelectedView().getGlobalVisibleRect(visible);
    View root = strip.getRootView();
    float x = visible.exactCenterX();
    float y = visible.exactCenterY();
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    ShadowSystemClock.advanceBy(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    ProgramStart.idle();
    root.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    ProgramStart.idle();
    return latestAlert();
  }
}
