/*
 * Broadcasts one scroll position to every registered listener, letting several SearchEngineView
 * instances share the same offset.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.ArrayList;
import java.util.List;

public class SearchEngineScrollPosition {
    public interface ISearchEngineScrollPositionSyncListener {
        void onSync(int scrollX, int scrollY);
    }

    private final List<ISearchEngineScrollPositionSyncListener> listeners_ = new ArrayList<SearchEngineScrollPosition.ISearchEngineScrollPositionSyncListener>();

    /**
     * Appends rather than replaces, so each call adds another listener and a listener added twice
     * is called twice.
     */
    public void setListener(ISearchEngineScrollPositionSyncListener listener) {
        listeners_.add(listener);
    }

    /**
     * The caller is included if it registered itself; SearchEngineView.sync therefore also
     * receives its own position back.
     */
    public void sync(int scrollX, int scrollY) {
        for (ISearchEngineScrollPositionSyncListener listener : listeners_) {
            listener.onSync(scrollX, scrollY);
        }
    }

}
