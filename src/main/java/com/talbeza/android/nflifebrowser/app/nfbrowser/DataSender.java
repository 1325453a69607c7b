package com.talbeza.android.nflifebrowser.app.nfbrowser;

import com.talbeza.android.nflifebrowser.util.Log;

/**
 * Usage recorder handed out by {@link BrowserActivity#getDataSender()}.
 * It stands in for a usage-statistics service, which is not rebuilt: each user action and each
 * configuration change is only recorded through the project's Log. Nothing is sent and nothing
 * blocks, so every method may be called on the UI thread, with or without a BrowserActivity.
 */
class DataSender {
  private static final String LOGTAG = "nfb";

  /**
   * Records a user action, e.g. "msn-search-key" or "dfsearch-execute".
   */
  void onUserAction(String action) {
    Log.i(LOGTAG, "user action: " + action);
  }

  /**
   * Records a user action with a value, e.g. the 1-based rank of a hot-topic keyword.
   */
  void onUserAction(String action, int value) {
    Log.i(LOGTAG, "user action: " + action + " " + value);
  }

  /**
   * Records a configuration change of the application (e.g. a rotation).
   */
  void onConfigurationChanged() {
    Log.i(LOGTAG, "configuration changed");
  }
}
