/*
 * Loads the app's resources under Robolectric and looks up the id held by every static int field
 * in each nested class of R, comparing the resource name it resolves to with the name the field
 * implies. Styleable index fields are resolved through their int[] array first. Mismatches are
 * collected rather than thrown, so one failure lists them all.
 */
package com.talbeza.android.nflifebrowser.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every field of the hand-written R names the resource that carries its id in the packaged apk
 * (res/values/public.xml pins them), so an id never drifts from its resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
  private static final String PACKAGE = "com.talbeza.android.nflifebrowser.lite";

  @Test
  public void everyFieldOfRNamesItsResource() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    List<String> wrong = new ArrayList<String>();
    int count = 0;
    for (Class<?> type : R.class.getDeclaredClasses()) {
      String typeName = type.getSimpleName();
      for (Field field : type.getDeclaredFields()) {
        // Only static int fields are checked and counted; styleable int[] arrays and anything else
        // are skipped here.
        if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
          continue;
        }
        String expected;
        int id;
        if (typeName.equals("styleable")) {
          // LinearLayoutWithMaxWidth_maxWidth is an index into LinearLayoutWithMaxWidth, whose
          // entry there is the id of attr/maxWidth.
          String name = field.getName();
          // The split is at the first underscore: for LinearLayoutWithMaxWidth_maxWidth the array
          // field is LinearLayoutWithMaxWidth and the field's value is the index into it.
          int sep = name.indexOf('_');
          int[] attrs = (int[]) type.getField(name.substring(0, sep)).get(null);
          id = attrs[field.getInt(null)];
          expected = PACKAGE + ":attr/" + name.substring(sep + 1);
        } else {
          id = field.getInt(null);
          expected = PACKAGE + ":" + typeName + "/" + field.getName();
        }
        count++;
        String actual;
        try {
          actual = res.getResourceName(id);
        } catch (Resources.NotFoundException e) {
          // A missing id becomes a mismatch line instead of ending the loop, so later fields are
          // still checked.
          actual = "not found";
        }
        if (!expected.equals(actual)) {
          wrong.add(String.format("0x%08x %s is %s", id, expected, actual));
        }
      }
    }
    // Guards against a pass with nothing checked, where the empty list below would hold trivially.
    assertTrue("R has no fields", count > 1000);
    // Comparing with an empty list prints every mismatch (hex id, expected name, actual name) in
    // the failure message.
    assertEquals("R fields whose id names another resource", new ArrayList<String>(), wrong);
  }
}
