/*
 * Drives the program to the MSN screen and checks the bookmark store through BookmarkManager and
 * the list adapter after dialogs are clicked. SystemBrowser stands in for the system browser's
 * bookmark store, backed by an in-memory SQLite table. Tests that exercise the first-run import
 * must call SystemBrowser.install before startToMsn, since the import reads that provider. Its
 * database and latch are static, so tearDown clears them after every test.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The MSN screen's bookmark list, started as the program starts (launcher, EULA, browser screen,
 * MSN): the first-run import, opening a bookmark, the filter, editing, tags and deleting.
 */
public class BookmarkJobsTest extends ProgramTest {
  @After
  public void tearDown() {
    // Clears the static provider state, so a later test neither reads this test's rows nor waits
    // on its latch.
    SystemBrowser.release();
  }

  @Test
  public void theFirstRunImportsTheSystemBrowsersBookmarksThenTheDefaultOnes() {
    SystemBrowser.install(new Object[][] {
        {"CNN from the system", "http://www.cnn.com/", 3, 1},
        {"Stand-in", page("index.html"), 2, 1},
        // the same page again (older) and a page only in the history: neither comes in
        {"Stand-in again", page("index.html"), 1, 1},
        {"Visited", page("page2.html"), 4, 0}});
    startToMsn();
    // The first start asks before importing anything.
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(str(R.string.import_bookmark_message), shadowOf(ask).getMessage().toString());
    // The positive button starts the import; idling lets the progress dialog appear before it is
    // read.
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    ProgressDialog importing = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals(str(R.string.import_bookmark_importing_button_stop),
        importing.getButton(ProgressDialog.BUTTON_NEGATIVE).getText().toString());
    // The import runs off the main thread, so the test polls until the progress dialog closes.
    ProgramStart.await(() -> !importing.isShowing());

    // North America's default bookmarks follow; the one already imported is not doubled.
    assertEquals(Arrays.asList("CNN from the system", "Stand-in", "The Weather Channel", "Wikipedia", "Yahoo!"), titles());
    // The list on screen holds the same five bookmarks as the store.
    assertEquals(5, MsnSteps.bookmarkList(msn_.get()).getCount());
    // Only once: the next start asks nothing and imports nothing.
    ProgramStart.finish(msn_);
    msn_ = null;
    ProgramStart.finish(browser_);
    SystemBrowser.release();
    startToMsn();
    // Passes when no dialog was shown at all or the latest one is closed.
    assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(5, titles().size());
  }

  @Test
  public void stopEndsTheImportAndTheDefaultBookmarksStillCome() {
    SystemBrowser.install(new Object[][] {{"Stand-in", page("index.html"), 2, 1}});
    // Set before the start, so the import's query blocks in the provider and the import is still
    // running when Stop is pressed.
    SystemBrowser.held = new CountDownLatch(1);
    startToMsn();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    ProgressDialog importing = (ProgressDialog) ShadowDialog.getLatestDialog();
    // Stop is pressed while the query is still held.
    importing.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    // Releases the blocked worker thread so the import can end and post its stopped message.
    SystemBrowser.held.countDown();
    ProgramStart.await(() -> str(R.string.import_bookmark_stopped_message).equals(MsnSteps.notification()));
    assertEquals(Arrays.asList("CNN", "The Weather Channel", "Wikipedia", "Yahoo!"), titles());
  }

