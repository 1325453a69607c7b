package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example: does the Android system's part under Robolectric and prints what the screen
 * shows. It builds the launcher intent (or, with -Dlaunch.url=URL, a VIEW intent for URL), starts
 * NFLifeBrowserActivity, and starts each activity that one starts, as the system would. The buttons
 * named in -Dlaunch.press (comma-separated labels, e.g. Agree) are pressed in turn, as a user would.
 * The servers the program calls at start point at the local stand-in (stubs/).
 * <p>
 * Run: mvn -q test -Dtest=Launcher -Dlaunch.press=Agree [-Dlaunch.url=http://example.com/]
 * (its name ends in no "Test", so a plain mvn test does not run it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStatusBar.class)
public class Launcher {
  /** How long a start may take on worker threads (the migration) before the screen is printed. */
  private static final long SETTLE_MS = 3000;

  private final List<ActivityController<? extends Activity>> started_ =
      new ArrayList<ActivityController<? extends Activity>>();

  @Test
  public void launch() throws Exception {
    StandInServer server = StandInServer.start();
    server.pointAppAtMe();
    try {
      String url = System.getProperty("launch.url", "");
      Intent intent = url.length() > 0 ? ProgramStart.viewIntent(url) : ProgramStart.launcherIntent();
      System.out.println("> start " + intent);
      started_.add(ProgramStart.launch(intent));
      followStarts();
      printScreen();
      String press = System.getProperty("launch.press", "");
      for (String label : press.split(",")) {
        if (label.trim().length() == 0) {
          continue;
        }
        System.out.println("> press " + label.trim());
        if (!press(label.trim())) {
          System.out.println("  (no showing button \"" + label.trim() + "\")");
          continue;
        }
        followStarts();
        printScreen();
      }
    } finally {
      for (int i = started_.size() - 1; i >= 0; i--) {
        ProgramStart.finish(started_.get(i));
      }
      server.stop();
    }
  }

  /** Starts, as the system would, each activity the top one starts (waiting for worker threads). */
  @SuppressWarnings("unchecked")
  private void followStarts() throws Exception {
    long end = System.currentTimeMillis() + SETTLE_MS;
    while (System.currentTimeMillis() < end) {
      ProgramStart.idle();
      ActivityController<? extends Activity> top = started_.get(started_.size() - 1);
      Intent next = shadowOf(top.get()).getNextStartedActivity();
      if (next == null) {
        Thread.sleep(10);
        continue;
      }
      System.out.println("> " + top.get().getClass().getSimpleName() + " started " + next);
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
      top.pause();
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
      top.stop();
      if (top.get().isFinishing()) {
        top.destroy();
        started_.remove(top);
      }
      started_.add(controller);
      end = System.currentTimeMillis() + SETTLE_MS;
    }
  }

  private boolean press(String label) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog instanceof AlertDialog && dialog.isShowing()) {
      int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
      for (int w : which) {
        Button button = ((AlertDialog) dialog).getButton(w);
        if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
          button.performClick();
          return true;
        }
      }
    }
    return false;
  }

  /** The texts of the TextViews in view, in layout order. */
  private static StringBuilder texts(View view, StringBuilder out) {
    if (view instanceof TextView && !(view instanceof Button)) {
      out.append(((TextView) view).getText()).append(' ');
    } else if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts(group.getChildAt(i), out);
      }
    }
    return out;
  }

  private static String abbreviate(String text) {
    text = text.replaceAll("\\s+", " ").trim();
    return text.length() > 160 ? text.substring(0, 160) + "..." : text;
  }

  private void printScreen() {
    Activity top = started_.get(started_.size() - 1).get();
    System.out.println("screen:");
    System.out.println("  activity: " + top.getClass().getName());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      if (dialog instanceof AlertDialog) {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        System.out.println("  dialog: " + shadow.getTitle());
        if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
          System.out.println("    message: " + shadow.getMessage());
        } else if (shadow.getView() != null) {
          System.out.println("    text: " + abbreviate(texts(shadow.getView(), new StringBuilder()).toString()));
        }
        StringBuilder buttons = new StringBuilder();
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int w : which) {
          Button button = ((AlertDialog) dialog).getButton(w);
          if (button != null && button.getVisibility() == View.VISIBLE) {
            buttons.append(" [").append(button.getText()).append("]");
          }
        }
        System.out.println("    buttons:" + buttons);
      } else {
        System.out.println("  dialog: " + dialog.getClass().getName());
      }
    }
    if (top instanceof BrowserActivity) {
      TextView title = (TextView) top.findViewById(R.id.title_name);
      System.out.println("  title bar: " + (title != null ? title.getText() : ""));
      System.out.println("  url: " + BrowserApp.getInstance().getCurrentBrowserWindow().getUrl());
      System.out.println("  windows: " + BrowserApp.getInstance().getBrowserWindowCount());
    }
  }
}
