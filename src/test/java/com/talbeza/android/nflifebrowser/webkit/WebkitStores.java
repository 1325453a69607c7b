/*
 * Shadows for the WebView's geolocation, Web Storage, icon and credential/form stores, all backed
 * by static fields, so every instance and every test in the same JVM sees the same data until
 * reset() runs. Calls that take a ValueCallback post their answer to the main looper, so the
 * callback runs only after the caller returns and the looper is idled. Each getInstance builds a
 * fresh object, but since state lives in the statics, instances always agree.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-ins for the stores the platform's WebView provider keeps (no provider exists under
 * Robolectric: GeolocationPermissions/WebIconDatabase.getInstance() throw, WebStorage is a no-op).
 * Each holds its data in memory, answers asynchronously on the main looper as the platform does,
 * and is emptied by {@link #reset()}. Register them with
 * {@code @Config(shadows = {WebkitStores.Geolocation.class, ...})}.
 */
public final class WebkitStores {
    /** origin -> allowed, the decisions a page's location prompt remembered. */
    public static final Map<String, Boolean> LOCATION = new TreeMap<String, Boolean>();
    /** origin -> bytes of Web Storage / database data. */
    public static final Map<String, Long> STORAGE = new TreeMap<String, Long>();
    /** host -> {user, password} saved by an HTTP authentication. */
    public static final Map<String, String[]> HTTP_AUTH = new HashMap<String, String[]>();
    /**
     * Tests set this to make hasFormData report true; clearFormData sets it back to false.
     */
    public static boolean formData = false;
    /**
     * Counts calls to removeAllIcons on any instance from Icons.getInstance.
     */
    public static int iconClears = 0;

    private WebkitStores() {
    }

    /**
     * Empties all five statics; without it, origins, credentials and counters carry over from the
     * previous test.
     */
    public static void reset() {
        LOCATION.clear();
        STORAGE.clear();
        HTTP_AUTH.clear();
        formData = false;
        iconClears = 0;
    }

    /**
     * The value is captured when the call is made, not when the posted runnable runs.
     */
    private static <T> void answer(final ValueCallback<T> callback, final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveValue(value);
            }
        });
    }

    @Implements(GeolocationPermissions.class)
    public static class Geolocation {
        @Implementation
        protected static GeolocationPermissions getInstance() {
            return new GeolocationPermissions();
        }

        @Implementation
        protected void getOrigins(ValueCallback<java.util.Set<String>> callback) {
            // The keys are copied into a new set at call time, so changes to LOCATION before the
            // looper runs are not seen by the callback.
            answer(callback, (java.util.Set<String>)new HashSet<String>(LOCATION.keySet()));
        }

        @Implementation
        protected void getAllowed(String origin, ValueCallback<Boolean> callback) {
            // An origin with no remembered decision answers null, not false.
            answer(callback, LOCATION.get(origin));
        }

        @Implementation
        protected void clear(String origin) {
            LOCATION.remove(origin);
        }

        @Implementation
        protected void allow(String origin) {
            // Only true is ever stored here; a false entry comes only from a test writing LOCATION
            // directly.
            LOCATION.put(origin, true);
        }

        @Implementation
        protected void clearAll() {
            LOCATION.clear();
        }
    }

    @Implements(WebStorage.class)
    public static class Storage {
        @Implementation
        protected static WebStorage getInstance() {
            return new WebStorage();
        }

        @Implementation
        protected void getOrigins(ValueCallback<Map> callback) {
            Map<String, WebStorage.Origin> origins = new HashMap<String, WebStorage.Origin>();
            for (Map.Entry<String, Long> e : STORAGE.entrySet()) {
                // Each Origin is built through reflection with 0 as the second argument and the
                // stored byte count as the third.
                origins.put(e.getKey(), ReflectionHelpers.callConstructor(WebStorage.Origin.class,
                        ClassParameter.from(String.class, e.getKey()),
                        ClassParameter.from(long.class, 0L),
                        ClassParameter.from(long.class, e.getValue())));
            }
            // Cast to the raw Map to match the ValueCallback<Map> parameter type.
            answer(callback, (Map)origins);
        }

        @Implementation
        protected void getUsageForOrigin(String origin, ValueCallback<Long> callback) {
            Long usage = STORAGE.get(origin);
            // An unknown origin reports 0 bytes rather than null.
            answer(callback, usage == null ? 0L : usage);
        }

        @Implementation
        protected void deleteOrigin(String origin) {
            STORAGE.remove(origin);
        }

        @Implementation
        protected void deleteAllData() {
            STORAGE.clear();
        }
    }

    @Implements(WebIconDatabase.class)
    public static class Icons {
        @Implementation
        protected static WebIconDatabase getInstance() {
            // Only removeAllIcons has an effect; icon requests never call their listener.
            return new WebIconDatabase() {
                @Override public void open(String path) { }
                @Override public void close() { }
                @Override public void removeAllIcons() { iconClears++; }
                @Override public void requestIconForPageUrl(String url, IconListener listener) { }
                @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
                @Override public void retainIconForPageUrl(String url) { }
                @Override public void releaseIconForPageUrl(String url) { }
            };
        }
    }

    @Implements(WebViewDatabase.class)
    public static class Database {
        @Implementation
        protected static WebViewDatabase getInstance(Context context) {
            return new WebViewDatabase() {
                // Site passwords are not modelled: this always reports none and clearing does
                // nothing.
                @Override public boolean hasUsernamePassword() { return false; }
                @Override public void clearUsernamePassword() { }
                @Override public boolean hasHttpAuthUsernamePassword() { return !HTTP_AUTH.isEmpty(); }
                @Override public void clearHttpAuthUsernamePassword() { HTTP_AUTH.clear(); }
                // Entries are keyed by host alone and realm is ignored, so a second realm on the
                // same host overwrites the first.
                @Override public void setHttpAuthUsernamePassword(String host, String realm, String user, String password) {
                    HTTP_AUTH.put(host, new String[] {user, password});
                }
                // Answers null for a host with no saved entry.
                @Override public String[] getHttpAuthUsernamePassword(String host, String realm) { return HTTP_AUTH.get(host); }
                @Override public boolean hasFormData() { return formData; }
                @Override public void clearFormData() { formData = false; }
            };
        }
    }
}
