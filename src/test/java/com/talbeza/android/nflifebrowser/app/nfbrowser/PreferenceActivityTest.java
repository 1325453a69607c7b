/*
 * Tests the settings screen by acting as a user would. openSettings clicks the browser's option
 * menu and hands over to PreferenceActivity. Rows are tapped through their cover view and dialogs
 * are answered with their buttons. leaveSettings presses back to return to the browser, and only
 * then are the window's WebSettings, the cookie manager and WebkitStores checked. prefs_ holds the
 * open settings screen, so openSettings must come before any row lookup, tap or leaveSettings.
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
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.webkit.WebkitStores;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, reached from the browser's option menu after the launcher and the EULA.
 */
public class PreferenceActivityTest extends ProgramTest {
  /**
   * Null whenever the settings screen is not open: openSettings sets it, leaveSettings clears it,
   * and tearDown relies on that to back out of a screen a failed test left open.
   */
  private ActivityController<PreferenceActivity> prefs_;

  @Before
  public void setUp() throws Exception {
    // The stores are reset before the browser starts because later asserts compare exact values,
    // such as iconClears being 1.
    WebkitStores.reset();
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
  }

  @After
  public void tearDown() {
    if (prefs_ != null) {
      leaveSettings();
    }
  }

  @Test
  public void changedSettingsApplyToTheWindowWhenLeaving() {
    openSettings();
    WebSettings settings = windowSettings();
    assertTrue(settings.getJavaScriptEnabled());

    // Tapping the row turns JavaScript off; the button then turns it on and off again, so the
    // value stored on leaving is off.
    tap(row(R.string.pref_content_enable_javascript));
    assertEquals(str(R.string.pref_value_off), onOff(R.string.pref_content_enable_javascript));
    // The switch itself flips the row too, and shows the new value at once.
    Button javaScript = (Button) row(R.string.pref_content_enable_javascript).findViewById(R.id.preference_item_on_off);
    javaScript.performClick();
    assertEquals(str(R.string.pref_value_on), javaScript.getText().toString());
    javaScript.performClick();
    tap(row(R.string.pref_content_default_zoom));
    Dialog select = ShadowDialog.getLatestDialog();
    assertTrue(select instanceof SelectDialog);
    tap(listRow((ListView) select.findViewById(R.id.list), str(R.string.pref_value_zoom_far)));
    // Back closes the select dialog, and the row then shows the chosen zoom.
    select.onBackPressed();
    assertEquals(str(R.string.pref_value_zoom_far),
        ((TextView) row(R.string.pref_content_default_zoom).findViewById(R.id.preference_item_select_text)).getText().toString());
    // nothing reaches the window before the screen is left
    assertTrue(settings.getJavaScriptEnabled());

    // Leaving applies the changes: JavaScript goes off and the zoom density becomes FAR on the
    // same settings object read before.
    leaveSettings();
    assertFalse(settings.getJavaScriptEnabled());
    assertEquals(WebSettings.ZoomDensity.FAR, settings.getDefaultZoom());
    // and they are stored: the screen opens with them again
    openSettings();
    assertEquals(str(R.string.pref_value_off), onOff(R.string.pref_content_enable_javascript));
  }

