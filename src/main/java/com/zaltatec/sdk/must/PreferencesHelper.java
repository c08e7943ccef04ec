/*
 * Forwards preference reads and writes to a static class of the same simple name in the
 * com.zaltatec.sdk.preferences package. That class is loaded through the class loader that
 * BaseUtil.getClassLoader returns for the given context. Each method looks up the matching static
 * method by name and parameter types, makes it accessible and invokes it with a null receiver.
 * Nothing is cached between calls. Every failure is caught and printed: writes then do nothing,
 * typed getters fall back to the caller's default, and getAll returns null. Values are grouped by
 * a module string, such as the constants declared below.
 */
package com.zaltatec.sdk.must;

import android.content.Context;

import com.zaltatec.sdk.must.base.BaseUtil;

import java.lang.reflect.Method;
import java.util.Map;

public class PreferencesHelper {

    public static final String TAG = "PreferencesHelper";

    /**
     * Module names for the module argument of each method here; they are passed through unchanged
     * to the loaded class.
     */
    public static final String MODULE_BASE = "lebian_module_base";
    public static final String MODULE_BWBXDLOADER_MULTI_THREAD = "lebian_module_bwbxdloader_multi_thread";
    public static final String MODULE_BWBXINFO = "lebian_module_bwbxinfo";
    public static final String MODULE_CRASH = "lebian_module_crash";
    public static final String MODULE_DLOADCOM_MULTI_THREAD1 = "lebian_module_dloadcom_multi_thread1";
    public static final String MODULE_DLOADCOM_MULTI_THREAD2 = "lebian_module_dloadcom_multi_thread2";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD1 = "lebian_module_dloadcom_single_thread1";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD2 = "lebian_module_dloadcom_single_thread2";
    public static final String MODULE_DLOADERROR = "lebian_module_dloaderror";
    public static final String MODULE_DLOADINFO = "lebian_module_dloadinfo";
    public static final String MODULE_DOMAIN = "lebian_module_domain";
    public static final String MODULE_EXTRACTINFO = "lebian_module_extractinfo";
    public static final String MODULE_GAMEINFO = "lebian_module_gameinfo";
    public static final String MODULE_HU = "lebian_module_hu";
    public static final String MODULE_MD5INFO = "lebian_module_md5info";
    public static final String MODULE_OVERLAYINFO = "lebian_module_overlayinfo";
    public static final String MODULE_PROMPT = "lebian_module_prompt";
    public static final String MODULE_QUERYINFO = "lebian_module_queryinfo";
    public static final String MODULE_UPDATEINFO = "lebian_module_updateinfo";
    public static final String MODULE_USERINFO = "lebian_module_userinfo";


    /**
     * The boolean is boxed by Method.invoke before it reaches the loaded method.
     */
    public static void putBoolean(Context context, String module, String key, boolean value) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            // Passing false skips class initialization only during this lookup; invoking a static
            // method later initializes the class if needed.
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            // The parameter types must match the loaded method exactly. A mismatch throws
            // NoSuchMethodException, which is caught below, so the write is lost apart from the
            // printed trace.
            Method method = clazz.getDeclaredMethod("putBoolean", Context.class, String.class, String.class, boolean.class);
            // Lets the invocation succeed even if the target method is not public.
            method.setAccessible(true);
            method.invoke(null, context, module, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same lookup-and-invoke path as putBoolean, with int.class as the value parameter
     * type; the int is boxed to Integer by invoke.
     */
    public static void putInt(Context context, String module, String key, int value) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("putInt", Context.class, String.class, String.class, int.class);
            method.setAccessible(true);
            method.invoke(null, context, module, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value parameter type is long.class, so the loaded method must take a primitive long, not
     * a Long.
     */
    public static void putLong(Context context, String module, String key, long value) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("putLong", Context.class, String.class, String.class, long.class);
            method.setAccessible(true);
            method.invoke(null, context, module, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context context, String module, String key, String value) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("putString", Context.class, String.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, module, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns defValue when the lookup or call fails. If the loaded method returns null, unboxing
     * in the cast throws NullPointerException, which is caught, so defValue is returned then too.
     */
    public static boolean getBoolean(Context context, String module, String key, boolean defValue) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("getBoolean", Context.class, String.class, String.class, boolean.class);
            method.setAccessible(true);
            // Reusing defValue as the result means it keeps the caller's value whenever any step
            // before this assignment throws.
            defValue = (Boolean)method.invoke(null, context, module, key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }


    /**
     * Follows the same fallback rules as getBoolean. For example, getInt(ctx, MODULE_BASE, "k", 5)
     * returns 5 if the class cannot be loaded, and also if the target returns null.
     */
    public static int getInt(Context context, String module, String key, int defValue) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("getInt", Context.class, String.class, String.class, int.class);
            method.setAccessible(true);
            defValue = (Integer)method.invoke(null, context, module, key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }


    /**
     * A returned value that is not a Long makes the cast throw ClassCastException, which is
     * caught, and defValue is returned.
     */
    public static long getLong(Context context, String module, String key, long defValue) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("getLong", Context.class, String.class, String.class, long.class);
            method.setAccessible(true);
            defValue = (Long)method.invoke(null, context, module, key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }


    /**
     * Unlike the primitive getters, this passes a null from the loaded method straight back, so
     * callers can get null even with a non-null defValue.
     */
    public static String getString(Context context, String module, String key, String defValue) {
        String value = defValue;
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("getString", Context.class, String.class, String.class, String.class);
            method.setAccessible(true);
            value = (String)method.invoke(null, context, module, key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Returns null, not an empty map, if anything fails. The cast is unchecked, so the entries are
     * not verified to be strings until a caller reads them.
     */
    public static Map<String, String> getAll(Context context, String module) {
        Map<String, String> values = null;
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("getAll", Context.class, String.class);
            method.setAccessible(true);
            values = (Map<String, String>)method.invoke(null, context, module);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }


    /**
     * Deletes one key from the module. Failures are only printed, so the caller cannot tell
     * whether the key was removed.
     */
    public static void remove(Context context, String module, String key) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("remove", Context.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, module, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties the module through the loaded class's clear. As with the other writes, a failure
     * leaves no trace besides the printed stack.
     */
    public static void clear(Context context, String module) {
        try {
            ClassLoader classLoader = BaseUtil.getClassLoader(context);
            Class<?> clazz = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, classLoader);
            Method method = clazz.getDeclaredMethod("clear", Context.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, module);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
