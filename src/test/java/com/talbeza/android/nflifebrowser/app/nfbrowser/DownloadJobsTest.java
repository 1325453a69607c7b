package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads (jobs §G): a link the page offers is confirmed, transferred from the stand-in server
 * into the SD card's Download folder with its notifications, cancelled, failed, resumed at the next
 * start and listed; the downloads provider answers other apps.
 */
public class DownloadJobsTest extends ProgramTest {
  private static final long WAIT_MS = 20000;

  private File www_;
  private byte[] big_;

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** The stand-in serves a folder of its own with the files to download. */
  @Override
  protected StandInServer newServer() throws Exception {
    www_ = Files.createTempDirectory("www").toFile();
    new File(www_, "files").mkdirs();
    big_ = new byte[300 * 1024];
    for (int i = 0; i < big_.length; i++) {
      big_[i] = (byte) ('a' + i % 26);
    }
    Files.write(new File(www_, "files/big.bin").toPath(), big_);
    Files.write(new File(www_, "files/notes.txt").toPath(), "two\nlines\n".getBytes("UTF-8"));
    return new StandInServer(0, www_);
  }

  @Test
  public void downloadsLinksAfterConfirmationAndOpensThemFromTheNotification() throws Exception {
    startBrowser();

    offerDownload(server_.baseUrl() + "files/big.bin", null, -1);
    AlertDialog confirm = latestAlert();
    assertEquals("big", ((TextView) confirm.findViewById(R.id.download_dialog_filename)).getText().toString());
    assertEquals(".bin", ((TextView) confirm.findViewById(R.id.download_dialog_extension)).getText().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    int first = awaitDone("big.bin");
    // The second offer of the same name is saved beside the first one.
    offerDownload(server_.baseUrl() + "files/big.bin", "application/octet-stream", big_.length);
    confirm = latestAlert();
    assertEquals("big-1", ((TextView) confirm.findViewById(R.id.download_dialog_filename)).getText().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    int second = awaitDone("big-1.bin");

    assertArrayEquals(big_, Files.readAllBytes(downloaded("big.bin").toPath()));
    assertArrayEquals(big_, Files.readAllBytes(downloaded("big-1.bin").toPath()));
    // Each download ends with its own notification; touching it opens the file with its type.
    Notification done = notifications().getNotification(first);
    assertNotNull(done);
    assertNotNull(notifications().getNotification(second));
    Intent open = shadowOf(done.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(Uri.fromFile(downloaded("big.bin")), open.getData());
    assertEquals("application/octet-stream", open.getType());
    assertEquals(Arrays.asList("GET /files/big.bin", "GET /files/big.bin"), fileRequests());
  }

  @Test
  public void cancelsARunningDownloadFromItsNotification() throws Exception {
    startBrowser();
    SlowServer slow = new SlowServer();
    try {
      // Two downloads are under way: their first parts have arrived, each has its progress
      // notification.
      offerDownload(slow.url(), null, -1);
      latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      int first = awaitRow("slow.bin");
      offerDownload(slow.url(), null, -1);
      latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      int second = awaitRow("slow-1.bin");
      Notification progress = awaitNotification(first);
      awaitNotification(second);
      assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

      // Touching the first one's notification asks to cancel that download.
      ActivityController<DownloadSupportActivity> support = start(DownloadSupportActivity.class,
          shadowOf(progress.contentIntent).getSavedIntent());
      latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ProgramStart.idle();
      slow.release();
      assertTrue(support.get().isFinishing());
      awaitDone("slow-1.bin");
      waitUntil(() -> !downloaded("slow.bin").exists());
      assertNull(findRow("slow.bin"));
      assertEquals(200 * 1024, downloaded("slow-1.bin").length());
      assertNull(notifications().getNotification(first));
    } finally {
      slow.stop();
    }
  }

  @Test
  public void showsTheErrorDialogAndRemovesThePartialFile() throws Exception {
    startBrowser();
    // Only http and https links are downloaded; another scheme shows the error without a request.
    offerDownload("ftp://127.0.0.1/files/big.bin", null, -1);
    assertErrorDialog();
    assertTrue(fileRequests().isEmpty());

    // A missing file (404) fails the download.
    offerDownload(server_.baseUrl() + "files/missing.bin", null, -1);
    latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertErrorDialog();
    assertFalse(downloaded("missing.bin").exists());

    // A transfer cut off half way: the error, and neither the partial file nor its record stays.
    SlowServer slow = new SlowServer();
    try {
      offerDownload(slow.url(), null, -1);
      latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      awaitRow("slow.bin");
      assertTrue(downloaded("slow.bin").exists());
      slow.drop();
      assertErrorDialog();
      assertFalse(downloaded("slow.bin").exists());
      assertNull(findRow("slow.bin"));
    } finally {
      slow.stop();
    }
  }

  @Test
  public void resumesUnfinishedDownloadsAtTheNextStart() throws Exception {
    // Two downloads the last process left half done, each with its record (still downloading)
    // and its first 1000 bytes on the card; the second file has changed on the server since.
    byte[] head = new byte[1000];
    Arrays.fill(head, (byte) 'X');
    leaveUnfinished("big.bin", head, etagOf(server_.baseUrl() + "files/big.bin"));
    leaveUnfinished("notes.txt", head, "\"an older version\"");

    // The next process: the application starts (and resumes them), then the program's own start.
    restartProcess();
    startBrowser();
    awaitDone("big.bin");
    awaitDone("notes.txt");

    // big.bin: only the missing part was fetched (Range), the first 1000 bytes are the old ones.
    byte[] expected = Arrays.copyOf(head, big_.length);
    System.arraycopy(big_, head.length, expected, head.length, big_.length - head.length);
    assertArrayEquals(expected, Files.readAllBytes(downloaded("big.bin").toPath()));
    // notes.txt: the server refused the range for the changed file, so it came again in full.
    assertEquals("two\nlines\n", new String(Files.readAllBytes(downloaded("notes.txt").toPath()), "UTF-8"));
  }

  @Test
  public void listsFinishedDownloadsToOpenOrDelete() throws Exception {
    startBrowser();
    download(server_.baseUrl() + "files/big.bin");
    download(server_.baseUrl() + "files/notes.txt");

    shadowOf(browser_.get()).clickMenuItem(R.id.command_download_list);
    ActivityController<DownloadListActivity> list = ProgramStart.handOver(browser_, DownloadListActivity.class);
    opened_.add(list);
    ListView items = (ListView) list.get().findViewById(R.id.list);
    assertEquals(2, items.getAdapter().getCount());
    assertFalse(list.get().findViewById(R.id.download_list_delete).isEnabled());

    // Touching a row opens the file with the type it was downloaded as.
    shadowOf(items).populateItems();
    int notes = positionOf(items, "notes.txt");
    items.getChildAt(notes).performClick();
    Intent open = shadowOf(list.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(Uri.fromFile(downloaded("notes.txt")), open.getData());
    assertTrue(open.getType().startsWith("text/plain"));

    ((CheckBox) items.getChildAt(notes).findViewById(R.id.download_list_item_checkbox)).setChecked(true);
    assertTrue(list.get().findViewById(R.id.download_list_delete).isEnabled());
    list.get().findViewById(R.id.download_list_delete).performClick();
    assertEquals(1, items.getAdapter().getCount());
    assertFalse(downloaded("notes.txt").exists());
    assertTrue(downloaded("big.bin").exists());
    assertNull(findRow("notes.txt"));
    // Back to the browser.
    ProgramStart.finish(list);
    browser_.restart().resume();
  }

  @Test
  public void theDownloadsProviderAnswersOtherApps() {
    startBrowser();
    ContentResolver resolver = ProgramStart.application().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(DownloadProvider.DOWNLOAD_COLUMN_FILENAME, "a.txt");
    Uri a = resolver.insert(DownloadProvider.DOWNLOAD_URI, values);
    values.put(DownloadProvider.DOWNLOAD_COLUMN_FILENAME, "b.txt");
    Uri b = resolver.insert(DownloadProvider.DOWNLOAD_URI, values);
    assertEquals("vnd.android.cursor.item/download", resolver.getType(a));
    assertEquals("vnd.android.cursor.dir/download", resolver.getType(DownloadProvider.DOWNLOAD_URI));

    // New rows count as downloading; a row URI narrows every operation to that row.
    values.clear();
    values.put(DownloadProvider.DOWNLOAD_COLUMN_STATE, DownloadProvider.DOWNLOAD_STATE_DONE);
    assertEquals(1, resolver.update(b, values, null, null));
    Cursor c = resolver.query(DownloadProvider.DOWNLOAD_URI, DownloadProvider.DOWNLOAD_PROJECTION,
        DownloadProvider.DOWNLOAD_COLUMN_STATE + " = ?", new String[] {"1"}, null);
    assertEquals(1, c.getCount());
    c.moveToFirst();
    assertEquals(ContentUris.parseId(a), c.getLong(DownloadProvider.DOWNLOAD__ID_INDEX));
    c.close();
    assertEquals(1, resolver.delete(a, null, null));
    c = resolver.query(DownloadProvider.DOWNLOAD_URI, null, null, null, null);
    assertEquals(1, c.getCount());
    c.close();
    try {
      resolver.insert(b, values);
      throw new AssertionError("a row URI took an insert");
    } catch (IllegalArgumentException expected) {
      // only the collection URI takes new rows
    }
  }

  // ---------------------------------------------------------------- helpers

  private void startBrowser() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
  }

  /** The page offers a file, as the renderer reports it to the window's download listener. */
  private void offerDownload(String url, String mimetype, long length) {
    WebView page = (WebView) BrowserApp.getInstance().getCurrentBrowserWindow().getView();
    shadowOf(page).getDownloadListener().onDownloadStart(url, "UA", null, mimetype, length);
    ProgramStart.idle();
  }

  private void download(String url) throws Exception {
    offerDownload(url, null, -1);
    latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    awaitDone(url.substring(url.lastIndexOf('/') + 1));
  }

  /** The file requests the stand-in got (the start also posts its diagnosis there). */
  private List<String> fileRequests() {
    List<String> files = new ArrayList<String>();
    for (String request : server_.requests()) {
      if (request.startsWith("GET /files/")) {
        files.add(request);
      }
    }
    return files;
  }

  /** The download failure dialog, started through DownloadSupportActivity as the system would. */
  private void assertErrorDialog() {
    answerErrorDialog(DownloadSupportActivity.class, DownloadSupportActivity.ACTION_ERROR_DIALOG,
        R.string.download_failed_generic_dlg_title, R.string.download_error, WAIT_MS);
  }

  private static File downloaded(String name) {
    return new File(DownloadManager.getDownloadDirPath(), name);
  }

  /** The download's record id, or null. */
  private static Integer findRow(String name) {
    Cursor c = ProgramStart.application().getContentResolver().query(DownloadProvider.DOWNLOAD_URI,
        DownloadProvider.DOWNLOAD_PROJECTION, DownloadProvider.DOWNLOAD_COLUMN_FILENAME + " = ?",
        new String[] {name}, null);
    try {
      return c.moveToFirst() ? c.getInt(DownloadProvider.DOWNLOAD__ID_INDEX) : null;
    } finally {
      c.close();
    }
  }

  private static int awaitRow(String name) {
    waitUntil(() -> findRow(name) != null);
    return findRow(name);
  }

  /** Waits until the download of name is recorded as done; returns its id. */
  private static int awaitDone(String name) {
    waitUntil(() -> {
      Cursor c = ProgramStart.application().getContentResolver().query(DownloadProvider.DOWNLOAD_URI,
          DownloadProvider.DOWNLOAD_PROJECTION, DownloadProvider.DOWNLOAD_COLUMN_FILENAME + " = ? AND "
          + DownloadProvider.DOWNLOAD_COLUMN_STATE + " = " + DownloadProvider.DOWNLOAD_STATE_DONE,
          new String[] {name}, null);
      try {
        return c.getCount() == 1;
      } finally {
        c.close();
      }
    });
    return findRow(name);
  }

  private static Notification awaitNotification(int id) {
    waitUntil(() -> notifications().getNotification(id) != null);
    return notifications().getNotification(id);
  }

  private static int positionOf(ListView items, String name) {
    for (int i = 0; i < items.getChildCount(); i++) {
      TextView title = (TextView) items.getChildAt(i).findViewById(R.id.download_list_item_title);
      if (name.contentEquals(title.getText())) {
        return i;
      }
    }
    throw new AssertionError("no row " + name);
  }

  /** The record and first bytes of a download that has not finished, at url files/name. */
  private void leaveUnfinished(String name, byte[] head, String etag) throws Exception {
    File dir = new File(DownloadManager.getDownloadDirPath());
    dir.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, name));
    out.write(head);
    out.close();
    ContentValues row = new ContentValues();
    row.put(DownloadProvider.DOWNLOAD_COLUMN_FILENAME, name);
    row.put(DownloadProvider.DOWNLOAD_COLUMN_MIMETYPE, "application/octet-stream");
    row.put(DownloadProvider.DOWNLOAD_COLUMN_URL, server_.baseUrl() + "files/" + name);
    row.put(DownloadProvider.DOWNLOAD_COLUMN_CONTENTLENGTH, new File(www_, "files/" + name).length());
    row.put(DownloadProvider.DOWNLOAD_COLUMN_ETAG, etag);
    ProgramStart.application().getContentResolver().insert(DownloadProvider.DOWNLOAD_URI, row);
  }

  /** A new process: the application is ended and created again, as the system does. */
  private static void restartProcess() {
    Application app = ProgramStart.application();
    app.onTerminate();
    app.onCreate();
  }

  private static String etagOf(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.getInputStream().close();
      return connection.getHeaderField("ETag");
    } finally {
      connection.disconnect();
    }
  }

