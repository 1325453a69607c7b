/*
 * Tests the bookmark and scrap content providers, reached through the application's
 * ContentResolver as another app would reach them. Each test first inserts, updates, deletes and
 * queries rows through the resolver and checks that malformed requests throw. It then starts the
 * program to MSN and checks that the managers and MSN's lists hold what was written. The row,
 * count and png helpers build ContentValues, close cursors after counting them, and make image
 * bytes.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The content providers other apps use (bookmarks, history and tags; scraps and scrapbooks),
 * reached through a ContentResolver: what another app writes shows in the program when it starts,
 * and what the program wrote is there for other apps.
 */
public class ProvidersTest extends ProgramTest {
  private static final Uri TAG_URI = BookmarkProvider.TAG_URI;

  private ContentResolver resolver_;

  @Before
  public void setUp() {
    resolver_ = ProgramStart.application().getContentResolver();
  }

  @Test
  public void bookmarksHistoryAndTagsForOtherApps() {
    // Tag id 2 is the tag row renamed to "Reading" through TAG_URI below, so getTagText on this
    // bookmark's tag id must return that new text after the start.
    Uri bookmark = resolver_.insert(BookmarkProvider.BOOKMARKS_URI,
        row("title", "Shared", "url", page("index.html"), "type", BookmarkProvider.BOOKMARK_TYPE, "tagid", 2));
    assertEquals("vnd.android.cursor.item/bookmark", resolver_.getType(bookmark));
    assertEquals(1, resolver_.update(bookmark, row("title", "Shared page"), null, null));
    Uri gone = resolver_.insert(BookmarkProvider.BOOKMARKS_URI,
        row("title", "Gone", "url", page("page2.html"), "type", BookmarkProvider.BOOKMARK_TYPE, "tagid", 0));
    // On a row's URI a selection cannot reach other rows.
    assertEquals(1, count(resolver_.query(gone, null, "1 OR 1", null, null)));
    assertEquals(1, resolver_.delete(gone, "1 OR 1", null));
    // Only "Shared" is left, which shows that the row URI confined both the query and the delete
    // to "Gone", whatever the selection said.
    assertEquals(1, count(resolver_.query(BookmarkProvider.BOOKMARKS_URI, null, null, null, null)));
    resolver_.insert(BookmarkProvider.HISTORY_URI,
        row("title", "Visited", "url", page("page2.html"), "type", BookmarkProvider.HISTORY_TYPE, "visits", 3));
    assertEquals(8, count(resolver_.query(TAG_URI, null, null, null, null)));
    assertEquals(1, resolver_.update(TAG_URI, row("tag", "Reading"), "_id = ?", new String[] {"2"}));
    // A mistake: a table the provider does not serve.
    try {
      resolver_.query(Uri.withAppendedPath(BookmarkProvider.BOOKMARKS_URI, "x/y"), null, null, null, null);
      fail();
    } catch (IllegalArgumentException expected) {
      // rejected before any SQL
    }

    // The program shows them when it starts, next to its own default bookmarks.
    startToMsn();
    BookmarkData shared = BookmarkManager.getInstance().getBookmarkDataByUrl(page("index.html"));
    assertEquals("Shared page", shared.getTitle());
    assertEquals("Reading", BookmarkManager.getInstance().getTagText(shared.getTagId()));
    assertEquals(5, MsnSteps.bookmarkList(msn_.get()).getCount());
    // The visit count of 3 written through HISTORY_URI must reach HistoryManager unchanged when
    // the program starts.
    assertEquals(3, HistoryManager.getInstance().getHistoryDataByUrl(page("page2.html")).getVisits());
    // Rows the program wrote itself, such as this default bookmark, must be readable through the
    // same provider URI by other apps.
    Cursor defaults = resolver_.query(BookmarkProvider.BOOKMARKS_URI, new String[] {"title"}, "url = ?",
        new String[] {"http://www.cnn.com/"}, null);
    assertTrue(defaults.moveToFirst());
    assertEquals("CNN", defaults.getString(0));
    defaults.close();
  }

  @Test
  public void scrapsAndScrapbooksForOtherApps() {
    long now = System.currentTimeMillis();
    Uri book = resolver_.insert(ScrapProvider.SCRAPBOOKS_URI, row("title", "Shared", "created", now, "updated", now));
    assertEquals("vnd.android.cursor.item/scrapbook", resolver_.getType(book));
    // parseId takes the trailing number of the returned row URI; the scrap below names that number
    // in its scrapbook column.
    int bookId = (int) ContentUris.parseId(book);
    Uri scrap = resolver_.insert(ScrapProvider.SCRAPS_URI, row("image", png(), "page_url", page("index.html"),
        "created", now, "width", 40, "height", 30, "scrapbook", bookId, "x", 10, "y", 20));
    // The scrap's y changes from 20 to 60 through its row URI; ScrapManager must report 60 once
    // the program has started.
    assertEquals(1, resolver_.update(scrap, row("y", 60), null, null));
    // This scrap has no scrapbook column and is deleted through its own URI, so the attached count
    // checked below stays 1.
    Uri gone = resolver_.insert(ScrapProvider.SCRAPS_URI, row("image", png(), "created", now, "width", 40, "height", 30));
    assertEquals(1, resolver_.delete(gone, null, null));
    // Mistakes: a scrap without its image, and an insert on a row's URI.
    try {
      resolver_.insert(ScrapProvider.SCRAPS_URI, row("created", now));
      fail();
    } catch (SQLException expected) {
      // image is required
    }
    try {
      resolver_.insert(book, row("title", "x", "created", now, "updated", now));
      fail();
    } catch (IllegalArgumentException expected) {
      // rows get their ids from the provider
    }

    // The program starts with the shared scrapbook (and makes no "Untitled 01" of its own).
    startToMsn();
    ScrapAdapter list = MsnSteps.scrapbookList(msn_.get());
    assertEquals(1, list.getCount());
    assertEquals("Shared", list.getScrapbookData(0).getTitle());
    ScrapData data = ScrapManager.getInstance().getScrapDataById((int) ContentUris.parseId(scrap));
    assertNotNull(data);
    assertEquals(60, data.getY());
    assertEquals(1, ScrapManager.getInstance().getAttachedScrapCount(bookId));
    // A provider query with a scrapbook selection must agree with ScrapManager's attached count
    // for the same book.
    assertEquals(1, count(resolver_.query(ScrapProvider.SCRAPS_URI, null, "scrapbook = ?",
        new String[] {String.valueOf(bookId)}, null)));
  }

  // ---- steps ----

  private static ContentValues row(Object... keysAndValues) {
    ContentValues values = new ContentValues();
    // Keys and values alternate, so the array must have an even length and each key must be a
    // String.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value instanceof Integer) {
        values.put(key, (Integer) value);
      } else if (value instanceof Long) {
        values.put(key, (Long) value);
      } else if (value instanceof byte[]) {
        values.put(key, (byte[]) value);
      } else {
        values.put(key, (String) value);
      }
    }
    return values;
  }

  private static int count(Cursor cursor) {
    // The finally block closes the cursor even when getCount throws, so counting inside an
    // assertion leaves no cursor open.
    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  private static byte[] png() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank 40 x 30 bitmap still compresses to a non-empty PNG, which fills the image column
    // that an insert into SCRAPS_URI requires. Its size matches the width and height written with
    // it.
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }
}
