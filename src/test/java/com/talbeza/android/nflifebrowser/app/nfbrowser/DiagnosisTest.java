package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbeza.android.nflifebrowser.stubs.StandInServer;
import com.talbeza.android.nflifebrowser.util.Uuid;

import org.junit.Test;

/**
 * The diagnosis report the launch sends (NFLifeBrowserActivity → Diagnosis), against the stand-in.
 */
public class DiagnosisTest extends ProgramTest {
  @Test
  public void firstLaunchSendsTheDiagnosisOnceAndTheNextLaunchSendsNothing() throws Exception {
    browser_ = ProgramStart.start();
    // Waiting on the saved baseline, not on the post count, means the server has already answered
    // before the post is inspected.
    ProgramStart.await(() -> baselineSaved());
    assertEquals(1, server_.posts("browser_diagnoses").size());
    StandInServer.Post post = server_.posts("browser_diagnoses").get(0);
    assertEquals("application/xml", post.contentType);
    String xml = post.bodyText();
    assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<diagnosis version=\"4\">"));
    assertTrue(xml, xml.contains("<id>" + Uuid.getInstance().getUuid() + "</id>"));
    assertTrue(xml, xml.contains("<trigger>firstLaunch</trigger>"));
    assertTrue(xml, xml.contains("<package>" + ProgramStart.application().getPackageName() + "</package>"));
    // A first launch has no earlier launch to report.
    assertTrue(xml, !xml.contains("<previous-launch>"));

    relaunch();
    // A send would have started before the hand-over; give it time to reach the server.
    Thread.sleep(1000);
    assertEquals(1, server_.posts("browser_diagnoses").size());
    // Across both launches there is still a single login request.
    assertEquals(1, count("POST /ad/ad_account_session"));
  }

  @Test
  public void aFailedSendIsSentAgainAtTheNextLaunch() throws Exception {
    String diagnosis = System.getProperty("nflife.url.diagnosis");
    // The stand-in answers 404 under any other path.
    System.setProperty("nflife.url.diagnosis", server_.baseUrl() + "missing/");
    browser_ = ProgramStart.start();
    ProgramStart.await(() -> count("POST /missing/browser_diagnoses") == 1);
    // The pause gives a late preferences write time to happen, so the absent key really means
    // nothing was saved.
    Thread.sleep(200);
    assertTrue(!baselineSaved());

    // The property is restored before the relaunch so the retried send reaches the path that
    // succeeds.
    System.setProperty("nflife.url.diagnosis", diagnosis);
    relaunch();
    ProgramStart.await(() -> baselineSaved());
    assertEquals(1, server_.posts("browser_diagnoses").size());
    assertTrue(server_.posts("browser_diagnoses").get(0).bodyText().contains("<trigger>firstLaunch</trigger>"));
  }

  @Test
  public void aRefusedLoginPostsNoDiagnosis() throws Exception {
    System.setProperty("nflife.url.ads", server_.baseUrl() + "missing/");
    browser_ = ProgramStart.start();
    ProgramStart.await(() -> count("POST /missing/ad_account_session") == 1);
    Thread.sleep(200);
    assertEquals(0, server_.posts("browser_diagnoses").size());
    assertTrue(!baselineSaved());
  }

  /** The next launch: the browser is closed and the launcher started again (EULA already agreed). */
  private void relaunch() {
    ProgramStart.finish(browser_);
    browser_ = ProgramStart.start();
  }

  /** The baseline Diagnosis keeps after a send the server took. */
  private static boolean baselineSaved() {
    SharedPreferences preferences = ProgramStart.application().getSharedPreferences(
        "com.talbeza.android.nflifebrowser_diagnosis_preferences", Context.MODE_PRIVATE);
    return preferences.contains("build_version_release");
  }

  private int count(String request) {
    int n = 0;
    for (String r : server_.requests()) {
      if (r.equals(request)) {
        n++;
      }
    }
    return n;
  }}
