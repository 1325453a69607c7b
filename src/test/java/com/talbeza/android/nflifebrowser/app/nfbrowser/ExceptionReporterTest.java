package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Crash reporting: the report written on an uncaught exception, and the prompt at the next start
 * that sends it to the stand-in or drops it.
 */
public class ExceptionReporterTest extends ProgramTest {
  private Thread.UncaughtExceptionHandler previousHandler_;

  @Before
  public void setUp() throws Exception {
    previousHandler_ = Thread.getDefaultUncaughtExceptionHandler();
    // As in a new process: only the platform's handler (which would end the process) is installed.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
  }

  @After
  public void tearDown() {
    Thread.setDefaultUncaughtExceptionHandler(previousHandler_);
  }

  @Test
  public void sendWithAddressAndCommentPostsTheReportAndRemovesIt() throws Exception {
    File report = crashAndStartAgain();
    byte[] written = Files.readAllBytes(report.toPath());
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(ProgramStart.application().getString(R.string.crashreport_message),
        shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();

    AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
    String from = "user@example.com";
    String comment = "It stopped while\nloading a page.";
    ((EditText) input.findViewById(R.id.crashreport_email)).setText(from);
    ((EditText) input.findViewById(R.id.crashreport_comment)).setText(comment);
    input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();

    ProgramStart.await(() -> !report.exists() && !server_.posts("browser_failures").isEmpty());
    assertEquals(1, server_.posts("browser_failures").size());
    StandInServer.Post post = server_.posts("browser_failures").get(0);
    assertEquals("application/xml", post.contentType);
    // Base64 without line breaks, of the text in the platform's charset.
    assertEquals(Base64.getEncoder().encodeToString(from.getBytes()), post.xFrom);
    assertEquals(Base64.getEncoder().encodeToString(comment.getBytes()), post.xComment);
    assertArrayEquals(written, post.body);
  }

  @Test
  public void declineRemovesTheReportWithoutSending() throws Exception {
    File report = crashAndStartAgain();
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();

    assertFalse(report.exists());
    Thread.sleep(200);
    assertTrue(server_.posts("browser_failures").isEmpty());
    // The start goes on: the browser shows its home screen.
    assertEquals(MsnActivity.class.getName(),
        shadowOf(browser_.get()).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Starts the program, lets a thread die of an uncaught exception, checks the report file, and
   * starts the program again (the crash prompt is then showing).
   */
  private File crashAndStartAgain() throws Exception {
    browser_ = ProgramStart.start();
    File report = new File(ProgramStart.application().getFilesDir(), "crashreport.xml");
    assertFalse(report.exists());
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("crash for the report");
    });
    crashing.start();
    crashing.join();
    String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<bugreport>") && xml.contains("java.lang.IllegalStateException")
        && xml.endsWith("</bugreport>"));

    ProgramStart.finish(browser_);
    browser_ = ProgramStart.start();
    assertTrue(report.exists());
    return report;
  }
}
