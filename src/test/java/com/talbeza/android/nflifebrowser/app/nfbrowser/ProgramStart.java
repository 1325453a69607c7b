package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program as the system does, for tests and the start example: the launcher's (or a
 * VIEW) intent goes to NFLifeBrowserActivity, the EULA's Agree button is clicked, and the activity
 * it hands its intent on to is started with that intent while the launcher is stopped.
 * <p>
 * The servers the start may reach (diagnosis) must point at the stand-in before {@link #start}
 * (StandInServer.pointAppAtMe()); it refuses to run otherwise.
 */
public final class ProgramStart {
  /** Longest wait for the migration (a worker thread) before the hand-over. */
  private static final long TIMEOUT_MS = 20000;
  /** Longest wait of {@link #await(BooleanSupplier)}. */
  public static final long WAIT_MS = 10000;

  private ProgramStart() {
  }

  /** The intent the launcher sends: MAIN/LAUNCHER to NFLifeBrowserActivity, in a new task. */
  public static Intent launcherIntent() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setClassName(RuntimeEnvironment.getApplication(), NFLifeBrowserActivity.class.getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    return intent;
  }

  /** The intent another application sends to view url (resolved to NFLifeBrowserActivity). */
  public static Intent viewIntent(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setClassName(RuntimeEnvironment.getApplication(), NFLifeBrowserActivity.class.getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /** Launches the program and agrees to the EULA; returns the browser screen (resumed). */
  public static ActivityController<BrowserActivity> start() {
    return start(launcherIntent());
  }

  /** As {@link #start()}, with the given intent to NFLifeBrowserActivity. */
  public static ActivityController<BrowserActivity> start(Intent intent) {
    ActivityController<NFLifeBrowserActivity> launcher = launch(intent);
    AlertDialog eula = eulaDialog();
    if (eula != null) {
      eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
    return handOver(launcher, BrowserActivity.class);
  }

  /** Starts NFLifeBrowserActivity with intent (the EULA shows when it was not yet agreed to). */
  public static ActivityController<NFLifeBrowserActivity> launch(Intent intent) {
    String diagnosis = System.getProperty("nflife.url.diagnosis", "");
    if (!diagnosis.startsWith("http://127.0.0.1:")) {
      throw new IllegalStateException("point the servers at the stand-in first (StandInServer.pointAppAtMe())");
    }
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    return Robolectric.buildActivity(NFLifeBrowserActivity.class, intent).setup();
  }

  /**
   * The device's media store, as it serves an app that targets SDK 10: it takes the path of a file
   * the app wrote (column _data) and answers with the new row's URI.
   */
  public static class MediaStoreProvider extends ContentProvider {
    private long rows_ = 0;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return ContentUris.withAppendedId(uri, ++rows_);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }
  }

  /** The EULA dialog when it is showing, else null. */
  public static AlertDialog eulaDialog() {
    if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      String agree = RuntimeEnvironment.getApplication().getString(
          com.talbeza.android.nflifebrowser.lite.R.string.eula_button_agree);
      if (dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
          && agree.contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
        return dialog;
      }
    }
    return null;
  }

  /**
   * Waits for the activity that {@code from} starts next and starts it as the system would:
   * {@code from} is paused, the next one created and resumed with the intent it was given, then
   * {@code from} is stopped (and destroyed when it finished).
   */
  public static <T extends Activity> ActivityController<T> handOver(ActivityController<? extends Activity> from,
      Class<T> type) {
    Intent next = awaitNextStartedActivity(from.get());
    if (!type.getName().equals(next.getComponent().getClassName())) {
      throw new IllegalStateException("started " + next.getComponent().getClassName() + ", not " + type.getName());
    }
    from.pause();
    ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
    from.stop();
    if (from.get().isFinishing()) {
      from.destroy();
    }
    return controller;
  }

  /** The next intent {@code activity} started, waiting for worker threads (e.g. the migration). */
  public static Intent awaitNextStartedActivity(Activity activity) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(activity).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException(activity.getClass().getSimpleName() + " started no activity");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Back on {@code leaving}: it finishes, and {@code below} comes to the front again, as the
   * system does.
   */
  public static void back(ActivityController<? extends Activity> leaving,
      ActivityController<? extends Activity> below) {
    leaving.get().onBackPressed();
    comeBack(leaving, below, false);
  }

  /**
   * {@code leaving}, which {@code below} started for a result, has finished: {@code below} comes
   * to the front again and gets the result before it resumes, as the system delivers it.
   */
  public static void returnResult(ActivityController<? extends Activity> leaving,
      ActivityController<? extends Activity> below) {
    comeBack(leaving, below, true);
  }

  private static void comeBack(ActivityController<? extends Activity> leaving,
      ActivityController<? extends Activity> below, boolean withResult) {
    Activity activity = leaving.get();
    assertTrue(activity.getClass().getSimpleName() + " did not finish", activity.isFinishing());
    leaving.pause();
    below.restart();
    if (withResult) {
      shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
          shadowOf(activity).getResultIntent());
    }
    below.resume();
    leaving.stop().destroy();
    idle();
  }

  /**
   * Ends an activity as the system does when its task goes away: pause (if resumed), stop (if
   * started), destroy.
   */
  public static void finish(ActivityController<? extends Activity> controller) {
    Activity activity = controller.get();
    if (activity.isDestroyed()) {
      return;
    }
    if (ReflectionHelpers.<Boolean>getField(activity, "mResumed")) {
      controller.pause();
    }
    if (!ReflectionHelpers.<Boolean>getField(activity, "mStopped")) {
      controller.stop();
    }
    controller.destroy();
  }

  /** Runs what is due on the main thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets ms pass on the main thread's clock and runs what falls due (e.g. the engine's 1 ms event dispatch). */
  public static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
  }

  /** Waits, running the main looper, until condition holds (work on other threads), at most WAIT_MS. */
  public static void await(BooleanSupplier condition) {
    await(WAIT_MS, condition);
  }

  /** As {@link #await(BooleanSupplier)}, at most timeoutMs. */
  public static void await(long timeoutMs, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The application, for convenience. */
  public static Application application() {
    return RuntimeEnvironment.getApplication();
  }
}
