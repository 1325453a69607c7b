/*
 * Applies WebSettings options through reflection, looking each setter or field up by name at run
 * time, so a missing member only produces a log line. Every method is static and keeps no state;
 * each takes the settings object and one value, and catches its failures instead of throwing them,
 * which leaves the setting unchanged. Enum-typed settings are found by the nested enum's binary
 * name and matched to the requested value by toString(). Plugin state falls back to an older
 * boolean setter when the enum class or its setter cannot be found.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.webkit.WebSettings;

import com.talbeza.android.nflifebrowser.browser.IBrowserSettings;
import com.talbeza.android.nflifebrowser.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectWebSettings {
    private static final String LOGTAG = "nfb";
    public static void setDefaultZoom(WebSettings obj, IBrowserSettings.ZoomDensity density) {
        try {
            Class<?> clazz;
            // The binary name WebSettings$ZoomDensity reaches the nested enum. If it is absent,
            // Class.forName throws, and the whole call is logged and skipped.
            clazz = Class.forName(WebSettings.class.getName() + "$ZoomDensity");
            Object objs[] = clazz.getEnumConstants();
            // Defaults to the first constant, so an unmatched name still calls the setter with
            // objs[0] instead of failing. Matching uses toString(): an app value that prints as
            // FAR selects the platform constant that prints as FAR.
            Object params[] = {objs[0]};
            String strdensity = density.toString();
            for(Object o : objs) {
                if(strdensity.equals(o.toString())) {
                    params[0] = o;
                    break;
                }
            }
            // getDeclaredMethod on obj's runtime class finds only methods declared by that exact
            // class, not inherited ones. If that class does not declare the setter,
            // NoSuchMethodException is logged and nothing changes.
            obj.getClass().getDeclaredMethod("setDefaultZoom", new Class[] {clazz}).invoke(obj, params);
            Log.d(LOGTAG, "setDefaultZoom: " + params[0].toString());
        } catch (Exception e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setEnableZoomControl(WebSettings obj, boolean enable) {
        // The public setter always turns the controls on first. When disabling is requested, the
        // private backing field is then forced to false directly. If the field cannot be found or
        // set, the controls stay on.
        obj.setBuiltInZoomControls(true);
        if(!enable) {
            try {
                Field field = WebSettings.class.getDeclaredField("mBuiltInZoomControls");
                field.setAccessible(true);
                field.setBoolean(obj, false);
            } catch (Exception e) {
                Log.i(LOGTAG, e.toString());
            }
        }
    }
    public static void setLoadWithOverviewMode(WebSettings obj, boolean flag) {
        try {
            Object[] params = {flag};
            // invoke unboxes the Boolean in params to match the boolean parameter; lookup is on
            // the runtime class, as in setDefaultZoom.
            obj.getClass().getDeclaredMethod("setLoadWithOverviewMode",new Class[] {boolean.class}).invoke(obj, params);
            Log.d(LOGTAG, "setLoadWithOverviewMode: " + params[0].toString());
        } catch (Exception e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setGeolocationEnabled(WebSettings obj, boolean flag) {
        Method m;
        Class<?>[] clazz = {boolean.class};
        try {
            // This lookup uses WebSettings.class instead of obj.getClass(), so it finds the method
            // declared on WebSettings whatever subclass obj is. Lookup and invocation failures are
            // caught separately, but every branch only logs.
            m = WebSettings.class.getDeclaredMethod("setGeolocationEnabled", clazz);
        } catch (SecurityException e) {
            Log.w(LOGTAG, e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.w(LOGTAG, e.toString());
            return;
        }
        Object[] params = {flag};
        try {
            m.invoke(obj, params);
            Log.d(LOGTAG, "setGeolocationEnabled: " + params[0].toString());
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setDatabaseEnabled(WebSettings obj, boolean flag) {
        Method m;
        Class<?>[] clazz = {boolean.class};
        try {
            // Same two-stage pattern as setGeolocationEnabled; an InvocationTargetException wraps
            // an exception thrown by the setter itself.
            m = WebSettings.class.getDeclaredMethod("setDatabaseEnabled", clazz);
        } catch (SecurityException e) {
            Log.w(LOGTAG, e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.w(LOGTAG, e.toString());
            return;
        }
        Object[] params = {flag};
        try {
            m.invoke(obj, params);
            Log.d(LOGTAG, "setDatabaseEnabled: " + params[0].toString());
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setDomStorageEnabled(WebSettings obj, boolean flag) {
        Method m;
        Class<?>[] clazz = {boolean.class};
        try {
            // Same lookup-then-invoke pattern; a missing method returns before any invocation is
            // tried.
            m = WebSettings.class.getDeclaredMethod("setDomStorageEnabled", clazz);
        } catch (SecurityException e) {
            Log.w(LOGTAG, e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.w(LOGTAG, e.toString());
            return;
        }
        Object[] params = {flag};
        try {
            m.invoke(obj, params);
            Log.d(LOGTAG, "setDomStorageEnabled: " + params[0].toString());
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setDatabasePath(WebSettings obj, String path) {
        Method m;
        Class<?>[] clazz = {String.class};
        try {
            // Same pattern with a String parameter; the path is passed through to the setter as
            // given.
            m = WebSettings.class.getDeclaredMethod("setDatabasePath", clazz);
        } catch (SecurityException e) {
            Log.w(LOGTAG, e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.w(LOGTAG, e.toString());
            return;
        }
        Object[] params = {path};
        try {
            m.invoke(obj, params);
            Log.d(LOGTAG, "setDatabasePath: " + params[0].toString());
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setGeolocationDatabasePath(WebSettings obj, String path) {
        Method m;
        Class<?>[] clazz = {String.class};
        try {
            // Same String-parameter pattern as setDatabasePath, for the geolocation store.
            m = WebSettings.class.getDeclaredMethod("setGeolocationDatabasePath", clazz);
        } catch (SecurityException e) {
            Log.w(LOGTAG, e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.w(LOGTAG, e.toString());
            return;
        }
        Object[] params = {path};
        try {
            m.invoke(obj, params);
            Log.d(LOGTAG, "setGeolocationDatabasePath: " + params[0].toString());
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(LOGTAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    public static void setPluginsEnabled(WebSettings obj, boolean flag) {
        Class<?> clazz;
        try {
            // Looks up the PluginState enum and maps the flag to the constant printed as ON or
            // OFF. The first constant stays as the default if neither name matches.
            clazz = Class.forName(WebSettings.class.getName() + "$PluginState");
            Object objs[] = clazz.getEnumConstants();
            Object params[] = {objs[0]};
            String param = flag ?  "ON" : "OFF";
            for(Object o : objs) {
                if(param.equals(o.toString())) {
                    Log.i(LOGTAG,"value:" + o);
                    params[0] = o;
                    break;
                }
            }
            obj.getClass().getDeclaredMethod("setPluginState", new Class[] {clazz}).invoke(obj, params);
            Log.d(LOGTAG, "setPluginState: " + params[0].toString());
        } catch (ClassNotFoundException e) {
            // Only a missing enum class or a missing setter switches to the older boolean setter.
            // Any other failure, such as an exception from setPluginState itself, is just logged.
            setPluginEnabledFallback(obj, flag);
        } catch (NoSuchMethodException e) {
            setPluginEnabledFallback(obj, flag);
        } catch (Exception e) {
            Log.w(LOGTAG, e.toString());
        }
    }
    private static void setPluginEnabledFallback(WebSettings obj, boolean flag) {
        Class<?>[] clazz = {boolean.class};
        Object[] params = {flag};
        try {
            // Looks the method up on obj's runtime class, like setDefaultZoom. Any failure is
            // logged and the plugin setting is left as it was.
            obj.getClass().getDeclaredMethod("setPluginsEnabled", clazz).invoke(obj, params);
        } catch (Exception e) {
            Log.w(LOGTAG, e.toString());
        }
    }
}
