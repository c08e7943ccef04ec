package com.zaltatec.sdk;

import com.zaltatec.sdk.common.log.Xlog;

import java.lang.reflect.Field;

/**
 * Static singletons outlive a test in Robolectric's sandbox: tests that need a fresh start reset
 * them here.
 */
public final class SdkTestSupport {
    private static final String[][] SINGLETONS = {
            {"com.zaltatec.sdk.must.LBSdkHelper", "sHelper"},
            {"com.zaltatec.sdk.must.LBSdkHelper", "sInstance"},
            {"com.zaltatec.sdk.must.PluginManagerWrapper", "sInstance"},
            {"com.zaltatec.sdk.must.base.SdkManager", "instance"},
            {"com.zaltatec.sdk.must.base.VersionManager", "instance"},
            {"com.zaltatec.sdk.must.base.OverlayManager", "instance"},
            {"com.zaltatec.sdk.must.base.BaseUtil", "instance"},
            {"com.zaltatec.sdk.must.base.Launcher", "sLauncher"},
            {"com.zaltatec.sdk.debug.LBSdkCrashHandlerManager", "instance"},
            {"com.zaltatec.sdk.must.utils.HackUtil", "sOurClassLoader"},
            {"com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef", "sActivityThread"},
    };

    private SdkTestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            setStatic(Class.forName(singleton[0]), singleton[1], null);
        }
        Xlog.setDebugLevel(Xlog.DEFAULT_LOG_LEVEL);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