  /** Runs the main looper until condition holds (the transfers run on their own threads). */
  private static void waitUntil(BooleanSupplier condition) {
    ProgramStart.await(WAIT_MS, condition);
  }

  /**
   * A slow link on this machine: /slow.bin (200 KB) sends its first half at once and the rest
   * only when released, or drops the connection half way.
   */
  private static final class SlowServer {
    private final HttpServer http_;
    private final CountDownLatch go_ = new CountDownLatch(1);
    private volatile boolean drop_;

    SlowServer() throws Exception {
      http_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      http_.createContext("/slow.bin", this::handle);
      http_.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
      http_.start();
    }

    String url() {
      return "http://127.0.0.1:" + http_.getAddress().getPort() + "/slow.bin";
    }

    void release() {
      go_.countDown();
    }

    void drop() {
      drop_ = true;
      http_.stop(0);
      go_.countDown();
    }

    void stop() {
      go_.countDown();
      http_.stop(0);
    }

    private void handle(HttpExchange exchange) {
      try {
        byte[] half = new byte[100 * 1024];
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, half.length * 2L);
        OutputStream out = exchange.getResponseBody();
        out.write(half);
        out.flush();
        go_.await(WAIT_MS, TimeUnit.MILLISECONDS);
        if (!drop_) {
          out.write(half);
        }
        out.close();
      } catch (Exception e) {
        // dropped half way, or the client went away
      } finally {
        exchange.close();
      }
    }
  }
}
