package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.nflifebrowser.lite.R;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user does on the MSN screen and its dialogs, for the tests of its jobs. MSN's three lists
 * are drawn by OpenGL, which draws nothing under Robolectric: a slide between the lists is reached
 * through the list surface's renderer as a finished slide leaves it, a tap on a list item through
 * the list's adapter (as the surface's tap handler calls it).
 */
final class MsnSteps {
  static final int HISTORY = 0;
  static final int BOOKMARKS = 1;
  static final int SCRAPBOOKS = 2;

  private MsnSteps() {
  }

  /** Slides MSN's list surface to list index (HISTORY, BOOKMARKS, SCRAPBOOKS): its command bar comes up. */
  static void showList(MsnActivity msn, int index) {
    ListSurfaceView surface = ReflectionHelpers.getField(msn, "surface_");
    ListRenderer renderer = ReflectionHelpers.getField(surface, "renderer_");
    renderer.setScrollX(index * msn.getResources().getDimension(R.dimen.msn_item_interval_x));
    ReflectionHelpers.callInstanceMethod(ListSurfaceView.class, surface, "updateCurrentListDrawer");
    ProgramStart.idle();
  }

  static HistoryAdapter historyList(MsnActivity msn) {
    return ReflectionHelpers.getField(msn, "historyAdapter_");
  }

  static BookmarkAdapter bookmarkList(MsnActivity msn) {
    return ReflectionHelpers.getField(msn, "bookmarkAdapter_");
  }

  static ScrapAdapter scrapbookList(MsnActivity msn) {
    return ReflectionHelpers.getField(msn, "scrapAdapter_");
  }

  /** The text of the latest MSN notification (a toast with its own view). */
  static String notification() {
    Toast toast = ShadowToast.getLatestToast();
    return toast == null ? null
        : ((TextView) toast.getView().findViewById(R.id.msn_notification_text)).getText().toString();
  }

  /** A finger put down on view and lifted there. */
  static void touch(View view) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    ProgramStart.idle();
  }

  /** The row of list showing text in its TextView textId (as the list's adapter makes it). */
  static View row(ListView list, int textId, String text) {
    ProgramStart.idle();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView label = (TextView) list.getChildAt(i).findViewById(textId);
      if (label != null && text.contentEquals(label.getText())) {
        return list.getChildAt(i);
      }
    }
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View view = list.getAdapter().getView(i, null, list);
      if (text.contentEquals(((TextView) view.findViewById(textId)).getText())) {
        return view;
      }
    }
    throw new AssertionError("no row " + text);
  }

  /** A tap on the check box of the row titled title (the edit lists of bookmarks and scrapbooks). */
  static void check(ListView rows, String title) {
    row(rows, R.id.bookmark_item_title, title).findViewById(R.id.bookmark_item_checkbox).performClick();
    ProgramStart.idle();
  }

  /** The texts of the rows of list, in order. */
  static String texts(ListView list, int textId) {
    StringBuilder texts = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View view = list.getAdapter().getView(i, null, list);
      texts.append(i == 0 ? "" : ", ").append(((TextView) view.findViewById(textId)).getText());
    }
    return texts.toString();
  }

  /** Chooses the entry showing text in a filter dialog (its rows take a touch on their cover). */
  static void choose(Dialog filter, String text) {
    touch(row((ListView) filter.findViewById(R.id.list), R.id.list_item_text, text).findViewById(R.id.list_item_cover));
  }
}
