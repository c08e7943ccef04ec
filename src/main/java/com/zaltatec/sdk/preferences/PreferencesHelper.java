package com.zaltatec.sdk.preferences;

import android.content.Context;

import com.zaltatec.sdk.must.base.BaseUtil.SpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The preference store that must.PreferencesHelper and debug.PreferencesHelper reach by reflection.
 * Each module is one SharedPreferences file in multi-process mode (see BaseUtil.SpHelper): the
 * modules that have an SP_LB_* file use it, any other module uses its own name as the file name.
 */
public class PreferencesHelper {
    /**
     * Module name to file name. An unlisted module uses its own name as the file name.
     */
    private static final Map<String, String> FILES = new HashMap<>();

    static {
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_BASE, SpHelper.SP_LB_BASE);
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_USERINFO, SpHelper.SP_LB_USERINFO);
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_GAMEINFO, SpHelper.SP_LB_GAMEINFO);
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_EXTRACTINFO, SpHelper.SP_LB_EXTRACTINFO);
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_OVERLAYINFO, SpHelper.SP_LB_OVERLAYINFO);
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_DOMAIN, SpHelper.SP_LB_DOMAIN);
        FILES.put(com.zaltatec.sdk.must.PreferencesHelper.MODULE_CRASH, SpHelper.SP_LB_CRASH);
    }

    private static SpHelper sp(Context context, String module) {
        String file = FILES.get(module);
        // A new SpHelper is made on every call, and nothing is cached here.
        return new SpHelper(context, file != null ? file : module);
    }

    public static void putBoolean(Context context, String module, String key, boolean value) {
        sp(context, module).put(key, value);
    }

    public static void putInt(Context context, String module, String key, int value) {
        sp(context, module).put(key, value);
    }

    public static void putLong(Context context, String module, String key, long value) {
        sp(context, module).put(key, value);
    }

    public static void putString(Context context, String module, String key, String value) {
        sp(context, module).put(key, value);
    }

    public static boolean getBoolean(Context context, String module, String key, boolean defValue) {
        // The result is cast to the type of defValue, so read a key with the getter that matches
        // how it was written.
        return (Boolean) sp(context, module).get(key, defValue);
    }

    public static int getInt(Context context, String module, String key, int defValue) {
        return (Integer) sp(context, module).get(key, defValue);
    }

    public static long getLong(Context context, String module, String key, long defValue) {
        return (Long) sp(context, module).get(key, defValue);
    }

    public static String getString(Context context, String module, String key, String defValue) {
        return (String) sp(context, module).get(key, defValue);
    }

    /**
     * Every value of the module as text.
     */
    public static Map<String, String> getAll(Context context, String module) {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : sp(context, module).getAll().entrySet()) {
            // Values of any type become text through String.valueOf, and a null value becomes
            // "null".
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }

    public static void remove(Context context, String module, String key) {
        sp(context, module).remove(key);
    }

    public static void clear(Context context, String module) {
        sp(context, module).clear();
    }
}
