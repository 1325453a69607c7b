/*
 * Exercises the browser screen's modes and device-driven behavior: check marks, zoom, scrap
 * clipping, tilting, the thumbnail window, context menus, full-screen video, location search,
 * offline caching and page location prompts. startWithPage gives every test one window showing
 * index.html, already laid out. Gestures are MotionEvents with chosen timestamps, built by tap,
 * slideUp and lasso and dispatched straight to the WebView or a control. Sensors, location and
 * connectivity come from Robolectric's shadows, and page events go through the registered clients
 * using BrowserActivityTest's static helpers. Because those helpers look up the current window
 * each time, state read after a new window opens belongs to that window.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static com.talbeza.android.nflifebrowser.app.nfbrowser.BrowserActivityTest.currentWindow;
import static com.talbeza.android.nflifebrowser.app.nfbrowser.BrowserActivityTest.enter;
import static com.talbeza.android.nflifebrowser.app.nfbrowser.BrowserActivityTest.findButton;
import static com.talbeza.android.nflifebrowser.app.nfbrowser.BrowserActivityTest.pageLoads;
import static com.talbeza.android.nflifebrowser.app.nfbrowser.BrowserActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Picture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.talbeza.android.nflifebrowser.lite.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser screen's modes, started as the program starts; the device's sensors,
 * location and connectivity are Robolectric's shadows, page events come through the clients the
 * app registered.
 */
