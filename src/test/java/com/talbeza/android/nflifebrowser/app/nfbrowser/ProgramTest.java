package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.nflifebrowser.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests of jobs started as the program starts share: the stand-in server the program's
 * addresses point at, and the screens a test starts. After each test the screens are ended as the
 * system ends them (those in opened_ latest first, then MSN, then the browser screen) and the
 * stand-in stops. JUnit runs this class's @Before before, and its @After after, a subclass's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStatusBar.class)
public abstract class ProgramTest {
  protected StandInServer server_;
  /** The browser screen, once the test started the program. */
  protected ActivityController<BrowserActivity> browser_;
  /** The MSN screen, once the test started it. */
  protected ActivityController<MsnActivity> msn_;
  /** Other screens the test started (see start). */
  protected final List<ActivityController<? extends Activity>> opened_ =
      new ArrayList<ActivityController<? extends Activity>>();

  @Before
  public final void startStandIn() throws Exception {
    server_ = newServer();
    server_.pointAppAtMe();
  }

  @After
  public final void endScreens() {
    for (int i = opened_.size() - 1; i >= 0; i--) {
      ProgramStart.finish(opened_.get(i));
    }
    if (msn_ != null) {
      ProgramStart.finish(msn_);
    }
    if (browser_ != null) {
      ProgramStart.finish(browser_);
    }
    server_.stop();
  }

  /** The stand-in for a test: it serves stubs/www. */
  protected StandInServer newServer() throws Exception {
    return StandInServer.start();
  }

  /** The stand-in's address of the page name. */
  protected String page(String name) {
    return server_.baseUrl() + name;
  }

  /** Starts the program from the launcher; the browser opens MSN, which is started as the system would. */
  protected void startToMsn() {
    browser_ = ProgramStart.start();
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
  }

  /** Starts an activity with intent as the system would (e.g. from a notification). */
  protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    opened_.add(controller);
    return controller;
  }

  /**
   * The error dialog a worker thread asks for: the application is asked to start type with action,
   * which shows title and message; its OK ends the activity.
   */
  protected <T extends Activity> void answerErrorDialog(Class<T> type, String action, int title, int message,
      long timeoutMs) {
    final Application app = ProgramStart.application();
    final Intent[] started = new Intent[1];
    ProgramStart.await(timeoutMs, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(action, started[0].getAction());
    ActivityController<T> support = start(type, started[0]);
    AlertDialog error = latestAlert();
    assertEquals(app.getString(title), shadowOf(error).getTitle().toString());
    assertEquals(app.getString(message), shadowOf(error).getMessage().toString());
    error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    assertTrue(support.get().isFinishing());
  }

  /** The latest dialog, which must be a showing AlertDialog. */
  protected static AlertDialog latestAlert() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    assertTrue(dialog.isShowing());
    return dialog;
  }

  protected static ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) ProgramStart.application().getSystemService(Context.NOTIFICATION_SERVICE));
  }

  protected static String str(int id) {
    return ProgramStart.application().getString(id);
  }

  /** Touches the middle of what is visible of view, as a finger would (down, then up 50 ms later). */
  protected static void touch(View view) {
    Rect visible = new Rect();
    view.getGlobalVisibleRect(visible);
    float x = visible.exactCenterX();
    float y = visible.exactCenterY();
    View root = view.getRootView();
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The first view under root (root included) that is a type, or null. */
  protected static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
