/*
 * Checks the migration at the first, EULA-agreeing start. installOldEdition registers an older
 * edition as another package whose data directory sits beside the app's own. It then writes
 * bookmarks, history, scrapbooks and scraps into that directory through the app's own
 * BookmarkProvider and ScrapProvider, attached to the other package's context. The first test
 * installs both editions and expects only v22's data. The second test installs v22 only after a
 * start has already taken place, and expects nothing to be copied because that later start shows
 * no EULA.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launch's migration: on the start that agrees to the EULA, an older edition's bookmark.db and
 * scrap.db (v22 before v21) become the app's own bookmarks, history and scrapbooks.
 */
public class MigrationTest extends ProgramTest {
  /**
   * Package names of the two older editions; each one gets its own data directory next to the
   * app's.
   */
  private static final String V21 = "com.talbeza.android.nflifebrowser.v21";
  private static final String V22 = "com.talbeza.android.nflifebrowser.v22";

  @Test
  public void theAgreeingStartCarriesTheNewestOldEditionsDataOver() throws Exception {
    // Both editions are installed, v21 first; only v22 titles are expected, so the choice does not
    // depend on install order.
    installOldEdition(V21, "v21");
    installOldEdition(V22, "v22");
    // This is the first start, so it is the one that runs the migration.
    browser_ = ProgramStart.start();

    List<String> bookmarks = new ArrayList<String>();
    for (BookmarkData data : BookmarkManager.getInstance().getAllItems()) {
      bookmarks.add(data.getTitle());
    }
    List<String> history = new ArrayList<String>();
    for (HistoryData data : HistoryManager.getInstance().getList()) {
      history.add(data.getTitle());
    }
    List<String> scrapbooks = new ArrayList<String>();
    for (ScrapbookData data : ScrapManager.getInstance().getScrapbookList()) {
      scrapbooks.add(data.getTitle());
    }
    // Sorted so the comparison ignores the order in which each manager returns its items.
    Collections.sort(bookmarks);
    Collections.sort(history);
    Collections.sort(scrapbooks);
    assertEquals(Arrays.asList("v22 bookmark 1", "v22 bookmark 2"), bookmarks);
    assertEquals(Arrays.asList("v22 visit 1", "v22 visit 2"), history);
    assertEquals(Arrays.asList("v22 book 1", "v22 book 2"), scrapbooks);
    // installOldEdition put scraps 1 and 2 into scrapbook 1 and scrap 3 into scrapbook 2, so the
    // expected counts are 3 in total and 2 attached to book 1, with scrap 3 titled "v22 page 3".
    assertEquals(3, ScrapManager.getInstance().getScrapCount());
    assertEquals(2, ScrapManager.getInstance().getAttachedScrapCount(1));
    assertEquals("v22 page 3", ScrapManager.getInstance().getScrapDataById(3).getPageTitle());
  }

  @Test
  public void withNoOldEditionTheStartGoesOnAndALaterStartCopiesNothing() throws Exception {
    browser_ = ProgramStart.start();
    assertEquals(0, BookmarkManager.getInstance().getAllItems().size());
    // Finished so that the next start is a separate start, not a resume.
    ProgramStart.finish(browser_);

    // The EULA is agreed already: this start takes no migration, though v22 is now installed.
    installOldEdition(V22, "v22");
    browser_ = ProgramStart.start();
    // No EULA dialog shows that the agreement from the first start persisted, so this start skips
    // the migration even though v22 now exists.
    assertNull(ProgramStart.eulaDialog());
    assertEquals(0, BookmarkManager.getInstance().getAllItems().size());
    assertEquals(0, HistoryManager.getInstance().getList().size());
  }

  /**
   * Installs pkg as another app on the device, with the data its own providers wrote into its
   * bookmark.db and scrap.db: two bookmarks, two visits, two scrapbooks and three scraps.
   */
  private static void installOldEdition(String pkg, String name) throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // The data directory is a sibling of the app's own, named after the package: the parent of the
    // app's data directory, plus pkg.
    info.applicationInfo.dataDir =
        new File(ProgramStart.application().getDataDir().getParentFile(), pkg).getPath();
    // Registered with the shadow package manager so that createPackageContext can resolve pkg.
    shadowOf(ProgramStart.application().getPackageManager()).installPackage(info);
    Context old = ProgramStart.application().createPackageContext(pkg, 0);

    ContentProvider bookmarks = new BookmarkProvider();
    // Attached to the other package's context, so the provider's database files are created in
    // that edition's data directory.
    bookmarks.attachInfo(old, null);
    for (int i = 1; i <= 2; i++) {
      // For i = 1 and 2, this writes one bookmark and one history row, for example "v22 bookmark
      // 1" and "v22 visit 1".
      bookmarks.insert(BookmarkProvider.BOOKMARKS_URI, row(BookmarkProvider.BOOKMARK_TYPE, name + " bookmark " + i, i));
      bookmarks.insert(BookmarkProvider.HISTORY_URI, row(BookmarkProvider.HISTORY_TYPE, name + " visit " + i, i));
    }
    // The provider's database helper is closed through its dbHelper_ field, so the provider no
    // longer holds the file open when the migration reads it.
    ReflectionHelpers.<SQLiteOpenHelper>getField(bookmarks, "dbHelper_").close();

    ContentProvider scraps = new ScrapProvider();
    scraps.attachInfo(old, null);
    // i = 1 and 2 also create scrapbooks 1 and 2. Scraps 1 and 2 go to scrapbook 1 and scrap 3 to
    // scrapbook 2.
    for (int i = 1; i <= 3; i++) {
      if (i <= 2) {
        ContentValues book = new ContentValues();
        book.put(ScrapProvider.SCRAPBOOKS_COLUMN_TITLE, name + " book " + i);
        book.put(ScrapProvider.SCRAPBOOKS_COLUMN_CREATED, i);
        book.put(ScrapProvider.SCRAPBOOKS_COLUMN_UPDATED, i);
        scraps.insert(ScrapProvider.SCRAPBOOKS_URI, book);
      }
      ContentValues scrap = new ContentValues();
      scrap.put(ScrapProvider.SCRAPS_COLUMN_IMAGE, new byte[] {1, 2, 3});
      scrap.put(ScrapProvider.SCRAPS_COLUMN_PAGE_TITLE, name + " page " + i);
      scrap.put(ScrapProvider.SCRAPS_COLUMN_PAGE_URL, "http://127.0.0.1/" + i);
      scrap.put(ScrapProvider.SCRAPS_COLUMN_CREATED, i);
      scrap.put(ScrapProvider.SCRAPS_COLUMN_SCRAPBOOK, i <= 2 ? 1 : 2);
      scraps.insert(ScrapProvider.SCRAPS_URI, scrap);
    }
    // The scrap database is closed the same way as the bookmark one.
    ReflectionHelpers.<SQLiteOpenHelper>getField(scraps, "dbHelper_").close();
  }

  private static ContentValues row(int type, String title, int i) {
    ContentValues values = new ContentValues();
    values.put(BookmarkProvider.COLUMN_TYPE, type);
    values.put(BookmarkProvider.COLUMN_TITLE, title);
    values.put(BookmarkProvider.COLUMN_URL, "http://127.0.0.1/" + title.replace(' ', '-'));
    values.put(BookmarkProvider.COLUMN_VISITS, i);
    values.put(BookmarkProvider.COLUMN_DATE, i);
    values.put(BookmarkProvider.COLUMN_CREATED, i);
    values.put(BookmarkProvider.COLUMN_TAG_ID, 0);
    return values;
  }
}
