/*
 * Enables hardware acceleration on a window, or picks a layer type for a view, on API 11 and
 * later. The newer constants and setLayerType are reached through reflection rather than
 * referenced directly. On earlier versions both methods do nothing. Any reflection failure is
 * logged as a warning and swallowed, so the call simply has no effect.
 */
package com.talbeza.android.nflifebrowser.util;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class HoneycombUtil {
  private static final String LOGTAG = "nfb";

  public static final boolean IS_HONEYCOMB_OR_LATER =
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

  /** original: WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED (Honeycomb or later),
                accessed via reflection */
  public static void windowSetHardwareAcceleratedEnabled(Window window) {
    if (IS_HONEYCOMB_OR_LATER) {
      try {
        int FLAG_HARDWARE_ACCELERATED;
        Class<?> klass = WindowManager.LayoutParams.class;
        java.lang.reflect.Field field_FLAG =
            klass.getDeclaredField("FLAG_HARDWARE_ACCELERATED");
        // getInt(null) reads the static field's value. The same flag is then passed as both value
        // and mask, so only that bit of the window flags changes.
        FLAG_HARDWARE_ACCELERATED = field_FLAG.getInt(null);

        window.setFlags(FLAG_HARDWARE_ACCELERATED,
                        FLAG_HARDWARE_ACCELERATED);
      } catch (Exception e) {
        Log.w(LOGTAG, e.toString());
      }
    }
  }

  /** original: View#setLayerType() (Honeycomb or later), accessed via reflection */
  public static void viewSetHardwareAccelerated(View view, boolean enabled) {
    if (IS_HONEYCOMB_OR_LATER) {
      // enabled=true selects LAYER_TYPE_NONE, meaning no offscreen layer, which leaves drawing to
      // the window's own mode. enabled=false forces LAYER_TYPE_SOFTWARE.
      if (enabled) {
        try {
          Class<?> klass = View.class;
          java.lang.reflect.Field field_LAYER_TYPE_NONE =
              klass.getDeclaredField("LAYER_TYPE_NONE");
          int LAYER_TYPE_NONE = field_LAYER_TYPE_NONE.getInt(null);

          java.lang.reflect.Method setLayerType =
              View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
          // The null argument is the Paint parameter, so no paint is applied to the layer.
          setLayerType.invoke(view, LAYER_TYPE_NONE, null);
        } catch (Exception e) {
          Log.w(LOGTAG, e.toString());
        }
      } else {
        try {
          Class<?> klass = View.class;
          java.lang.reflect.Field field_LAYER_TYPE_SOFTWARE =
              klass.getDeclaredField("LAYER_TYPE_SOFTWARE");
          int LAYER_TYPE_SOFTWARE = field_LAYER_TYPE_SOFTWARE.getInt(null);

          java.lang.reflect.Method setLayerType =
              View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
          setLayerType.invoke(view, LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
          Log.w(LOGTAG, e.toString());
        }
      }
    }
  }
}
