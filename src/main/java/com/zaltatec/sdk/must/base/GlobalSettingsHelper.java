/*
 * Reads static int and boolean fields of a GlobalSettings class by name through the host's class
 * loader. It returns the caller's default whenever the class or field cannot be read.
 */
package com.zaltatec.sdk.must.base;

import android.content.Context;

/** global settings方法调用包装类 */
public class GlobalSettingsHelper {
  private static final String TAG = "GlobalSettingsHelper";

  public static int getGlobalInt(Context host, String fieldName, int defaultValue) {
    int value = defaultValue;
    try {
      Class clazz =
          Class.forName(
              "com.zaltatec.open.GlobalSettings", false, BaseUtil.getClassLoader(host));
      // getDeclaredField finds only fields declared on that class itself. A missing class, a
      // missing field or an incompatible type throws, is printed and leaves defaultValue in place;
      // for example, getGlobalInt(host, "x", 5) returns 5 when no field x exists.
      value = clazz.getDeclaredField(fieldName).getInt(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  public static boolean getGlobalBoolean(Context host, String fieldName, boolean defaultValue) {
    boolean value = defaultValue;
    try {
      Class clazz =
          Class.forName(
              "com.zaltatec.open.GlobalSettings", false, BaseUtil.getClassLoader(host));
      // getBoolean accepts only a boolean field; any other field type throws, and the default is
      // returned.
      value = clazz.getDeclaredField(fieldName).getBoolean(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
}
