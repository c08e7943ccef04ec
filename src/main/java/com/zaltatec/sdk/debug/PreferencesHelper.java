package com.zaltatec.sdk.debug;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Forwards each call by reflection to com.zaltatec.sdk.preferences.PreferencesHelper, loaded through
 * the app's class loader. The class and method are resolved again on every call. Any failure is
 * printed and swallowed: a missing class, a missing method, an exception inside the target, or a
 * wrong return type. Setters then do nothing and getters return the given default; getAll returns
 * null.
 */
public class PreferencesHelper {

    public static final String TAG = "PreferencesHelper";

    /**
     * Values for the module argument. How each module is stored is decided by the target class.
     */
    public static final String MODULE_BASE = "lebian_module_base";
    public static final String MODULE_USERINFO = "lebian_module_userinfo";
    public static final String MODULE_GAMEINFO = "lebian_module_gameinfo";
    public static final String MODULE_HU = "lebian_module_hu";
    public static final String MODULE_QUERYINFO = "lebian_module_queryinfo";
    public static final String MODULE_UPDATEINFO = "lebian_module_updateinfo";
    public static final String MODULE_BWBXINFO = "lebian_module_bwbxinfo";
    public static final String MODULE_DLOADINFO = "lebian_module_dloadinfo";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD1 = "lebian_module_dloadcom_single_thread1";
    public static final String MODULE_DLOADCOM_MULTI_THREAD1 = "lebian_module_dloadcom_multi_thread1";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD2 = "lebian_module_dloadcom_single_thread2";
    public static final String MODULE_DLOADCOM_MULTI_THREAD2 = "lebian_module_dloadcom_multi_thread2";
    public static final String MODULE_BWBXDLOADER_MULTI_THREAD = "lebian_module_bwbxdloader_multi_thread";
    public static final String MODULE_EXTRACTINFO = "lebian_module_extractinfo";
    public static final String MODULE_MD5INFO = "lebian_module_md5info";
    public static final String MODULE_DLOADERROR = "lebian_module_dloaderror";
    public static final String MODULE_OVERLAYINFO = "lebian_module_overlayinfo";
    public static final String MODULE_PROMPT = "lebian_module_prompt";
    public static final String MODULE_DOMAIN = "lebian_module_domain";
    public static final String MODULE_CRASH = "lebian_module_crash";

    public static void putBoolean(Context context, String module,
                                  String name, boolean value) {
        try {
            // Loading with initialize false defers the target's static initialisation until the
            // static method is invoked.
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("putBoolean", Context.class, String.class, String.class,
                    boolean.class);
            m.setAccessible(true);
            m.invoke(null, context, module, name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putInt(Context context, String module,
                              String name, int value) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("putInt", Context.class, String.class, String.class,
                    int.class);
            m.setAccessible(true);
            m.invoke(null, context, module, name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putLong(Context context, String module,
                               String name, long value) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("putLong", Context.class, String.class, String.class,
                    long.class);
            m.setAccessible(true);
            m.invoke(null, context, module, name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context context, String module,
                                 String name, String value) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("putString", Context.class, String.class, String.class,
                    String.class);
            m.setAccessible(true);
            m.invoke(null, context, module, name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(Context context, String module,
                                     String name, boolean defaultValue) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("getBoolean", Context.class, String.class, String.class,
                    boolean.class);
            m.setAccessible(true);
            // If the target returns null, unboxing throws NullPointerException. It is caught here,
            // so defaultValue is returned instead.
            return (Boolean) m.invoke(null, context, module, name, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static int getInt(Context context, String module,
                             String name, int defaultValue) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("getInt", Context.class, String.class, String.class,
                    int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(null, context, module, name, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static long getLong(Context context, String module,
                               String name, long defaultValue) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("getLong", Context.class, String.class, String.class,
                    long.class);
            m.setAccessible(true);
            return (Long) m.invoke(null, context, module, name, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static String getString(Context context, String module,
                                   String name, String defaultValue) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("getString", Context.class, String.class, String.class,
                    String.class);
            m.setAccessible(true);
            return (String) m.invoke(null, context, module, name, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getAll(Context context, String module) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("getAll", Context.class, String.class);
            m.setAccessible(true);
            // The cast is unchecked, so keys and values are not verified to be strings until a
            // caller reads them.
            return (Map<String, String>) m.invoke(null, context, module);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void remove(Context context, String module, String key) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("remove", Context.class, String.class, String.class);
            m.setAccessible(true);
            m.invoke(null, context, module, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clear(Context context, String module) {
        try {
            Class<?> cl = Class.forName("com.zaltatec.sdk.preferences.PreferencesHelper", false, getClassLoader(context));
            Method m = cl.getDeclaredMethod("clear", Context.class, String.class);
            m.setAccessible(true);
            m.invoke(null, context, module);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the application context's loader and falls back to the given context's loader when
     * getApplicationContext returns null. A null context throws NullPointerException, which the
     * callers catch.
     */
    public static ClassLoader getClassLoader(Context context) {
        ClassLoader loader = null;
        if (context.getApplicationContext() != null) {
            loader = context.getApplicationContext().getClassLoader();
        } else {
            loader = context.getClassLoader();
        }
        return loader;
    }
}
