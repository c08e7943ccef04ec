/*
 * Reflective bridge to the static members of com.zaltatec.sdk.main.bwbx.BwbxUtil, loaded through
 * BaseUtil.getClassLoader(context) with initialize set to false. The getters read a static field
 * by name and fall back to the caller's default on any exception. The action methods look up a
 * declared static method, make it accessible and invoke it with a null receiver, printing the
 * stack trace on failure. No state is kept, so every call repeats the class lookup.
 */
package com.zaltatec.sdk.must.base;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BwbxUtilHelper {
    private static final String TAG = BwbxUtilHelper.class.getSimpleName();

    /**
     * Any failure, such as a missing class, a missing field or a field that is not boolean,
     * returns defaultValue unchanged. The field is not made accessible, so a non-public field also
     * yields the default.
     */
    public static boolean getBoolean(Context context, String fieldName, boolean defaultValue) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Field field = bwbxUtil.getDeclaredField(fieldName);
            defaultValue = field.getBoolean(null);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Works like getBoolean. Field.getInt also accepts narrower types that widen to int, such as
     * short or char.
     */
    public static int getInt(Context context, String fieldName, int defaultValue) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Field field = bwbxUtil.getDeclaredField(fieldName);
            defaultValue = field.getInt(null);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Uses the field value's toString, so a non-String field comes back as its string form. A null
     * value throws NullPointerException, which is caught, so defaultValue is returned.
     */
    public static String getString(Context context, String fieldName, String defaultValue) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Field field = bwbxUtil.getDeclaredField(fieldName);
            defaultValue = field.get(null).toString();
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * First tries init(Context, Application). Any exception there, including one thrown inside
     * init itself and wrapped by invoke, triggers the fallback to init(Context).
     */
    public static void init(Context context, Application application) {
        boolean initFailed = false;
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("init", Context.class, Application.class);
            method.setAccessible(true);
            method.invoke(null, context, application);
        } catch (Exception e) {
            initFailed = true;
        }
        if (initFailed) {
            try {
                ClassLoader loader = BaseUtil.getClassLoader(context);
                Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
                Method method = bwbxUtil.getDeclaredMethod("init", Context.class);
                method.setAccessible(true);
                method.invoke(null, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike init, there is no fallback overload.
     */
    public static void initPrivacy(Context context, Application application) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("initPrivacy", Context.class, Application.class);
            method.setAccessible(true);
            method.invoke(null, context, application);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is used only to find the class loader; the target method takes no arguments.
     */
    public static void userRetry(Context context) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("userRetry");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ints are passed through unchanged; the context serves only for class loading.
     */
    public static void userClick(Context context, int arg1, int arg2) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("userClick", int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, arg1, arg2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userDownload(Context context) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("userDownload");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The boolean is boxed for invoke and unboxed to the primitive parameter.
     */
    public static void downloadAll(Context context, boolean wifi) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("downloadAll", boolean.class);
            method.setAccessible(true);
            method.invoke(null, wifi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userAction(Context context, int event, int property) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("userAction", int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, event, property);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other action methods, this one also passes the context on to the target method.
     */
    public static void downloadFullRes(Context context) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtil = Class.forName("com.zaltatec.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtil.getDeclaredMethod("downloadFullRes", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