  @Test
  public void clearsRunOnlyAfterOk() {
    // A cookie, an HTTP auth entry and form data are set up first, so each clear has something to
    // remove.
    CookieManager.getInstance().setCookie(server_.baseUrl(), "id=1");
    WebkitStores.HTTP_AUTH.put("127.0.0.1", new String[] {"user", "secret"});
    WebkitStores.formData = true;
    openSettings();
    // The WebView is taken before the clears so that wasClearCacheCalled can be checked on it
    // afterwards.
    WebView page = (WebView) window().getView();

    // a mistake: Cancel on "clear all cookies" clears nothing
    tap(row(R.string.pref_content_clear_all_cookie_data));
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(str(R.string.privacy_clear_cookie_message), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    ok(R.string.pref_content_clear_cache);
    ok(R.string.pref_content_clear_form_data);
    ok(R.string.pref_content_clear_passwords);
    leaveSettings();
    // The cookie survives because its dialog was cancelled, while the three confirmed clears each
    // took effect.
    assertNotNull(CookieManager.getInstance().getCookie(server_.baseUrl()));
    assertEquals(1, WebkitStores.iconClears);
    assertTrue(shadowOf(page).wasClearCacheCalled());
    assertFalse(WebkitStores.formData);
    assertTrue(WebkitStores.HTTP_AUTH.isEmpty());

    openSettings();
    ok(R.string.pref_content_clear_all_cookie_data);
    leaveSettings();
    assertNull(CookieManager.getInstance().getCookie(server_.baseUrl()));
  }

  @Test
  public void resetToDefaultRestoresEveryRow() {
    openSettings();
    tap(row(R.string.pref_content_enable_javascript));
    // After the reset this row reads off, so this tap had turned remember-password on; both rows
    // therefore differ from their defaults before the reset.
    tap(row(R.string.pref_content_remember_password));
    leaveSettings();
    assertFalse(windowSettings().getJavaScriptEnabled());

    openSettings();
    ok(R.string.pref_content_reset_to_default);
    // The reset confirms with a toast, and the rows show their defaults at once; the window only
    // gets them after leaving.
    assertEquals(str(R.string.others_reset_message), ShadowToast.getTextOfLatestToast());
    assertEquals(str(R.string.pref_value_on), onOff(R.string.pref_content_enable_javascript));
    assertEquals(str(R.string.pref_value_off), onOff(R.string.pref_content_remember_password));
    leaveSettings();
    assertTrue(windowSettings().getJavaScriptEnabled());
  }

  @Test
  public void aboutShowsTheVersion() throws Exception {
    openSettings();
    tap(row(R.string.pref_content_about));
    Dialog about = ShadowDialog.getLatestDialog();
    assertTrue(about.isShowing());
    // The expected version comes from the package manager, so the test does not depend on a fixed
    // version string.
    String version = prefs_.get().getPackageManager().getPackageInfo(prefs_.get().getPackageName(), 0).versionName;
    assertEquals(version, ((TextView) about.findViewById(R.id.version_number)).getText().toString());
    // only one dialog at a time: a second tap opens nothing new
    tap(row(R.string.pref_content_about));
    // Comparing references shows that the second tap opened no new dialog.
    assertTrue(about == ShadowDialog.getLatestDialog());
  }

  @Test
  public void optionMenuLocksTheOrientation() {
    openSettings();
    // When unlocked, the menu offers to lock.
    assertEquals(str(R.string.option_menu_lock), lockMenuTitle());
    shadowOf(prefs_.get()).clickMenuItem(R.id.command_lock_unlock);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, prefs_.get().getRequestedOrientation());
    assertEquals(str(R.string.option_menu_unlock), lockMenuTitle());
    // the lock holds for the next opening, until it is released
    leaveSettings();
    // Reopening the screen brings the portrait lock back without any click.
    openSettings();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, prefs_.get().getRequestedOrientation());
    shadowOf(prefs_.get()).clickMenuItem(R.id.command_lock_unlock);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, prefs_.get().getRequestedOrientation());
  }

  // ---- what the user does ----

  /** The lock entry's title as the option menu shows it when opened. */
  private String lockMenuTitle() {
    // A fresh menu goes through onCreateOptionsMenu and onPrepareOptionsMenu, as when the menu
    // opens, so the title reflects the current lock state.
    Menu menu = new RoboMenu(prefs_.get());
    prefs_.get().onCreateOptionsMenu(menu);
    prefs_.get().onPrepareOptionsMenu(menu);
    return menu.findItem(R.id.command_lock_unlock).getTitle().toString();
  }

  private void openSettings() {
    shadowOf(browser_.get()).clickMenuItem(R.id.command_preferences);
    // handOver waits for the intent the browser started and fails unless that intent is for
    // PreferenceActivity.
    prefs_ = ProgramStart.handOver(browser_, PreferenceActivity.class);
  }

  /** Back on the settings screen: it finishes and the browser comes to the front again. */
  private void leaveSettings() {
    // back presses back on the settings screen, asserts that it finished, and brings the browser
    // back to the front.
    ProgramStart.back(prefs_, browser_);
    prefs_ = null;
  }

  private void ok(int rowText) {
    tap(row(rowText));
    // The cast assumes the row opened an AlertDialog, which is then the latest dialog.
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(confirm.isShowing());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
  }

  /** The settings row showing the given text. */
  private View row(int textId) {
    return listRow((ListView) prefs_.get().findViewById(R.id.list), str(textId));
  }

  /**
   * Builds each row anew with getView(i, null, list) instead of reading the visible children, so
   * rows off screen are found too; PreferenceWebsiteSettingsTest also uses it.
   */
  static View listRow(ListView list, String text) {
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      View view = adapter.getView(i, null, list);
      TextView label = (TextView) view.findViewById(R.id.preference_item_text);
      // The match is exact and the first matching row wins; if none matches, an AssertionError is
      // thrown.
      if (text.equals(label.getText().toString())) {
        return view;
      }
    }
    throw new AssertionError("no row " + text);
  }

  private String onOff(int rowText) {
    return ((Button) row(rowText).findViewById(R.id.preference_item_on_off)).getText().toString();
  }

  /** A finger put down on the row and lifted. */
  static void tap(View row) {
    // The touch goes to the row's cover view, which handles taps, rather than to the row itself.
    View cover = row.findViewById(R.id.preference_item_cover);
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a tap; idle then runs the work the tap
    // posted, such as showing a dialog.
    cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    ProgramStart.idle();
  }

  private static com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow window() {
    return BrowserApp.getInstance().getCurrentBrowserWindow();
  }

  private static WebSettings windowSettings() {
    return ((WebView) window().getView()).getSettings();
  }
}
