/*
 * Wraps the platform WebStorage singleton behind the app's IWebStorage interface. Deletions are
 * forwarded directly. The origin and usage queries wrap the app's callback in a platform
 * ValueCallback that relays the result whenever the platform delivers it, so callers must not
 * expect the value on return.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import com.talbeza.android.nflifebrowser.browser.BrowserValueCallback;
import com.talbeza.android.nflifebrowser.browser.IWebStorage;

import java.util.Map;

public class BrowserWebStorage implements IWebStorage {
    private WebStorage webStorage_;

    public BrowserWebStorage() {
        webStorage_ = WebStorage.getInstance();
    }

    @Override
    public void deleteOrigin(String origin) {
        webStorage_.deleteOrigin(origin);
    }

    @Override
    public void getOrigins(final BrowserValueCallback<Map> callback) {
        // The raw Map is passed through without copying or converting its entries.
        webStorage_.getOrigins(new ValueCallback<Map>() {
            @Override
            public void onReceiveValue(Map value) {
                callback.onReceiveValue(value);
            }
        });
    }

    @Override
    public void getUsageForOrigin(String origin, final BrowserValueCallback<Long> callback) {
        webStorage_.getUsageForOrigin(origin, new ValueCallback<Long>() {
            @Override
            public void onReceiveValue(Long value) {
                callback.onReceiveValue(value);
            }
        });
    }

    @Override
    public void deleteAllData() {
        // Removes stored data for all origins, not just one as deleteOrigin does.
        webStorage_.deleteAllData();
    }
}
