package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Scrapbooks, started as the program starts (launcher, EULA, browser screen, MSN): the scrapbook
 * screen (ScrapbookActivity) and the edit list (ScrapbookEditActivity) reached from MSN's
 * scrapbook list.
 */
public class ScrapbookJobsTest extends ProgramTest {
  @Test
  public void newOpenPreviousNextAndDeleteScrapbooks() {
    startToScrapbookList();
    ScrapManager manager = ScrapManager.getInstance();
    // The first start made one scrapbook.
    assertEquals(1, manager.getScrapbookCount());

    // New: the title dialog suggests the next "Untitled"; Back on it leaves without a scrapbook.
    ActivityController<ScrapbookActivity> book = newScrapbook();
    ScrapbookDialog title = (ScrapbookDialog) ShadowDialog.getLatestDialog();
    assertEquals("Untitled 02", title.getText().toString());
    title.cancel();
    ProgramStart.idle();
    assertTrue(book.get().isFinishing());
    backToMsn(book);
    assertEquals(1, manager.getScrapbookCount());
    book = newScrapbook();
    title = (ScrapbookDialog) ShadowDialog.getLatestDialog();
    ((TextView) title.findViewById(R.id.scrapbook_dialog_textfield)).setText("Trip");
    enter(title);
    assertEquals("Trip", titleOf(book));
    backToMsn(book);

    // Open: MSN lists the newest first; a tap opens the other one (EDIT with its id).
    ScrapAdapter list = MsnSteps.scrapbookList(msn_.get());
    assertEquals(2, list.getCount());
    assertEquals("Trip", list.getScrapbookData(0).getTitle());
    list.onTap(1, false);
    Intent edit = shadowOf(msn_.get()).peekNextStartedActivity();
    assertEquals(Intent.ACTION_EDIT, edit.getAction());
    assertEquals(list.getScrapbookData(1).getId(), edit.getIntExtra(ScrapbookActivity.EXTRA_ID, -1));
    book = ProgramStart.handOver(msn_, ScrapbookActivity.class);
    opened_.add(book);
    assertEquals("Untitled 01", titleOf(book));
    assertFalse(book.get().findViewById(R.id.scrapbook_titlebar_prev).isEnabled());
    click(book, R.id.scrapbook_titlebar_next);
    assertEquals("Trip", titleOf(book));
    assertFalse(book.get().findViewById(R.id.scrapbook_titlebar_next).isEnabled());
    click(book, R.id.scrapbook_titlebar_prev);
    assertEquals("Untitled 01", titleOf(book));

    // Delete asks first, then opens a neighbour; deleting the last one closes the screen.
    click(book, R.id.scrapbook_commandbar_delete);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(str(R.string.scrapbook_delete_message), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    assertEquals("Trip", titleOf(book));
    assertEquals(1, manager.getScrapbookCount());
    click(book, R.id.scrapbook_commandbar_delete);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    assertTrue(book.get().isFinishing());
    backToMsn(book);
    assertEquals(0, list.getCount());
    assertEquals(str(R.string.scrapbook_no_scrapbook),
        ((TextView) msn_.get().findViewById(R.id.no_item)).getText().toString());
  }

  @Test
  public void scrapsAttachByTapAndDragDetachAndTheThumbnailFollows() {
    startToScrapbookList();
    ScrapManager manager = ScrapManager.getInstance();
    scrap(Color.RED, page("index.html"));
    int green = scrap(Color.GREEN, page("page2.html"));
    int blue = scrap(Color.BLUE, page("help/faq.html"));
    ActivityController<ScrapbookActivity> book = openScrapbook(0);
    int id = MsnSteps.scrapbookList(msn_.get()).getScrapbookData(0).getId();
    // An empty scrapbook opens with the table of unattached scraps, newest first.
    assertEquals(View.VISIBLE, book.get().findViewById(R.id.scrap_table).getVisibility());
    assertEquals(3, manager.getUnattachedScrapCount());

    MsnSteps.touch(tableItem(book, 0));
    assertEquals(Integer.valueOf(id), scrapbookOf(blue));
    assertEquals(1, content(book).getChildCount());
    // A drag that ends over the table puts the scrap back; one that ends on the page attaches it there.
    dragUp(tableItem(book, 0), ViewConfiguration.get(book.get()).getScaledTouchSlop() + 4);
    assertNull(scrapbookOf(green));
    int[] drop = dragUp(tableItem(book, 0), 250);
    assertEquals(Integer.valueOf(id), scrapbookOf(green));
    assertEquals(2, content(book).getChildCount());
    int[] at = new int[2];
    ((ScrapbookView) book.get().findViewById(R.id.scrapbook_view)).getContentLocationOnScreen(at);
    View greenItem = content(book).getChildAt(1);
    assertEquals(drop[0] - at[0] - 20, greenItem.getLeft() + greenItem.getPaddingLeft());
    assertEquals(drop[1] - at[1] - 15, greenItem.getTop() + greenItem.getPaddingTop());

    // In edit mode a tap on an attached scrap detaches it: it goes back to the table.
    content(book).getChildAt(0).performClick();
    ProgramStart.idle();
    assertNull(scrapbookOf(blue));
    assertEquals(2, manager.getUnattachedScrapCount());
    assertEquals(1, content(book).getChildCount());

    // A translucent screen over it for a while (paused, not stopped) saves it: the thumbnail shows
    // its top scraps. Leaving it saves it again: with no scrap left MSN's list shows none.
    book.pause();
    assertTrue(manager.getScrapbookDataById(id).getThumbnailData().length > 0);
    book.resume();
    content(book).getChildAt(0).performClick();
    ProgramStart.idle();
    assertNull(scrapbookOf(green));
    backToMsn(book);
    assertEquals(0, MsnSteps.scrapbookList(msn_.get()).getScrapbookData(0).getThumbnailData().length);
  }

  @Test
  public void aScrapsDialogGoesToItsSiteDeletesItAndSharesIt() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    startToScrapbookList();
    // The media store another app serves (installed over the plain one of the program's start).
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    int id = MsnSteps.scrapbookList(msn_.get()).getScrapbookData(0).getId();
    int fromPage = scrap(Color.RED, page("index.html"));
    attach(fromPage, id, 20, 40);
    int fromBlank = scrap(Color.GREEN, "about:blank");
    attach(fromBlank, id, 20, 120);
    ActivityController<ScrapbookActivity> book = openScrapbook(0);

    // A scrap from a page the browser cannot open: no "go to site"; Delete removes it.
    AlertDialog dialog = tapScrap(book, 1);
    assertEquals("about:blank", shadowOf(dialog).getMessage().toString());
    assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    assertNull(ScrapManager.getInstance().getScrapDataById(fromBlank));
    assertEquals(1, content(book).getChildCount());

    // Go to site: the browser screen gets the page, opened in a new window.
    dialog = tapScrap(book, 0);
    assertEquals(str(R.string.scrap_go_to_site), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    Intent view = shadowOf(book.get()).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), view.getComponent().getClassName());
    assertEquals(page("index.html"), view.getDataString());
    browser_.newIntent(view);
    ProgramStart.idle();
    assertEquals(page("index.html"), BrowserApp.getInstance().getCurrentBrowserWindow().getUrl());