  @Test
  public void bookmarksAreEditedTagsRenamedAndTheListFilteredByTagAndOrder() {
    // Wikipedia was visited nine times before: its default bookmark starts with those visits.
    ContentValues visit = new ContentValues();
    visit.put("url", "http://en.wikipedia.org/");
    visit.put("visits", 9);
    visit.put("type", BookmarkProvider.HISTORY_TYPE);
    // Inserted before the program starts, so the visits are already stored when the default
    // bookmarks are added; the Most visited check at the end depends on this row.
    ProgramStart.application().getContentResolver().insert(BookmarkProvider.HISTORY_URI, visit);
    startToMsn();
    BookmarkManager manager = BookmarkManager.getInstance();
    // No SystemBrowser is installed here, so only the four default bookmarks are listed.
    assertEquals(4, MsnSteps.bookmarkList(msn_.get()).getCount());

    click(R.id.bookmark_edit);
    Dialog edit = ShadowDialog.getLatestDialog();
    ListView rows = (ListView) edit.findViewById(R.id.list);
    // Gives CNN a new title and the local page's URL, which is why the lookup by the old CNN URL
    // returns null below.
    Dialog item = editItem(rows, "CNN", "Stand-in", page("index.html"));
    // Touching the cover of the row showing tag 01's text gives the bookmark tag 1.
    MsnSteps.touch(MsnSteps.row((ListView) item.findViewById(R.id.list), R.id.tag_item_text,
        str(R.string.bookmark_tag_01)).findViewById(R.id.tag_item_cover));
    // Back closes the item dialog, and the idle lets the change reach the store before it is read.
    item.onBackPressed();
    ProgramStart.idle();
    BookmarkData edited = manager.getBookmarkDataByUrl(page("index.html"));
    assertEquals("Stand-in", edited.getTitle());
    assertEquals(1, edited.getTagId());
    assertNull(manager.getBookmarkDataByUrl("http://www.cnn.com/"));
    // A URL longer than a bookmark may hold is refused: the bookmark stays as it was.
    editItem(rows, "Yahoo!", "Yahoo!", "http://example.org/" + new String(new char[4100]).replace('\0', 'a'))
        .onBackPressed();
    // The URL typed above is the 19-character prefix plus 4100 a's, 4119 characters in all; Yahoo!
    // must still be found under its old URL.
    ProgramStart.idle();
    assertNotNull(manager.getBookmarkDataByUrl("http://www.yahoo.com/"));

    // The tag settings rename tag 1; tags 0 (no tag) and 7 (Bluetooth) have no row.
    edit.findViewById(R.id.settings).performClick();
    Dialog tags = ShadowDialog.getLatestDialog();
    LinearLayout tagRows = (LinearLayout) tags.findViewById(R.id.list);
    // Six rows are tags 1 to 6; the row is then found by view id 1, the same number as the tag
    // whose text is checked afterwards.
    assertEquals(6, tagRows.getChildCount());
    ((EditText) tagRows.findViewById(1).findViewById(R.id.tag_item_text)).setText("Reading");
    // Back closes the tag settings, and the rename is then read back as tag 1's text.
    tags.onBackPressed();
    ProgramStart.idle();
    assertEquals("Reading", manager.getTagText(1));
    edit.onBackPressed();
    ProgramStart.idle();

    // The filter offers the orders and the tags in use.
    click(R.id.bookmark_filter);
    Dialog filter = ShadowDialog.getLatestDialog();
    assertEquals("Newest first, Most visited, Reading",
        MsnSteps.texts((ListView) filter.findViewById(R.id.list), R.id.list_item_text));
    MsnSteps.choose(filter, "Reading");
    BookmarkAdapter list = MsnSteps.bookmarkList(msn_.get());
    // Filtering by Reading leaves only the bookmark given tag 1, and the filter label shows the
    // tag's name.
    assertEquals(1, list.getCount());
    assertEquals("Stand-in", list.getBookmarkData(0).getTitle());
    assertEquals("Reading", ((TextView) msn_.get().findViewById(R.id.bookmark_filter_text)).getText().toString());
    click(R.id.bookmark_filter);
    // Choosing an order clears the tag filter, so all four return, with Wikipedia first thanks to
    // its nine earlier visits.
    MsnSteps.choose(ShadowDialog.getLatestDialog(), str(R.string.bookmark_menu_order_most_visited));
    assertEquals(4, list.getCount());
    assertEquals("Wikipedia", list.getBookmarkData(0).getTitle());
  }

  @Test
  public void aBookmarkOpensInANewWindowAndTheCheckedOnesAreDeleted() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    browser_.get().findViewById(R.id.command_navigation).performClick();
    // The navigation command hands the browser screen over to MSN, which is kept in msn_ for the
    // clicks below.
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
    // The window's tab bookmarks its page.
    click(R.id.command_bookmark);
    BookmarkAdapter list = MsnSteps.bookmarkList(msn_.get());
    // Five: the four default bookmarks plus the page bookmarked from the window's tab.
    assertEquals(5, list.getCount());
    // Newest first: a tap on it opens it in a new window.
    assertEquals(page("index.html"), list.getBookmarkData(0).getUrl());
    list.onTap(0, false);
    ProgramStart.idleFor(200);
    // The original window plus the one opened by the tap; idleFor gives the new window time to be
    // created.
    assertEquals(2, BrowserApp.getInstance().getBrowserWindowCount());

