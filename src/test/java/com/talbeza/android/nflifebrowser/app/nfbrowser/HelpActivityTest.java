/*
 * Drives the program to Help the way a user would: it starts the browser on a page, picks the
 * preferences menu item, and then the help menu item, with handOver making each newly started
 * activity the current one. tearDown backs out in reverse. The tests check that the version
 * entry's summary is the installed versionName. They check that the FAQ and contact entries send
 * VIEW intents for their URL resources to BrowserActivity, which the running browser then loads.
 * They also check that the licence viewer shows the licence asset from its first line. entry and
 * click both find a list item by comparing its title with the wanted one.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.webkit.WebkitStores;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Help, opened from the settings screen's option menu (browser option menu, after the launcher and
 * the EULA): version, FAQ and contact pages in this browser, open-source licences.
 */
public class HelpActivityTest extends ProgramTest {
  private ActivityController<PreferenceActivity> prefs_;
  private ActivityController<HelpActivity> help_;

  @Before
  public void setUp() throws Exception {
    WebkitStores.reset();
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    shadowOf(browser_.get()).clickMenuItem(R.id.command_preferences);
    // Each handOver starts the activity that the previous one asked for, so the chain browser,
    // preferences, help must be built in this order.
    prefs_ = ProgramStart.handOver(browser_, PreferenceActivity.class);
    shadowOf(prefs_.get()).clickMenuItem(R.id.command_help);
    help_ = ProgramStart.handOver(prefs_, HelpActivity.class);
  }

  @After
  public void tearDown() {
    // Unwinds setUp in reverse order: help back to preferences first, then preferences back to the
    // browser.
    ProgramStart.back(help_, prefs_);
    ProgramStart.back(prefs_, browser_);
  }

  @Test
  public void showsVersionAndOpensFaqAndContactInThisBrowser() throws Exception {
    // versionName is read from the package manager, so the expected value follows whatever version
    // the build declares.
    String version = help_.get().getPackageManager().getPackageInfo(help_.get().getPackageName(), 0).versionName;
    assertEquals(version, entry(R.string.help_version).getSummary().toString());

    String[][] pages = {
      {str(R.string.help_faq), str(R.string.help_faq_url)},
      {str(R.string.help_contact), str(R.string.help_contact_url)},
    };
    for (String[] page : pages) {
      click(page[0]);
      // getNextStartedActivity removes the intent from the queue, so each pass of the loop sees
      // only the intent from its own click.
      Intent intent = shadowOf(help_.get()).getNextStartedActivity();
      assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(page[1], intent.getDataString());
      // the browser (one task, single instance) gets it and loads the page
      browser_.newIntent(intent);
      ProgramStart.idle();
      assertEquals(page[1], BrowserApp.getInstance().getCurrentBrowserWindow().getUrl());
    }
  }

  @Test
  public void showsTheOpenSourceLicences() throws Exception {
    click(str(R.string.help_license));
    ActivityController<OpenSourceLicenseViewerActivity> licences =
        ProgramStart.handOver(help_, OpenSourceLicenseViewerActivity.class);
    // Only the first line of the asset is compared; startsWith shows that the viewer displays the
    // file from its beginning.
    InputStream in = help_.get().getAssets().open("opensource_license.txt");
    String first = new Scanner(in, "UTF-8").nextLine();
    in.close();
    String shown = ((TextView) licences.get().findViewById(R.id.opensource_license)).getText().toString();
    assertTrue(shown.startsWith(first));
    ProgramStart.back(licences, help_);
  }

  /**
   * This is a linear scan of the adapter. String.valueOf turns a null title into "null" rather
   * than throwing, and no match fails the test with the title in the message.
   */
  private Preference entry(int titleId) {
    ListView list = help_.get().getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Preference p = (Preference) list.getAdapter().getItem(i);
      if (str(titleId).equals(String.valueOf(p.getTitle()))) {
        return p;
      }
    }
    throw new AssertionError("no entry " + str(titleId));
  }

  /** A tap on the help entry with this title. */
  private void click(String title) {
    ListView list = help_.get().getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // The index comes from the same adapter, so performItemClick taps the item whose title
      // matched.
      if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
        shadowOf(list).performItemClick(i);
        return;
      }
    }
    throw new AssertionError("no entry " + title);
  }
}
