package com.talbeza.android.nflifebrowser.app.nfbrowser;

import static com.talbeza.android.nflifebrowser.app.nfbrowser.PreferenceActivityTest.listRow;
import static com.talbeza.android.nflifebrowser.app.nfbrowser.PreferenceActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.webkit.WebkitStores;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Website settings: the sites with a remembered location decision or Web Storage data, reached
 * from the settings screen (browser option menu, after the launcher and the EULA).
 */
public class PreferenceWebsiteSettingsTest extends ProgramTest {
  private static final String ALLOWED = "http://maps.example";
  private static final String DENIED = "http://tracker.example";
  private static final String STORING = "http://mail.example";

  private final List<ActivityController<? extends Activity>> screens_ = new ArrayList<ActivityController<? extends Activity>>();

  @Before
  public void setUp() throws Exception {
    WebkitStores.reset();
    // what pages left behind: a location prompt answered with "remember", and stored data
    WebkitStores.LOCATION.put(ALLOWED, true);
    WebkitStores.LOCATION.put(DENIED, false);
    WebkitStores.STORAGE.put(STORING, 1100000L);
    browser_ = ProgramStart.start(ProgramStart.viewIntent(page("index.html")));
    screens_.add(browser_);
    shadowOf(top().get()).clickMenuItem(R.id.command_preferences);
    open(PreferenceActivity.class);
  }

  @After
  public void tearDown() {
    while (screens_.size() > 1) {
      back();
    }
  }

  @Test
  public void clearingTickedLocationDecisions() {
    tapRow(R.string.pref_content_website_settings);
    open(PreferenceWebsiteSettingsActivity.class);
    tapRow(R.string.websitesettings_geolocation);
    open(PreferenceGeoLocationActivity.class);

    ListView list = list();
    assertEquals(2, list.getAdapter().getCount());
    assertEquals(str(R.string.websitesettings_geolocation_allow), description(site(list, ALLOWED)));
    assertEquals(str(R.string.websitesettings_geolocation_dont_allow), description(site(list, DENIED)));
    Button clear = (Button) top().get().findViewById(R.id.website_settings_delete);
    // nothing ticked: nothing to clear
    assertFalse(clear.isEnabled());

    ((CheckBox) site(list, DENIED).findViewById(R.id.preference_item_checkbox)).performClick();
    assertTrue(clear.isEnabled());
    clear.performClick();
    ProgramStart.idle();
    assertEquals(1, WebkitStores.LOCATION.size());
    assertTrue(WebkitStores.LOCATION.containsKey(ALLOWED));
    assertEquals(1, list.getAdapter().getCount());
    assertFalse(clear.isEnabled());

    // the last one: back on website settings, "Location access" can no longer be chosen
    ((CheckBox) site(list, ALLOWED).findViewById(R.id.preference_item_checkbox)).performClick();
    clear.performClick();
    back();
    assertTrue(WebkitStores.LOCATION.isEmpty());
    tapRow(R.string.websitesettings_geolocation);
    assertEquals(null, shadowOf(top().get()).getNextStartedActivity());
  }

  @Test
  public void deletingASitesWebStorage() {
    tapRow(R.string.pref_content_website_settings);
    open(PreferenceWebsiteSettingsActivity.class);
    tapRow(R.string.websitesettings_webdatabase);
    open(PreferenceWebDatabaseActivity.class);

    ListView list = list();
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("1.1" + str(R.string.webdatabase_stored), description(site(list, STORING)));
    ((CheckBox) site(list, STORING).findViewById(R.id.preference_item_checkbox)).performClick();
    top().get().findViewById(R.id.website_settings_delete).performClick();
    ProgramStart.idle();
    assertTrue(WebkitStores.STORAGE.isEmpty());
    assertEquals(0, list.getAdapter().getCount());
    back();
    tapRow(R.string.websitesettings_webdatabase);
    assertEquals(null, shadowOf(top().get()).getNextStartedActivity());
  }

  @Test
  public void clearingAllLocationDecisionsAfterOk() {
    // a mistake first: Cancel keeps every decision
    tapRow(R.string.preference_clear_all_location);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(str(R.string.preference_clear_all_location_message), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ProgramStart.idle();
    assertEquals(2, WebkitStores.LOCATION.size());

    tapRow(R.string.preference_clear_all_location);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ProgramStart.idle();
    assertTrue(WebkitStores.LOCATION.isEmpty());
  }

  // ---- what the user does ----

  private ActivityController<? extends Activity> top() {
    return screens_.get(screens_.size() - 1);
  }

  /** Starts what the top screen started, as the system would; answers to its queries arrive. */
  private <T extends Activity> void open(Class<T> type) {
    screens_.add(ProgramStart.handOver(top(), type));
    ProgramStart.idle();
  }

  /** Back: the top screen finishes and the one below comes to the front again. */
  private void back() {
    ProgramStart.back(screens_.remove(screens_.size() - 1), top());
  }

  private ListView list() {
    return (ListView) top().get().findViewById(R.id.list);
  }

  /** A finger put down on the settings row showing the text, and lifted. */
  private void tapRow(int textId) {
    tap(listRow(list(), str(textId)));
  }

  /** The row of a site (drawn as the list draws it; answers to its queries arrive). */
  private static View site(ListView list, String origin) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      ProgramStart.idle();
      if (origin.equals(((TextView) row.findViewById(R.id.preference_item_title)).getText().toString())) {
        return row;
      }
    }
    throw new AssertionError("no site " + origin);
  }

  private static String description(View row) {
    return ((TextView) row.findViewById(R.id.preference_item_description)).getText().toString();
  }
}