    click(R.id.bookmark_edit);
    Dialog edit = ShadowDialog.getLatestDialog();
    ListView rows = (ListView) edit.findViewById(R.id.list);
    View delete = edit.findViewById(R.id.bookmark_delete);
    // Nothing checked (a check taken back): nothing to delete.
    MsnSteps.check(rows, "CNN");
    assertTrue(delete.isEnabled());
    MsnSteps.check(rows, "CNN");
    assertFalse(delete.isEnabled());
    // CNN is checked again, then Yahoo!, so two bookmarks are deleted together.
    MsnSteps.check(rows, "CNN");
    MsnSteps.check(rows, "Yahoo!");
    delete.performClick();
    ProgramStart.idle();
    // The delete button turns off again once the checked rows are gone.
    assertFalse(delete.isEnabled());
    assertEquals(3, rows.getAdapter().getCount());
    assertNull(BookmarkManager.getInstance().getBookmarkDataByUrl("http://www.cnn.com/"));
    assertNull(BookmarkManager.getInstance().getBookmarkDataByUrl("http://www.yahoo.com/"));
    // The MSN list shows the deletion too, not only the edit dialog.
    assertEquals(3, list.getCount());
  }

  // ---- steps ----

  private void click(int id) {
    msn_.get().findViewById(id).performClick();
    // Runs posted work so the caller's next check sees the click's effect.
    ProgramStart.idle();
  }

  /** Opens a bookmark's edit dialog from the edit list and types title and URL. */
  private static Dialog editItem(ListView rows, String title, String newTitle, String newUrl) {
    // The row is found by the text of its title view, then clicked to open its edit dialog.
    MsnSteps.row(rows, R.id.bookmark_item_title, title).performClick();
    ProgramStart.idle();
    Dialog item = ShadowDialog.getLatestDialog();
    ((EditText) item.findViewById(R.id.edit_bookmark_title)).setText(newTitle);
    ((EditText) item.findViewById(R.id.edit_bookmark_url)).setText(newUrl);
    return item;
  }

  /** The bookmarks' titles, sorted. */
  private static List<String> titles() {
    List<String> titles = new ArrayList<String>();
    for (BookmarkData data : BookmarkManager.getInstance().getAllItems()) {
      titles.add(data.getTitle());
    }
    // Sorted so the checks do not depend on the order the store returns.
    Collections.sort(titles);
    return titles;
  }

  /**
   * The system browser's bookmark store (another app's provider at content://browser): a table
   * with the columns of Browser.HISTORY_PROJECTION that answers queries as SQLite does.
   */
  public static class SystemBrowser extends ContentProvider {
    /**
     * Static so that the provider instance created by setupContentProvider reads the rows that
     * install wrote.
     */
    private static SQLiteDatabase db_;
    /** When set, a query off the main thread (the import's) waits for it. */
    static CountDownLatch held;

    /** Installs the provider with rows {title, url, date, bookmark}. */
    static void install(Object[][] rows) {
      // A null path gives an in-memory database, which is gone once it is closed.
      db_ = SQLiteDatabase.create(null);
      db_.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, url TEXT, visits INTEGER, date LONG,"
          + " bookmark INTEGER, title TEXT, favicon BLOB, thumbnail BLOB, touch_icon BLOB, user_entered INTEGER)");
      for (Object[] row : rows) {
        ContentValues values = new ContentValues();
        values.put("title", (String) row[0]);
        values.put("url", (String) row[1]);
        values.put("date", (Integer) row[2]);
        values.put("bookmark", (Integer) row[3]);
        // Every row gets one visit.
        values.put("visits", 1);
        db_.insert("bookmarks", null, values);
      }
      // Registered under the authority of Browser.BOOKMARKS_URI, so the app's queries of the
      // system store reach this provider.
      Robolectric.setupContentProvider(SystemBrowser.class, Browser.BOOKMARKS_URI.getAuthority());
    }

    static void release() {
      // The latch is dropped before the database, so any later query no longer waits.
      held = null;
      if (db_ != null) {
        db_.close();
        db_ = null;
      }
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Only a query off the main thread waits, since waiting on the main looper would stall the
      // test itself.
      if (held != null && Looper.myLooper() != Looper.getMainLooper()) {
        try {
          // Gives up after ten seconds, and the query then proceeds even if the latch was never
          // counted down.
          held.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // query cannot throw a checked exception, so an interruption is rethrown unchecked.
          throw new IllegalStateException(e);
        }
      }
      // The URI is ignored: each query reads the one bookmarks table with no grouping.
      return db_.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // The store is read-only here; insert, delete and update all throw.
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
  }
}
