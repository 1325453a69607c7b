package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The tablet's window table in the MSN screen (TabletTabView over pages of four WindowElements),
 * which MSN shows on screens of size large or more.
 */
@Config(qualifiers = "xlarge-land")
public class TabletTabViewTest extends ProgramTest {
  @Test
  public void closingAWindowByItsButtonThenTappingAnotherSelectsItInTheBrowser() {
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    BrowserApp app = BrowserApp.getInstance();
    AbstractBrowserWindow firstWindow = app.getCurrentBrowserWindow();
    // A second page handed to the running browser opens a second window; a third one a third.
    ActivityController<NFLifeBrowserActivity> launcher = ProgramStart.launch(ProgramStart.viewIntent(page("page2.html")));
    Intent next = ProgramStart.awaitNextStartedActivity(launcher.get());
    ProgramStart.finish(launcher);
    browser_.newIntent(next);
    ProgramStart.idleFor(10);
    browser_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page("help/faq.html"))));
    ProgramStart.idle();
    List<AbstractBrowserWindow> windows = app.getBrowserEngine().getBrowserWindowList();
    assertEquals(3, windows.size());
    AbstractBrowserWindow secondWindow = windows.get(1);
    AbstractBrowserWindow current = app.getCurrentBrowserWindow();

    browser_.get().findViewById(R.id.command_navigation).performClick();
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
    TabletTabView table = (TabletTabView) msn_.get().findViewById(R.id.tab_view);
    ProgramStart.idle();
    // All three windows sit on the selected page, in their order. The second one's close button
    // shrinks it away, and at the end of that animation MSN closes the window.
    WindowItemViewTablet tablePage = (WindowItemViewTablet) table.getSelectedView();
    tablePage.getWindowElement(1).findViewById(R.id.command_close).performClick();
    ProgramStart.idleFor(1000);
    assertEquals(2, app.getBrowserWindowCount());
    assertFalse(windows.contains(secondWindow));
    assertSame(current, app.getCurrentBrowserWindow());

    // The table is laid out anew for the window list that is left.
    tablePage = (WindowItemViewTablet) table.getSelectedView();
    touch(tablePage.getWindowElement(windows.indexOf(firstWindow)).getImageView());
    ProgramStart.idle();
    // MSN closes itself with its result, which the browser gets as it comes back to the front.
    assertTrue(msn_.get().isFinishing());
    ProgramStart.returnResult(msn_, browser_);
    assertSame(firstWindow, app.getCurrentBrowserWindow());
  }
}