    // Share: the image is stored and registered with the media store, then offered to other apps.
    tapScrap(book, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    ProgramStart.idle();
    Intent chooser = shadowOf(browser_.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    assertEquals(page("index.html"), send.getStringExtra(Intent.EXTRA_TEXT));
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    String file = MediaStoreStandIn.rows.get(stream);
    assertTrue(file, file.matches(".*/Android/data/.*/cache/scrap_\\d{8}_\\d{6}\\.png"));
    assertTrue(new File(file).length() > 0);
    // The shared copies go when the scrapbook screen closes.
    backToMsn(book);
    assertFalse(new File(file).exists());
    assertTrue(MediaStoreStandIn.rows.isEmpty());
  }

  @Test
  public void theEditListRenamesAndDeletesTheCheckedScrapbooks() {
    startToScrapbookList();
    ScrapManager manager = ScrapManager.getInstance();
    manager.createScrapbook("Trip");
    manager.createScrapbook("Work");
    click(msn_, R.id.scrap_edit);
    ActivityController<ScrapbookEditActivity> edit = ProgramStart.handOver(msn_, ScrapbookEditActivity.class);
    opened_.add(edit);
    ListView rows = (ListView) edit.get().findViewById(R.id.list);
    assertEquals("Work, Trip, Untitled 01", MsnSteps.texts(rows, R.id.bookmark_item_title));

    // A tap on a row asks for its new title.
    MsnSteps.row(rows, R.id.bookmark_item_title, "Trip").performClick();
    ProgramStart.idle();
    ScrapbookDialog title = (ScrapbookDialog) ShadowDialog.getLatestDialog();
    assertEquals("Trip", title.getText().toString());
    ((TextView) title.findViewById(R.id.scrapbook_dialog_textfield)).setText("Holiday");
    enter(title);
    assertEquals("Work, Holiday, Untitled 01", MsnSteps.texts(rows, R.id.bookmark_item_title));

    // Delete acts on the checked rows only; a check taken back leaves nothing to delete.
    View delete = edit.get().findViewById(R.id.bookmark_delete);
    MsnSteps.check(rows, "Work");
    MsnSteps.check(rows, "Work");
    assertFalse(delete.isEnabled());
    MsnSteps.check(rows, "Work");
    MsnSteps.check(rows, "Holiday");
    delete.performClick();
    ProgramStart.idle();
    assertEquals("Untitled 01", MsnSteps.texts(rows, R.id.bookmark_item_title));
    assertEquals(1, manager.getScrapbookCount());
    // With none left the list closes; MSN's list follows.
    MsnSteps.check(rows, "Untitled 01");
    delete.performClick();
    ProgramStart.idle();
    assertTrue(edit.get().isFinishing());
    backToMsn(edit);
    assertEquals(0, MsnSteps.scrapbookList(msn_.get()).getCount());
  }

  // ---- steps ----

  /** Puts a scrap on a scrapbook at (x, y), as an earlier session left it. */
  private static void attach(int scrap, int scrapbook, int x, int y) {
    ContentValues values = new ContentValues();
    values.put("scrapbook", scrapbook);
    values.put("x", x);
    values.put("y", y);
    ScrapManager.getInstance().updateScrap(scrap, values);
  }

  /** A tap on the open scrapbook's scrap at index (not in edit mode): its dialog. */
  private static AlertDialog tapScrap(ActivityController<ScrapbookActivity> book, int index) {
    content(book).getChildAt(index).performClick();
    ProgramStart.idle();
    return latestAlert();
  }

  /** A scrap clipped from url (a 40 x 30 image of one colour), not yet in a scrapbook. */
  private static int scrap(int color, String url) {
    Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    image.eraseColor(color);
    return (int) ScrapManager.getInstance().createScrap(image, "page", url);
  }

  /** The scrapbook a scrap is attached to (null when unattached), as the scraps table holds it. */
  private static Integer scrapbookOf(int scrap) {
    Cursor cursor = ProgramStart.application().getContentResolver().query(
        ContentUris.withAppendedId(ScrapProvider.SCRAPS_URI, scrap),
        new String[] {"scrapbook"}, null, null, null);
    try {
      cursor.moveToFirst();
      return cursor.isNull(0) ? null : cursor.getInt(0);
    } finally {
      cursor.close();
    }
  }

  /** A tap on MSN's scrapbook list at index opens it; the scrapbook screen is started as the system would. */
  private ActivityController<ScrapbookActivity> openScrapbook(int index) {
    MsnSteps.scrapbookList(msn_.get()).onTap(index, false);
    ActivityController<ScrapbookActivity> book = ProgramStart.handOver(msn_, ScrapbookActivity.class);
    opened_.add(book);
    ProgramStart.idleFor(200);
    return book;
  }

  /** The scraps attached in the open scrapbook, as views. */
  private static ViewGroup content(ActivityController<ScrapbookActivity> book) {
    return (ViewGroup) book.get().findViewById(R.id.scrapbook_content);
  }

  /** The frame of the scrap table's item at position on the current page. */
  private static View tableItem(ActivityController<ScrapbookActivity> book, int position) {
    ViewGroup body = (ViewGroup) book.get().findViewById(R.id.scrap_table_body_frame);
    return ((ViewGroup) body.getChildAt(0)).getChildAt(position);
  }

  /** A finger put on view's middle, moved up by dy and lifted; returns where it was lifted (screen). */
  private static int[] dragUp(View view, int dy) {
    ProgramStart.idle();
    Rect visible = new Rect();
    view.getGlobalVisibleRect(visible);
    int x = visible.centerX();
    int y = visible.centerY();
    View root = view.getRootView();
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y - dy / 2f, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y - dy, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y - dy, 0));
    ProgramStart.idle();
    return new int[] {x, y - dy};
  }

  /** Launcher, EULA, browser screen, MSN (its home screen), slid to the scrapbook list. */
  private void startToScrapbookList() {
    startToMsn();
    MsnSteps.showList(msn_.get(), MsnSteps.SCRAPBOOKS);
  }

  /** MSN's "new scrapbook" button; the scrapbook screen is started as the system would. */
  private ActivityController<ScrapbookActivity> newScrapbook() {
    click(msn_, R.id.scrap_new);
    Intent insert = shadowOf(msn_.get()).peekNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, insert.getAction());
    ActivityController<ScrapbookActivity> book = ProgramStart.handOver(msn_, ScrapbookActivity.class);
    opened_.add(book);
    return book;
  }

  /** The screen over MSN ends (finished or Back): MSN comes to the front again. */
  private void backToMsn(ActivityController<? extends Activity> screen) {
    if (!screen.get().isFinishing()) {
      screen.get().onBackPressed();
    }
    screen.pause();
    msn_.restart().resume();
    screen.stop().destroy();
    ProgramStart.idle();
  }

  private static void click(ActivityController<? extends Activity> screen, int id) {
    screen.get().findViewById(id).performClick();
    ProgramStart.idle();
  }

  /** The Enter key in the title dialog's field: the title is taken. */
  private static void enter(Dialog dialog) {
    View field = dialog.findViewById(R.id.scrapbook_dialog_textfield);
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    ProgramStart.idle();
  }

  private static String titleOf(ActivityController<ScrapbookActivity> book) {
    return ((TextView) book.get().findViewById(R.id.scrapbook_titlebar_title)).getText().toString();
  }

  /**
   * The system's media store (another app's provider, authority "media"): it keeps the file path
   * of each image registered with it.
   */
  public static class MediaStoreStandIn extends ContentProvider {
    /** The rows: URI to the path of its file. */
    static final Map<Uri, String> rows = new HashMap<Uri, String>();
    private static long lastId_;

    @Override
    public boolean onCreate() {
      rows.clear();
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      Uri row = ContentUris.withAppendedId(uri, ++lastId_);
      rows.put(row, values.getAsString(MediaStore.Images.Media.DATA));
      return row;
    }

    /** Deletes the rows whose _data is the one path given ("_data=?"). */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      int before = rows.size();
      rows.values().removeIf(path -> path.equals(selectionArgs[0]));
      return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return "image/png";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
