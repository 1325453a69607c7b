package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The phone's window strip in the MSN screen (SmartTabView over WindowView).
 */
public class SmartTabViewTest extends ProgramTest {
  @Test
  public void tappingAWindowInTheStripSelectsItInTheBrowser() {
    String first = page("index.html");
    String second = page("page2.html");
    browser_ = ProgramStart.start(ProgramStart.viewIntent(first));
    BrowserApp app = BrowserApp.getInstance();
    AbstractBrowserWindow firstWindow = app.getCurrentBrowserWindow();
    // A second page handed to the running browser opens a second window, which becomes current.
    ActivityController<NFLifeBrowserActivity> launcher = ProgramStart.launch(ProgramStart.viewIntent(second));
    Intent next = ProgramStart.awaitNextStartedActivity(launcher.get());
    ProgramStart.finish(launcher);
    browser_.newIntent(next);
    ProgramStart.idleFor(10);
    assertEquals(2, app.getBrowserWindowCount());
    assertEquals(second, app.getCurrentBrowserWindow().getUrl());

    browser_.get().findViewById(R.id.command_navigation).performClick();
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
    WindowView strip = (WindowView) msn_.get().findViewById(R.id.gallery);
    int firstLocation = app.getBrowserEngine().getBrowserWindowList().indexOf(firstWindow);
    // Adapter position 0 is the search item; window location n is shown at position n + 1.
    tap(strip, firstLocation + 1);

    // MSN closes itself with its result, which the browser gets as it comes back to the front.
    assertTrue(msn_.get().isFinishing());
    ProgramStart.returnResult(msn_, browser_);
    assertSame(firstWindow, app.getCurrentBrowserWindow());
  }

  /** Taps the item at adapter position in the strip, as a finger would. */
  private static void tap(WindowView strip, int position) {
    ProgramStart.idle();
    View item = strip.getChildAt(position - strip.getFirstVisiblePosition());
    // The strip shows its neighbours only in part: tap the middle of what is visible.
    touch(item);
    // The strip then scrolls the item to its centre; let the time of that animation pass.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    ProgramStart.idle();
  }
}
