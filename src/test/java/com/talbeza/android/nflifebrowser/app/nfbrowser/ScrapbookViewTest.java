package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nflifebrowser.lite.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A scrapbook in ScrapbookActivity: its view (ScrapbookView on OmnidirectionalScrollView) scrolls
 * on both axes, and a scrap dragged in edit mode moves and is saved.
 */
public class ScrapbookViewTest extends ProgramTest {
  @Test
  public void anOpenedScrapbookScrollsBothWaysAndADraggedScrapIsSaved() {
    // No URL: the browser opens the multi-site navigation, which lists the scrapbooks.
    browser_ = ProgramStart.start();
    ScrapManager manager = ScrapManager.getInstance();
    int book = (int) manager.createScrapbook("book");
    Bitmap image = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.RED);
    int scrap = (int) manager.createScrap(image, "page", page("index.html"));
    ContentValues values = new ContentValues();
    values.put("scrapbook", book);
    values.put("x", 150);
    values.put("y", 150);
    manager.updateScrap(scrap, values);
    msn_ = ProgramStart.handOver(browser_, MsnActivity.class);
    // A tap on the scrapbook in MSN's list (drawn by OpenGL, which Robolectric lacks) reaches the
    // list's adapter.
    ((MsnActivity.IMsnAdapter) ReflectionHelpers.getField(msn_.get(), "scrapAdapter_")).onTap(0, false);
    ActivityController<ScrapbookActivity> scrapbook = ProgramStart.handOver(msn_, ScrapbookActivity.class);
    ProgramStart.idleFor(200);
    ScrapbookView view = (ScrapbookView) scrapbook.get().findViewById(R.id.scrapbook_view);
    // Portrait: the content is as wide as the long display side and starts centred.
    int startX = (view.getChildAt(0).getWidth() - view.getWidth()) / 2;
    assertEquals(startX, view.getScrollX());
    assertEquals(0, view.getScrollY());

    // A drag on the paper (right of the scrap) scrolls on both axes.
    drag(view, 250, 200, -60, -80);
    assertEquals(startX + 60, view.getScrollX());
    assertEquals(80, view.getScrollY());
    // Never past the content.
    drag(view, 250, 200, 0, -1000);
    assertEquals(view.getChildAt(0).getHeight() - view.getHeight(), view.getScrollY());

    // In edit mode a scrap follows the finger; leaving the screen saves its place.
    scrapbook.get().findViewById(R.id.scrapbook_commandbar_scraps).performClick();
    int x = 150 - view.getScrollX() + 50;
    int y = 150 - view.getScrollY() + 80;
    drag(view, x, y, 40, 60);
    ProgramStart.finish(scrapbook);
    ScrapData saved = manager.getScrapDataById(scrap);
    assertEquals(190, saved.getX());
    assertEquals(210, saved.getY());
  }

  /** Drags a finger from (x, y) in view by (dx, dy), in two moves. */
  private static void drag(View view, int x, int y, int dx, int dy) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float fromX = at[0] + x;
    float fromY = at[1] + y;
    View root = view.getRootView();
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, fromX + dx / 2f, fromY + dy / 2f, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, fromX + dx, fromY + dy, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, fromX + dx, fromY + dy, 0));
    ProgramStart.idle();
  }
}
