/*
 * Drives the browser screen end to end, from the launcher or a VIEW intent through the EULA to
 * BrowserActivity, and checks windows, navigation, search, bookmarks, history, menus, JavaScript
 * dialogs and downloads. Each test starts the program through ProgramStart and keeps the
 * controller in the inherited browser_ field. Page events are fed by calling the WebViewClient and
 * WebChromeClient the app registered on the current window's WebView, and the results are read
 * back through Robolectric's WebView shadow. The static helpers at the end look up the current
 * window through BrowserApp's singleton on every call, so they follow whichever window an intent
 * or MSN result made current. BrowserModesTest imports and reuses the same helpers.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Picture;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

/**
 * The browser screen's jobs, each started as the program starts: NFLifeBrowserActivity
 * with the launcher's or a VIEW intent, the EULA agreed, the browser screen started with the
 * intent handed on. Page events come through the WebViewClient and WebChromeClient the app
 * registered on the window's WebView, as a renderer would send them.
 */
@Config(shadows = ShadowRenderedWebView.class)
public class BrowserActivityTest extends ProgramTest {
  @Test
  public void launchAgreedHandsTheLaunchIntentToTheBrowserWhichShowsMsn() {
    // The launcher intent is expected to show the EULA before any browser screen is started, so
    // the dialog must exist before anything can be clicked.
    ActivityController<NFLifeBrowserActivity> launcher = ProgramStart.launch(ProgramStart.launcherIntent());
    AlertDialog eula = ProgramStart.eulaDialog();
    assertNotNull(eula);
    // Agreeing lets the launcher start BrowserActivity; handOver then turns that started intent
    // into a live controller so the browser can be driven.
    eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    browser_ = ProgramStart.handOver(launcher, BrowserActivity.class);

    // The browser receives the launcher's MAIN intent unchanged, and the launcher finishes itself
    // once it has handed over.
    assertEquals(Intent.ACTION_MAIN, browser_.get().getIntent().getAction());
    assertTrue(launcher.get().isFinishing());
    // No URL and no window: the multi-site navigation is the home screen.
    assertEquals(0, BrowserApp.getInstance().getBrowserWindowCount());
    // With no URL to open, no window is created; the browser instead starts MSN for a result, as
    // asserted below.
    IntentForResult msn = shadowOf(browser_.get()).getNextStartedActivityForResult();
    assertEquals(MsnActivity.class.getName(), msn.intent.getComponent().getClassName());
  }

  @Test
  public void launchDisagreedEndsWithoutTheBrowser() {
    ActivityController<NFLifeBrowserActivity> launcher = ProgramStart.launch(ProgramStart.launcherIntent());
    // Declining is followed by idle so that the finish the button posts actually runs before the
    // checks.
    ProgramStart.eulaDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();

    assertTrue(launcher.get().isFinishing());
    // No activity at all was started, which shows the browser screen was never reached.
    assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    ProgramStart.finish(launcher);
  }

