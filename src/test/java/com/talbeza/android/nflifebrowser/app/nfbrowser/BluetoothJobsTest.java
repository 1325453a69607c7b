package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.talbeza.android.nflifebrowser.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth sharing (jobs §H): URLs and scrapbooks are sent to and received from another phone.
 * Robolectric's adapter, device and socket shadows stand in for the radio; the test plays the
 * system (broadcasts, the activities the app asks for) and the other phone, whose side of the
 * stream it writes or reads in the app's transport format.
 */
@Config(shadows = BluetoothJobsTest.Radio.class)
public class BluetoothJobsTest extends ProgramTest {
  private static final String IDENT = "NetFront Live Browser Object Transport";
  private static final String TYPE_URL = "application/x-nf-url";
  private static final String TYPE_SCRAPBOOK = "application/x-nf-scrapbook";

  /** The radio: Robolectric's adapter, which also keeps the server socket the app listens on. */
  @Implements(BluetoothAdapter.class)
  public static class Radio extends ShadowBluetoothAdapter {
    static volatile BluetoothServerSocket listening;
    static volatile UUID listeningUuid;

    @Implementation
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
        throws IOException {
      listeningUuid = uuid;
      listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
      return listening;
    }
  }

  private Application app_;
  private BluetoothAdapter adapter_;
  private BluetoothDevice phone_;

  @Before
  public void setUp() throws Exception {
    app_ = ProgramStart.application();
    // The app targets an Android before runtime Bluetooth permissions: the platform grants them
    // with its manifest's BLUETOOTH permissions.
    shadowOf(app_).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    newProcess();
    adapter_ = BluetoothAdapter.getDefaultAdapter();
    phone_ = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(phone_).setName("Other phone");
    Radio.listening = null;
  }

  @Test
  public void sendsAUrlSharedByAnotherAppToTheChosenPhone() throws Exception {
    // Another app shares a page: its SEND intent resolves to BluetoothSupportActivity, which is
    // this process's first activity (the browser screen has not run).
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "http://example.org/a").putExtra(Intent.EXTRA_SUBJECT, "Page A")
        .setClassName(app_, BluetoothSupportActivity.class.getName());
    start(BluetoothSupportActivity.class, share);
    shadowOf(latestAlert()).clickOnItem(0);
    ProgramStart.idle();
    assertEquals(app_.getString(R.string.transport_toast_send_url_start), ShadowToast.getTextOfLatestToast());

    // The radio was off: the app turns it on and waits for the system to report it on.
    assertTrue(adapter_.isEnabled());
    app_.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    ProgramStart.idle();
    // Discovery finds two phones; the user picks the other phone by its name.
    assertTrue(adapter_.isDiscovering());
    BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
    shadowOf(stranger).setName("Stranger");
    found(stranger);
    found(phone_);
    app_.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    ProgramStart.idle();
    Future<List<Object>> received = phoneReads(acceptOnPhone(), 6);
    chooseDevice("Other phone", 2);