@Config(shadows = ShadowRenderedWebView.class)
public class BrowserModesTest extends ProgramTest {
  /**
   * Every test starts from this state: one window with index.html loaded and its next frame laid
   * out.
   */
  private void startWithPage() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    // The next frame lays the page out.
    ProgramStart.idleFor(100);
  }

  @Test
  public void checkMarkModeMarksTapsCountsThemAndBackLeavesIt() {
    startWithPage();
    // The check button is expected to be enabled as soon as a page is shown.
    View check = browser_.get().findViewById(R.id.toolbar_check);
    assertTrue(check.isEnabled());
    // Entering check-mark mode selects the button and fixes the orientation; the mode is read
    // again through CheckMarkModeAccess each time.
    check.performClick();
    CheckMarkModeAccess mode = new CheckMarkModeAccess();
    assertTrue(mode.get().isCheckMarkMode());
    assertTrue(check.isSelected());
    // The mode holds the orientation the screen had.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, browser_.get().getRequestedOrientation());

    // A tap at (100, 150) places one mark, and the count label shows it as "1".
    tap(webView(), 100, 150);
    assertEquals(1, mode.get().getCount());
    assertEquals("1", ((TextView) browser_.get().findViewById(R.id.toolbar_check_count)).getText().toString());

    // Only the press of Back is sent; that alone leaves the mode and gives the orientation back.
    browser_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertFalse(mode.get().isCheckMarkMode());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, browser_.get().getRequestedOrientation());
  }

  @Test
  public void inCheckMarkModeAFlickReachesTheNextMarkAndTheNextTapPlacesOne() {
    startWithPage();
    browser_.get().findViewById(R.id.toolbar_check).performClick();
    CheckMarkModeAccess mode = new CheckMarkModeAccess();
    // With the page scrolled to 1000, the tap at y 150 places a mark at page y 1150 before the
    // view returns to the top.
    webView().scrollTo(0, 1000);
    tap(webView(), 100, 150);
    webView().scrollTo(0, 0);

    // A quick upward flick goes to the next mark below the screen.
    slideUp(100, 50);
    // The flick scrolls so the mark sits just under the title bar: 1150 minus the title bar's
    // height.
    assertEquals(1150 - currentWindow().getTitleBarHeight(), webView().getScrollY());

    // After the flick the next tap adds a second mark, so the count becomes 2.
    tap(webView(), 100, 150);
    assertEquals(2, mode.get().getCount());
  }

  @Test
  public void aDragShowsTheZoomButtonsAndATapOnZoomInZooms() {
    startWithPage();
    // A slow 100-px drag over 300 ms, then 100 ms of idling, brings up the zoom buttons.
    slideUp(200, 300);
    ProgramStart.idleFor(100);
    View zoomIn = browser_.get().findViewById(R.id.zoom_in);
    assertEquals(View.VISIBLE, zoomIn.getVisibility());

    touch(zoomIn);
    ProgramStart.idle();
    // One zoom-in step takes the scale from 1 to 1.25, and zoom-out is then offered too.
    assertEquals(1.25f, currentWindow().getScale(), 0.001f);
    assertEquals(View.VISIBLE, browser_.get().findViewById(R.id.zoom_out).getVisibility());

    // Dragged 200 px to the left and held, zoom in zooms about the drag point: the page stays there.
    float scale = currentWindow().getScale();
    // x is a screen point 200 px left of the zoom-in button, and pageX is the page coordinate
    // under it at the current scale.
    float x = zoomIn.getLeft() - 200;
    float pageX = (webView().getScrollX() + x) / scale;
    long now = SystemClock.uptimeMillis();
    // The events are in the button's own coordinates, so a move to -200 is 200 px to the left of
    // where the finger went down.
    zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, -200, 0, 0));
    // Holding for 400 ms lets the zoom keep growing, so the scale is only required to rise.
    ProgramStart.idleFor(400);
    assertTrue(currentWindow().getScale() > scale);
    // The page coordinate under x stays within 1 px, which shows the zoom is centred on the drag
    // point.
    assertEquals(pageX, (webView().getScrollX() + x) / currentWindow().getScale(), 1);
  }

  @Test
  public void scrapClippingStoresAndSharesALassoedScrap() {
    startWithPage();
    // The count is taken first because scraps may already exist.
    int scraps = ScrapManager.getInstance().getScrapCount();
    browser_.get().findViewById(R.id.command_scrap).performClick();
    ProgramStart.idle();
    assertTrue(browser_.get().isScrapMode());
    ScrapClipperView clipper = find(browser_.get().findViewById(R.id.diagnalframe), ScrapClipperView.class);
    assertNotNull(clipper);
    // The clipper's bitmap is as wide as the WebView it was taken from.
    assertEquals(webView().getWidth(), clipper.getBitmapWidth());

    // A stray tap first leaves nothing behind: the scrap is just what the lasso went round.
    tap(clipper, 300, 300);
    // After the stray tap, the lasso and the left button store exactly one new scrap.
    lasso(clipper);
    clipper.findViewById(R.id.scrap_button_left).performClick();
    assertEquals(scraps + 1, ScrapManager.getInstance().getScrapCount());
    int[] newest = new int[1];
    // The call fills the one-slot array with a scrap id.
    ScrapManager.getInstance().getUnattachedScrapIds(newest);
    // The stored width is 160 because the lasso's square runs from x 40 to x 200.
    assertEquals(160, ScrapManager.getInstance().getScrapDataById(newest[0]).getWidth());

    lasso(clipper);
    // A second lasso with the center button shares the clip through a chooser instead of storing
    // it.
    clipper.findViewById(R.id.scrap_button_center).performClick();
    Intent chooser = shadowOf(browser_.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

    // Back leaves scrap mode once the posted work has run.
    browser_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    ProgramStart.idle();
    assertFalse(browser_.get().isScrapMode());
  }

  @Test
  public void tiltingThePhoneTiltsThePageWhileResumed() {
    // The sensors are added before the start so the screen finds them when it registers its
    // listeners.
    SensorManager sensors = (SensorManager) ProgramStart.application().getSystemService(Context.SENSOR_SERVICE);
    Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(orientation);
    shadowOf(sensors).addSensor(accelerometer);
    startWithPage();
    // The screen is expected to listen to the orientation sensor once resumed.
    assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), orientation));

    // Held upright, then rolled about 35 degrees to the right.
    for (int i = 0; i < 30; i++) {
      // Each of the thirty rounds sends gravity along the y axis (held upright) and an orientation
      // with pitch -30 and roll 35.
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build(), accelerometer);
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(orientation, new float[] {0f, -30f, 35f}).build(), orientation);
    }
    // After these readings the content frame is diagonal and the orientation stays fixed to
    // portrait.
    BrowserFrameLayout frame = (BrowserFrameLayout) browser_.get().findViewById(R.id.content);
    assertTrue(frame.isDiagonal());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, browser_.get().getRequestedOrientation());

    // Pausing removes every sensor listener and resuming registers them again, so tilting only
    // works while resumed.
    browser_.pause();
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    browser_.resume();
    assertFalse(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void aLongLoadShowsTheOldPageAndTheNewOneInTheThumbnailWindowUntilClosed() {
    startWithPage();
    WebView page = webView();
    BrowserFrameLayout frame = (BrowserFrameLayout) browser_.get().findViewById(R.id.content);
    View thumbnailWindow = browser_.get().findViewById(R.id.thumbnail_window);

    // A link is followed: the renderer asks first, then loads and reports the visit.
    assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, page("page2.html")));
    // The link is loaded and started but never finished, which keeps the load pending while time
    // passes.
    page.loadUrl(page("page2.html"));
    shadowOf(page).getWebViewClient().onPageStarted(page, page("page2.html"), null);
    shadowOf(page).getWebViewClient().doUpdateVisitedHistory(page, page("page2.html"), false);
    // About a second later a new picture arrives, and three more seconds pass with the page still
    // loading.
    ProgramStart.idleFor(1000);
    ((WebView.PictureListener) currentWindow()).onNewPicture(page, new Picture());
    ProgramStart.idleFor(3000);

    // The thumbnail window now holds the old WebView while the frame shows something else.
    assertEquals(View.VISIBLE, thumbnailWindow.getVisibility());
    assertSame(page, ((ViewGroup) thumbnailWindow.findViewById(R.id.thumbnail_content)).getChildAt(0));
    assertTrue(frame.getContent() != page);

    // Closing the thumbnail hides it; once the page finishes, the WebView is back in the content
    // frame.
    tap(thumbnailWindow.findViewById(R.id.thumbnail_close), 1, 1);
    assertEquals(View.INVISIBLE, thumbnailWindow.getVisibility());
    pageLoads(page("index.html"));
    assertSame(page, frame.getContent());
  }

  @Test
  public void theContextMenuOffersTheCommandsOfWhatWasPressed() {
    startWithPage();
    BrowserActivity activity = browser_.get();
    WebView page = webView();

    // A pressed link shows "open in new window" and hides dial; choosing it opens a second window
    // loading the link.
    shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, page("page2.html")));
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, page, null);
    assertTrue(menu.findItem(R.id.command_open_new_window).isVisible());
    assertFalse(menu.findItem(R.id.command_dial).isVisible());
    activity.onContextItemSelected(menu.findItem(R.id.command_open_new_window));
    assertEquals(2, BrowserApp.getInstance().getBrowserWindowCount());
    assertEquals(page("page2.html"), shadowOf(webView()).getLastLoadedUrl());

    // A pressed phone number offers dial and hides open; choosing dial starts ACTION_VIEW on the
    // tel: URI.
    shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "0123456789"));
    menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, webView(), null);
    assertTrue(menu.findItem(R.id.command_dial).isVisible());
    assertFalse(menu.findItem(R.id.command_open).isVisible());
    activity.onContextItemSelected(menu.findItem(R.id.command_dial));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dial.getAction());
    assertEquals("tel:0123456789", dial.getDataString());
  }

  @Test
  public void aVideoGoesFullScreenAndBackLeavesIt() {
    startWithPage();
    BrowserActivity activity = browser_.get();
    // The client supplies a poster and a loading view, both required for video.
    WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
    assertNotNull(chrome.getDefaultVideoPoster());
    assertNotNull(chrome.getVideoLoadingProgressView());
    View video = new FrameLayout(activity);
    boolean[] hidden = new boolean[1];

    // The video view is put into R.id.frame and the application layout is hidden.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertSame(activity.findViewById(R.id.frame), video.getParent());
    assertEquals(View.GONE, activity.findViewById(R.id.applicationlayout).getVisibility());

    // Back calls the page's hide callback, takes the video out of the frame and shows the layout
    // again.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(hidden[0]);
    assertEquals(null, video.getParent());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.applicationlayout).getVisibility());
  }

  @Test
  public void theDevicesLocationGoesIntoAGpsCategorySearch() {
    // The location permissions are granted before the start so that the screen can receive the fix
    // below.
    shadowOf(ProgramStart.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    startWithPage();
    LocationManager locations = (LocationManager) browser_.get().getSystemService(Context.LOCATION_SERVICE);
    // The fix is at latitude 35.0 and longitude 139.0, with both its times set to now.
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(35.0);
    here.setLongitude(139.0);
    here.setTime(System.currentTimeMillis());
    here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(here);
    ProgramStart.idle();

    browser_.get().findViewById(R.id.command_search).performClick();
    NavigationBarDialog dialog = browser_.get().getNavigationBarDialog();
    // The "Near me" button turns the search into a location search for the typed keyword.
    findButton(dialog.getWindow().getDecorView(), "Near me").performClick();
    EditText search = (EditText) dialog.findViewById(R.id.searchbox);
    search.requestFocus();
    search.setText("ramen");
    enter(dialog);
    // The URL joins the keyword, %20, "near:", then the latitude, a comma, "+" and the longitude:
    // ramen%20near:35.0,+139.0.
    assertEquals("http://maps.yahoo.com/search?q=ramen%20near:35.0,+139.0&ei=UTF-8",
        shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void offlineTheWindowsUseTheCache() {
    startWithPage();
    // The active network is set to disconnected and announced, after which every window loads from
    // the cache first.
    ConnectivityManager connectivity = (ConnectivityManager) browser_.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    shadowOf(connectivity).setActiveNetworkInfo(disconnected);
    browser_.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, disconnected));
    ProgramStart.idle();
    assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());

    NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // A connected broadcast returns the windows to the default cache mode.
    browser_.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
    ProgramStart.idle();
    assertEquals(WebSettings.LOAD_DEFAULT, webView().getSettings().getCacheMode());

    // Another network dropping while this one stays connected leaves the windows online.
    shadowOf(connectivity).setActiveNetworkInfo(connected);
    // The broadcast names a disconnected network while the active one is connected, and the mode
    // stays default, so the decision follows the active network.
    browser_.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, disconnected));
    ProgramStart.idle();
    assertEquals(WebSettings.LOAD_DEFAULT, webView().getSettings().getCacheMode());
  }

  @Test
  public void aPagesLocationRequestNamesTheSiteUntilItIsAnswered() {
    startWithPage();
    String[] answer = new String[1];
    // The callback records the origin and whether location was allowed.
    shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(server_.baseUrl(),
        (origin, allow, retain) -> answer[0] = origin + " " + allow);
    ProgramStart.idle();
    TextView site = (TextView) browser_.get().findViewById(R.id.geo_domain);
    // The prompt text is the origin, a space, then the dialog message.
    String asks = server_.baseUrl() + " " + str(R.string.geolocation_dialog_message);
    assertEquals(asks, site.getText().toString());

    // Loading another page keeps the prompt up, still naming the same site.
    pageLoads(page("page2.html"));
    assertEquals(asks, site.getText().toString());
    // Sharing answers the page with allow set to true.
    browser_.get().findViewById(R.id.geo_share).performClick();
    assertEquals(server_.baseUrl() + " true", answer[0]);
  }

  //===========================================================================

  /** The current window's check-mark mode. */
  private static class CheckMarkModeAccess {
    com.talbeza.android.nflifebrowser.browser.CheckMarkMode get() {
      // The mode is read from the current WebView on each call, so it follows window changes.
      return ((BrowserView) webView()).getCheckMarkMode();
    }
  }

  /**
   * The press and release are 80 ms apart at the same point, then the queued work runs.
   */
  private static void tap(View view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    ProgramStart.idle();
  }

  /** A finger put on the page at (100, 300), moved up to y and lifted ms later. */
  private static void slideUp(float y, long ms) {
    // The finger moves 300 - y px upward; with ms at 50 it is a quick flick, at 300 a slow drag.
    long now = SystemClock.uptimeMillis();
    webView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
    webView().dispatchTouchEvent(MotionEvent.obtain(now, now + ms - 10, MotionEvent.ACTION_MOVE, 100, y, 0));
    webView().dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, 100, y, 0));
  }

  /** A finger drawing a square loop on the clipper. */
  private static void lasso(View clipper) {
    long now = SystemClock.uptimeMillis();
    // The points trace a 160-px square from (40, 40) to (200, 200) and end at (40, 60), 20 px
    // short of the start.
    float[][] points = {{40, 40}, {200, 40}, {200, 200}, {40, 200}, {40, 60}};
    clipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
    for (int i = 1; i < points.length; i++) {
      // The moves are 20 ms apart, and the lift comes at 200 ms.
      clipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
    }
    clipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 40, 60, 0));
    ProgramStart.idle();
  }
}