  @Test
  public void aCrashIsReportedAtTheNextStartWhichThenOpensTheUrl() throws Exception {
    // A new process: no crash reporter installed yet.
    Thread.setDefaultUncaughtExceptionHandler(null);
    // The first start is expected to install the crash handler; the thread below then finds it as
    // the default handler.
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    // The exception is thrown on a separate thread so it goes to the default uncaught-exception
    // handler instead of failing the test thread.
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    // Joining makes sure the handler has finished with the crash before this screen is finished
    // and a new one starts.
    crashing.join();
    ProgramStart.finish(browser_);

    // At this second start the crash report prompt is shown before any window opens, which is why
    // the window count is still 0.
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("page2.html")));
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    assertEquals(browser_.get().getString(R.string.crashreport_title), shadowOf(prompt).getTitle());
    assertEquals(0, BrowserApp.getInstance().getBrowserWindowCount());
    // Declining the report lets the postponed start go on; after idle the VIEW intent's page2 is
    // open in the single window.
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    assertEquals(1, BrowserApp.getInstance().getBrowserWindowCount());
    assertEquals(page("page2.html"), shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void viewIntentsOpenTheirUrlsInWindows() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    assertEquals(1, BrowserApp.getInstance().getBrowserWindowCount());
    assertEquals(page("index.html"), shadowOf(webView()).getLastLoadedUrl());
    // pageLoads reports the URL as the page title, so the title bar is expected to show the URL
    // itself.
    pageLoads(page("index.html"));
    assertEquals(page("index.html"), titleBarTitle());
    // The screen records the last finished URL in the static lastUrl_ field.
    assertEquals(page("index.html"), BrowserActivity.lastUrl_);

    // Another VIEW intent (HelpActivity, a scrap's "go to site") reaches the running screen.
    AbstractBrowserWindow first = currentWindow();
    // newIntent delivers the intent to the screen that is already running instead of starting a
    // second one, as other screens' VIEW intents would arrive.
    browser_.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page("help/faq.html")),
        browser_.get(), BrowserActivity.class).putExtra("RETURN", false));
    // Below the window limit every VIEW intent adds a window and makes it the current one.
    assertEquals(2, BrowserApp.getInstance().getBrowserWindowCount());
    assertTrue(currentWindow() != first);
    assertEquals(page("help/faq.html"), shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void atTheWindowLimitAViewIntentLoadsInTheCurrentWindow() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    // The loop starts at 1 because the start already opened one window, so MAX_WINDOWS - 1 more
    // intents fill the limit; the query strings make each URL distinct.
    for (int i = 1; i < BrowserApp.MAX_WINDOWS; i++) {
      browser_.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page("index.html?" + i))));
    }
    assertEquals(BrowserApp.MAX_WINDOWS, BrowserApp.getInstance().getBrowserWindowCount());
    AbstractBrowserWindow last = currentWindow();

    // At the limit no window is added: the page replaces the current window's page and a toast
    // reports the limit.
    browser_.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page("page2.html"))));
    assertEquals(BrowserApp.MAX_WINDOWS, BrowserApp.getInstance().getBrowserWindowCount());
    assertSame(last, currentWindow());
    assertEquals(page("page2.html"), shadowOf(webView()).getLastLoadedUrl());
    assertEquals(browser_.get().getString(R.string.msn_window_limit_message), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aLinkToAnotherAppsSchemeIsHandedOnAfterAsking() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));

    // A true return means the app takes the tel: link over and the WebView does not load it; the
    // app asks first with a confirmation dialog.
    assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "tel:0123456789"));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(browser_.get().getString(R.string.launch_confirm_title), shadowOf(dialog).getTitle());
    // Confirming starts an ACTION_VIEW for the very same URI, which is how the link reaches the
    // phone app.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    Intent dial = shadowOf(browser_.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dial.getAction());
    assertEquals("tel:0123456789", dial.getDataString());
    // A web link stays in the browser.
    assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), page("page2.html")));
  }

  @Test
  public void aUrlTypedInTheNavigationBarIsLoaded() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));

    // Clicking the title area opens the navigation dialog with the current page's URL already in
    // its location field.
    titleBar().findViewById(R.id.titlebar).performClick();
    NavigationBarDialog dialog = browser_.get().getNavigationBarDialog();
    assertTrue(dialog.isShowing());
    EditText location = (EditText) dialog.findViewById(R.id.locationbar);
    assertEquals(page("index.html"), location.getText().toString());
    location.requestFocus();
    // The address is typed without a scheme, yet the load is expected to equal page("page2.html"),
    // so the dialog must complete the address to the same form.
    location.setText("127.0.0.1:" + server_.port() + "/page2.html");
    // enter sends only the release of Enter; the dialog then loads the address and closes.
    enter(dialog);

    assertFalse(dialog.isShowing());
    assertEquals(page("page2.html"), shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void aSearchUsesTheEngineAndThenAnotherCategory() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));

    // The search command opens the same navigation dialog, here with the search box to type into.
    browser_.get().findViewById(R.id.command_search).performClick();
    NavigationBarDialog dialog = browser_.get().getNavigationBarDialog();
    assertTrue(dialog.isShowing());
    EditText search = (EditText) dialog.findViewById(R.id.searchbox);
    search.requestFocus();
    search.setText("fish & chips");
    enter(dialog);
    String url = shadowOf(webView()).getLastLoadedUrl();
    // The keyword is percent-encoded with %20 for spaces: "fish & chips" becomes
    // "fish%20%26%20chips", followed by the fixed ei=UTF-8 parameter.
    assertEquals("http://search.yahoo.com/search?p=fish%20%26%20chips&ei=UTF-8", url);

    // The search page finished: the title bar offers the engine's categories for the same word.
    pageLoads(url);
    // Only after the search page finishes does the title bar offer the category buttons; the
    // Images button reuses the same encoded keyword on the images host.
    findButton(titleBar(), "Images").performClick();
    assertEquals("http://images.search.yahoo.com/search/images?p=fish%20%26%20chips&ei=UTF-8",
        shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void backForwardReloadAndStop() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    View back = browser_.get().findViewById(R.id.command_back);
    View forward = browser_.get().findViewById(R.id.command_forward);
    // With a single history entry there is nothing to go back to, so the back command is disabled.
    assertFalse(back.isEnabled());
    // A link on the page is followed.
    webView().loadUrl(page("page2.html"));
    pageLoads(page("page2.html"));
    assertTrue(back.isEnabled());

    // Back calls goBack exactly once; the following pageLoads for index.html finds it already
    // current and pushes nothing, so page2 stays ahead and forward becomes enabled.
    back.performClick();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    pageLoads(page("index.html"));
    assertTrue(forward.isEnabled());
    forward.performClick();
    assertEquals(1, shadowOf(webView()).getGoForwardInvocations());

    // Reload is asserted only through the shadow's counter; no page events follow it.
    titleBar().findViewById(R.id.command_reload).performClick();
    assertEquals(1, shadowOf(webView()).getReloadInvocations());

    // Stop during a secure load: the lock shown at the start goes away again.
    shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "https://127.0.0.1/", null);
    // A page that starts over https shows both the stop button and the lock; stopping removes the
    // lock even though no page finished.
    View stop = titleBar().findViewById(R.id.command_stop);
    assertEquals(View.VISIBLE, stop.getVisibility());
    assertEquals(View.VISIBLE, titleBar().findViewById(R.id.ssl_title).getVisibility());
    stop.performClick();
    assertEquals(View.GONE, titleBar().findViewById(R.id.ssl_title).getVisibility());
  }

  @Test
  public void backKeyGoesBackThenToMsnAndSearchKeyOpensTheSearchBox() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    webView().loadUrl(page("page2.html"));
    pageLoads(page("page2.html"));

    // With page2 current, the back key goes back in the WebView; once at the first entry the same
    // key opens MSN for a result.
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    pageLoads(page("index.html"));
    key(KeyEvent.KEYCODE_BACK);
    IntentForResult msn = shadowOf(browser_.get()).getNextStartedActivityForResult();
    assertEquals(MsnActivity.class.getName(), msn.intent.getComponent().getClassName());

    // The search key opens the navigation dialog with the search box, not the location field,
    // holding focus.
    key(KeyEvent.KEYCODE_SEARCH);
    NavigationBarDialog dialog = browser_.get().getNavigationBarDialog();
    assertTrue(dialog.isShowing());
    assertTrue(dialog.findViewById(R.id.searchbox).hasFocus());
  }

  @Test
  public void theBookmarkButtonAddsAndRemovesThePage() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    // The toggle starts unselected because index.html is not bookmarked yet.
    View bookmark = titleBar().findViewById(R.id.command_bookmark_toggle);
    assertFalse(bookmark.isSelected());

    // The first click adds the bookmark, selects the toggle and toasts; the second click removes
    // it and clears the selection.
    bookmark.performClick();
    assertNotNull(BookmarkManager.getInstance().getBookmarkDataByUrl(page("index.html")));
    assertTrue(bookmark.isSelected());
    assertEquals(browser_.get().getString(R.string.bookmark_added_message), ShadowToast.getTextOfLatestToast());

    bookmark.performClick();
    assertNull(BookmarkManager.getInstance().getBookmarkDataByUrl(page("index.html")));
    assertFalse(bookmark.isSelected());
  }

  @Test
  public void aVisitedPageIsRecordedInTheHistory() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    // The renderer hands the new picture asked for at the visit.
    ((WebView.PictureListener) currentWindow()).onNewPicture(webView(), new Picture());
    ProgramStart.idle();

    boolean found = false;
    // The whole list is searched because other entries may already be there; the |= keeps any
    // match found.
    for (HistoryData data : HistoryManager.getInstance().getList()) {
      found |= page("index.html").equals(data.getUrl());
    }
    assertTrue(found);
  }

  @Test
  public void aSecondWindowFromMsnAndBackToTheFirst() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    AbstractBrowserWindow first = currentWindow();

    // The navigation command starts MSN for a result, the same screen the back key reaches.
    browser_.get().findViewById(R.id.command_navigation).performClick();
    IntentForResult msn = shadowOf(browser_.get()).getNextStartedActivityForResult();
    assertEquals(MsnActivity.class.getName(), msn.intent.getComponent().getClassName());
    // MSN's search with a hot-topic keyword (on phones the search window is the first one).
    Intent search = new Intent().putExtra(MsnActivity.EXTRA_SEARCH_LOCATION, 0)
        .putExtra(MsnActivity.EXTRA_FOCUSED_POSITION, 1).putExtra(MsnActivity.EXTRA_SEARCH_KEYWORD, "kyoto");
    // Delivering RESULT_SELECT_SEARCH with "kyoto" opens a second window that loads the search, so
    // two windows exist and the new one is current.
    shadowOf(browser_.get()).receiveResult(msn.intent, MsnActivity.RESULT_SELECT_SEARCH, search);
    assertEquals(2, BrowserApp.getInstance().getBrowserWindowCount());
    assertTrue(currentWindow() != first);
    assertEquals("http://search.yahoo.com/search?p=kyoto&ei=UTF-8", shadowOf(webView()).getLastLoadedUrl());

    browser_.get().findViewById(R.id.command_navigation).performClick();
    msn = shadowOf(browser_.get()).getNextStartedActivityForResult();
    // The window MSN may have to close if it stayed blank, and the tab to focus then.
    assertEquals(0, msn.intent.getIntExtra(MsnActivity.EXTRA_SEARCH_LOCATION, -1));
    assertEquals(1, msn.intent.getIntExtra(MsnActivity.EXTRA_FOCUSED_POSITION, -1));
    // RESULT_SELECT_WINDOW with location 1 selects the window opened first, since the search
    // window took location 0.
    shadowOf(browser_.get()).receiveResult(msn.intent, MsnActivity.RESULT_SELECT_WINDOW,
        new Intent().putExtra(MsnActivity.EXTRA_SEARCH_LOCATION, 1));
    assertSame(first, currentWindow());
    // The content frame must show the first window's WebView; if the content is not a
    // BrowserFrameLayout the expected value is null and the assertion fails.
    assertSame(webView(), browser_.get().findViewById(R.id.content) instanceof BrowserFrameLayout
        ? ((BrowserFrameLayout) browser_.get().findViewById(R.id.content)).getContent() : null);
  }

  @Test
  public void theOptionMenuSharesThePage() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));

    // The share item starts a chooser wrapping an ACTION_SEND whose text is the current page's
    // URL.
    assertTrue(shadowOf(browser_.get()).clickMenuItem(R.id.command_share));
    Intent chooser = shadowOf(browser_.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(page("index.html"), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theOptionMenuOpensItsScreensAndLocksTheOrientation() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    BrowserActivity activity = browser_.get();

    // Each of these menu items starts its own activity, read back in order from the shadow's
    // started-activity queue.
    shadowOf(activity).clickMenuItem(R.id.command_download_list);
    assertEquals(DownloadListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    shadowOf(activity).clickMenuItem(R.id.command_preferences);
    assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    shadowOf(activity).clickMenuItem(R.id.command_help);
    assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // The lock item switches the orientation from unspecified to portrait and also stores portrait
    // as the orientation preference.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    shadowOf(activity).clickMenuItem(R.id.command_lock_unlock);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityUtil.getRequestedOrientationPreference(activity));
  }

  @Test
  public void engineDialogsReachTheScreenAndAnswerThePage() throws Exception {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));
    // The one-slot array lets the receiver proxy built in jsResult report back that the page was
    // answered.
    boolean[] answered = new boolean[1];

    JsResult alert = jsResult(answered);
    // The alert is delivered as the renderer would; idleFor lets the posted dialog appear, and its
    // message is the page's text.
    shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), page("index.html"), "Hello", alert);
    ProgramStart.idleFor(10);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Hello", shadowOf(dialog).getMessage());
    // Confirming the alert completes the JsResult, which flips answered[0] through the proxy
    // receiver.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idleFor(10);
    assertTrue(answered[0]);

    JsResult confirm = jsResult(answered);
    shadowOf(webView()).getWebChromeClient().onJsConfirm(webView(), page("index.html"), "Sure?", confirm);
    ProgramStart.idleFor(10);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Sure?", shadowOf(dialog).getMessage());
    // The negative button on a confirm cancels its JsResult instead of confirming it.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idleFor(10);
    assertTrue(shadowOf(confirm).wasCancelled());

    // A database of the size limit or more keeps its quota, and the page is answered.
    long[] quota = {-1};
    // The arguments are a quota of 5000, an estimated size of 10485760 bytes and a total used of
    // 5000; quota[0] starts at -1, so reading 5000 shows the updater was called with the quota
    // unchanged.
    shadowOf(webView()).getWebChromeClient().onExceededDatabaseQuota(page("index.html"), "db",
        5000, 10 * 1024 * 1024, 5000, size -> quota[0] = size);
    assertEquals(5000, quota[0]);
  }

  @Test
  public void aPageDownloadGoesToTheDownloadDialog() {
    // External storage is reported mounted so the download goes on to the confirmation dialog.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    pageLoads(page("index.html"));

    // The arguments are URL, user agent, content disposition, MIME type and a length of 20 bytes.
    shadowOf(webView()).getDownloadListener().onDownloadStart(page("files/sample.txt"), "Mozilla",
        "attachment; filename=sample.txt", "text/plain", 20);
    ProgramStart.idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(browser_.get().getString(R.string.download_confirmation_title), shadowOf(dialog).getTitle());
  }

  //===========================================================================

  static AbstractBrowserWindow currentWindow() {
    return BrowserApp.getInstance().getCurrentBrowserWindow();
  }

  static WebView webView() {
    // The window's view is the WebView itself, which the cast relies on.
    return (WebView) currentWindow().getView();
  }

  /**
   * A page load as the renderer reports it to the clients the app registered; a new page (not one
   * reached by back/forward) becomes the WebView's current history entry.
   */
  static void pageLoads(String url) {
    WebView view = webView();
    // The current entry is read from the back/forward list to tell a new page from one reached by
    // back or forward.
    WebHistoryItem current = view.copyBackForwardList().getCurrentItem();
    // An entry is pushed only when the URL differs from the current one, so after goBack the
    // existing entry is reused and the forward history stays.
    if (current == null || !url.equals(current.getUrl())) {
      shadowOf(view).pushEntryToHistory(url);
    }
    // Events go in the renderer's order: start, half progress, visited history, title (the URL is
    // used as title), full progress, then finish.
    shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
    shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
    shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
    shadowOf(view).getWebChromeClient().onReceivedTitle(view, url);
    shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
    shadowOf(view).getWebViewClient().onPageFinished(view, url);
    // Idling runs the UI updates the clients posted, so callers can check the title bar and
    // buttons right after.
    ProgramStart.idle();
  }

  /** The title bar above the page. */
  TitleBar titleBar() {
    // The title bar is the first child of the tilt_align_top container.
    return (TitleBar) ((ViewGroup) browser_.get().findViewById(R.id.tilt_align_top)).getChildAt(0);
  }

  String titleBarTitle() {
    return ((TextView) titleBar().findViewById(R.id.title_name)).getText().toString();
  }

  void key(int keyCode) {
    // Both the press and the release are sent, as a real key would arrive, and the queued work
    // runs afterwards.
    browser_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    browser_.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    ProgramStart.idle();
  }

  static void enter(NavigationBarDialog dialog) {
    // Only the release of Enter is sent; the tests depend on the dialog acting on it.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    ProgramStart.idle();
  }

  /**
   * A depth-first search in child order that returns the first Button whose text matches, or null
   * if none does; contentEquals compares the text as a CharSequence.
   */
  static Button findButton(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
      return (Button) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = findButton(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The JsResult a renderer passes with a JavaScript dialog; answered[0] turns true on the answer. */
  static JsResult jsResult(final boolean[] answered) throws Exception {
    // JsResult's receiver interface is not public, so it is loaded by name for the proxy.
    Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
    // The proxy answers every call with null and marks answered only when onJsResultComplete is
    // called.
    Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[] {receiverType},
        (proxy, method, args) -> {
          if (method.getName().equals("onJsResultComplete")) {
            answered[0] = true;
          }
          return null;
        });
    // JsResult's constructor is not public either, so it is called through reflection with the
    // proxy as receiver.
    return ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiverType, receiver));
  }
}