    assertEquals(list(IDENT, 1, TYPE_URL, 1, "http://example.org/a", "Page A"), collect(received));
    awaitIdleTransfer();
    assertEquals(app_.getString(R.string.transport_toast_send_url_finish), ShadowToast.getTextOfLatestToast());
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void sendsAScrapbookFromItsScreen() throws Exception {
    startProgram();
    ScrapManager scraps = ScrapManager.getInstance();
    int book = (int) scraps.createScrapbook("Trip");
    byte[] first = attach(book, 10, 20, 0, "Page 1");
    byte[] second = attach(book, 30, 200, 0, "Page 2");
    shadowOf(adapter_).setEnabled(true);
    shadowOf(adapter_).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(phone_)));

    // MSN opens the scrapbook; its option menu's Share goes to Bluetooth.
    Intent edit = new Intent(app_, ScrapbookActivity.class).setAction(Intent.ACTION_EDIT).putExtra("ID", book);
    ActivityController<ScrapbookActivity> screen = start(ScrapbookActivity.class, edit);
    shadowOf(screen.get()).clickMenuItem(R.id.command_share);
    ActivityController<BluetoothSupportActivity> menu = ProgramStart.handOver(screen, BluetoothSupportActivity.class);
    opened_.add(menu);
    shadowOf(latestAlert()).clickOnItem(0);
    ProgramStart.idle();
    app_.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    ProgramStart.idle();
    Future<List<Object>> received = phoneReads(acceptOnPhone(), 8 + 2 * 7);
    chooseDevice("Other phone", 1);

    List<Object> got = collect(received);
    ScrapbookData data = scraps.getScrapbookDataById(book);
    assertEquals(list(IDENT, 1, TYPE_SCRAPBOOK, 1, data.getCreated()), got.subList(0, 5));
    assertEquals(list(data.getUpdated(), "Trip", 2), got.subList(5, 8));
    // Each scrap: created, x, y, z, page title, page URL, PNG; in z then y order.
    assertEquals(list(10, 20, 0, "Page 1", "http://example.org/Page 1"), got.subList(9, 14));
    assertArrayEquals(first, (byte[]) got.get(14));
    assertEquals(list(30, 200, 0, "Page 2", "http://example.org/Page 2"), got.subList(16, 21));
    assertArrayEquals(second, (byte[]) got.get(21));
    awaitIdleTransfer();
    assertEquals(app_.getString(R.string.transport_toast_send_scrap_finish), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void receivesAUrlAsABookmarkTaggedSharedByBluetooth() throws Exception {
    startProgram();
    startReceiving();
    ObjectOutputStream phone = phoneWrites(phoneConnects());
    phone.writeObject(IDENT);
    phone.writeObject(1);
    phone.writeObject(TYPE_URL);
    phone.writeObject(1);
    phone.writeObject("http://example.org/b");
    phone.writeObject("Page B");
    phone.close();
    awaitIdleTransfer();

    BookmarkData bookmark = BookmarkManager.getInstance().getBookmarkDataByUrl("http://example.org/b");
    assertNotNull(bookmark);
    assertEquals("Page B", bookmark.getTitle());
    assertEquals(BookmarkManager.TAG_SHARED_BY_BLUETOOTH, bookmark.getTagId());
    assertEquals(app_.getString(R.string.transport_toast_recv_url_finish), ShadowToast.getTextOfLatestToast());
    // Touching the notification opens the page.
    Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("http://example.org/b", open.getDataString());
  }

  @Test
  public void receivesAScrapbookWithItsScraps() throws Exception {
    startProgram();
    startReceiving();
    ObjectOutputStream phone = phoneWrites(phoneConnects());
    phone.writeObject(IDENT);
    phone.writeObject(1);
    phone.writeObject(TYPE_SCRAPBOOK);
    phone.writeObject(1);
    phone.writeObject(1000L);
    phone.writeObject(2000L);
    phone.writeObject("Holiday");
    phone.writeObject(2);
    for (int i = 0; i < 2; i++) {
      phone.writeObject(500L + i);
      phone.writeObject(10 * i);
      phone.writeObject(300 * i);
      phone.writeObject(i);
      phone.writeObject("Page " + i);
      phone.writeObject("http://example.org/" + i);
      phone.writeObject(png(40 + i, 30));
    }
    phone.close();
    awaitIdleTransfer();

    ScrapManager scraps = ScrapManager.getInstance();
    ScrapbookData book = null;
    for (ScrapbookData data : scraps.getScrapbookList()) {
      if ("Holiday".equals(data.getTitle())) {
        book = data;
      }
    }
    assertNotNull(book);
    int[] ids = new int[scraps.getAttachedScrapCount(book.getId())];
    assertEquals(2, ids.length);
    scraps.getAttachedScrapIds(book.getId(), ids);
    for (int i = 0; i < 2; i++) {
      ScrapData scrap = scraps.getScrapDataById(ids[i]);
      assertEquals("Page " + i, scrap.getPageTitle());
      assertEquals("http://example.org/" + i, scrap.getPageUrl());
      assertEquals(500L + i, scrap.getCreated());
      assertEquals(10 * i, scrap.getX());
      assertEquals(300 * i, scrap.getY());
      assertEquals(40 + i, scrap.getWidth());
    }
    assertTrue(book.getThumbnailData().length > 0);
    assertEquals(app_.getString(R.string.transport_toast_recv_scrap_finish), ShadowToast.getTextOfLatestToast());
    // Touching the notification opens the scrapbook.
    Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_EDIT, open.getAction());
    assertEquals(book.getId(), open.getIntExtra(ScrapbookActivity.EXTRA_ID, -1));
  }

  @Test
  public void cancelsATransferFromItsNotification() throws Exception {
    startReceiving();
    assertTrue(BluetoothManager.getInstance().isBusy());
    Notification receiving = onlyNotification();
    assertTrue((receiving.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    start(BluetoothSupportActivity.class, shadowOf(receiving.contentIntent).getSavedIntent());
    AlertDialog confirm = latestAlert();
    assertEquals(app_.getString(R.string.transport_dialog_message_cancel_recv), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    awaitIdleTransfer();
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void showsErrorDialogsForARefusedConnectionAndAForeignStream() throws Exception {
    startProgram();
    // The other phone refuses the connection.
    shadowOf(adapter_).setEnabled(true);
    shadowOf(adapter_).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(phone_)));
    start(BluetoothSupportActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "http://example.org/c").setClassName(app_, BluetoothSupportActivity.class.getName()));
    shadowOf(latestAlert()).clickOnItem(0);
    ProgramStart.idle();
    app_.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    ProgramStart.idle();
    phone_.createRfcommSocketToServiceRecord(BluetoothTransporter.MY_UUID).close();
    chooseDevice("Other phone", 1);
    assertErrorDialog(R.string.transport_dialog_title_error_send, R.string.transport_dialog_message_error_send);
    awaitIdleTransfer();

    // A stream that is not this app's transport (a harmless mistake the header check catches).
    int bookmarks = BookmarkManager.getInstance().getAllItems().size();
    int scrapbooks = ScrapManager.getInstance().getScrapbookCount();
    startReceiving();
    ObjectOutputStream phone = phoneWrites(phoneConnects());
    phone.writeObject("Some other protocol");
    phone.close();
    assertErrorDialog(R.string.transport_dialog_title_error_recv, R.string.transport_dialog_message_error_recv);
    awaitIdleTransfer();
    assertEquals(bookmarks, BookmarkManager.getInstance().getAllItems().size());
    assertEquals(scrapbooks, ScrapManager.getInstance().getScrapbookCount());

    // Once the phone is no longer discoverable, the other phone hangs up before its stream
    // begins: the receive ends.
    shadowOf(adapter_).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    startReceiving();
    shadowOf(phoneConnects()).getInputStreamFeeder().close();
    awaitIdleTransfer();
  }

  // ---------------------------------------------------------------- helpers

  /**
   * Robolectric keeps static fields from test to test while it gives each test a new application:
   * the process-wide BluetoothManager is dropped and the application starts as in a new process.
   */
  private void newProcess() {
    ReflectionHelpers.setStaticField(BluetoothManager.class, "instance_", null);
    DownloadManager.release();
    app_.onCreate();
  }

  /** The program's start (launcher, EULA agreed, the browser screen), which sets up the stores. */
  private void startProgram() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
  }

  private void found(BluetoothDevice device) {
    app_.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    ProgramStart.idle();
  }

  /** The app asks for the device list; it is shown, and the user picks name among count phones. */
  private void chooseDevice(String name, int count) {
    Intent select = shadowOf(app_).getNextStartedActivity();
    assertEquals(BluetoothSupportActivity.ACTION_SELECT_DEVICE, select.getAction());
    start(BluetoothSupportActivity.class, select);
    ListView devices = latestAlert().getListView();
    assertEquals(count, devices.getAdapter().getCount());
    for (int i = 0; i < count; i++) {
      if (name.equals(devices.getAdapter().getItem(i))) {
        shadowOf(latestAlert()).clickOnItem(i);
        ProgramStart.idle();
        return;
      }
    }
    throw new AssertionError("no device " + name);
  }

  /** The other phone's end of the app's connection; its stream header is ready before it opens. */
  private BluetoothSocket acceptOnPhone() throws Exception {
    BluetoothSocket socket = phone_.createRfcommSocketToServiceRecord(BluetoothTransporter.MY_UUID);
    new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder()).flush();
    return socket;
  }

  /** The other phone reads count objects from the app, on its own thread. */
  private Future<List<Object>> phoneReads(final BluetoothSocket socket, final int count) {
    ExecutorService phone = Executors.newSingleThreadExecutor();
    Future<List<Object>> read = phone.submit(new Callable<List<Object>>() {
      public List<Object> call() throws Exception {
        ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
        List<Object> objects = new ArrayList<Object>();
        for (int i = 0; i < count; i++) {
          objects.add(in.readObject());
        }
        return objects;
      }
    });
    phone.shutdown();
    return read;
  }

  private static List<Object> collect(Future<List<Object>> read) throws Exception {
    ProgramStart.await(read::isDone);
    return read.get(1, TimeUnit.SECONDS);
  }

  /** Receive from the share menu; the system makes the phone discoverable. */
  private void startReceiving() throws Exception {
    shadowOf(adapter_).setEnabled(true);
    start(BluetoothSupportActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "http://example.org/").setClassName(app_, BluetoothSupportActivity.class.getName()));
    shadowOf(latestAlert()).clickOnItem(1);
    ProgramStart.idle();
    assertEquals(app_.getString(R.string.transport_toast_recv_start), ShadowToast.getTextOfLatestToast());
    Intent discoverable = shadowOf(app_).getNextStartedActivity();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
    assertEquals(120, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    shadowOf(adapter_).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    app_.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
    ProgramStart.await(() -> Radio.listening != null);
    assertEquals(BluetoothTransporter.MY_UUID, Radio.listeningUuid);
  }

  /** The other phone connects to the listening app; returns the accepted connection. */
  private BluetoothSocket phoneConnects() {
    return shadowOf(Radio.listening).deviceConnected(phone_);
  }

  /** The other phone's writing end; the app opens its side once the header is there. */
  private static ObjectOutputStream phoneWrites(BluetoothSocket socket) throws Exception {
    ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
    out.flush();
    long end = System.currentTimeMillis() + 500;
    while (System.currentTimeMillis() < end) {
      ProgramStart.idle();
      Thread.sleep(10);
    }
    return out;
  }

  private static void awaitIdleTransfer() {
    ProgramStart.await(() -> !BluetoothManager.getInstance().isBusy());
  }

  private void assertErrorDialog(int title, int message) {
    answerErrorDialog(BluetoothSupportActivity.class, BluetoothSupportActivity.ACTION_ERROR_DIALOG, title, message,
        ProgramStart.WAIT_MS);
  }

  private Notification onlyNotification() {
    List<Notification> all = notifications().getAllNotifications();
    assertEquals(1, all.size());
    return all.get(0);
  }

  /** A scrap clipped from a page and attached to book at x, y; returns its stored PNG. */
  private static byte[] attach(int book, int x, int y, int z, String title) {
    ScrapManager scraps = ScrapManager.getInstance();
    byte[] image = png(60, 40);
    int id = (int) scraps.createScrap(BitmapFactory.decodeByteArray(image, 0, image.length), title,
        "http://example.org/" + title);
    ContentValues values = new ContentValues();
    values.put("scrapbook", book);
    values.put("x", x);
    values.put("y", y);
    values.put("z_index", z);
    scraps.updateScrap(id, values);
    return scraps.getImageData(id);
  }

  private static byte[] png(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff336699);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  private static List<Object> list(Object... objects) {
    return Arrays.asList(objects);
  }
}
