/*
 * Wraps the platform's process-wide GeolocationPermissions store behind the app's
 * IGeolocationPermissions interface, so browser code needs no android.webkit types. clear and
 * clearAll are forwarded directly. The two queries wrap the app's callback in a platform
 * ValueCallback that just relays the value when the platform delivers it, so callers get no result
 * on return.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import com.talbeza.android.nflifebrowser.browser.BrowserValueCallback;
import com.talbeza.android.nflifebrowser.browser.IGeolocationPermissions;

import java.util.Set;

public class BrowserGeolocationPermissions implements IGeolocationPermissions {
    private GeolocationPermissions permissions_;

    public BrowserGeolocationPermissions() {
        // The singleton is fetched once, so all instances share the same permission store.
        permissions_ = GeolocationPermissions.getInstance();
    }

    @Override
    public void clear(String origin) {
        permissions_.clear(origin);
    }

    @Override
    public void clearAll() {
        permissions_.clearAll();
    }

    @Override
    public void getAllowed(String origin, final BrowserValueCallback<Boolean> callback) {
        // The anonymous callback captures the final app callback and passes the value through
        // unchanged.
        permissions_.getAllowed(origin, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                callback.onReceiveValue(value);
            }
        });
    }

    @Override
    public void getOrigins(final BrowserValueCallback<Set<String>> callback) {
        permissions_.getOrigins(new ValueCallback<Set<String>>() {
            @Override
            public void onReceiveValue(Set<String> value) {
                callback.onReceiveValue(value);
            }
        });
    }
}
