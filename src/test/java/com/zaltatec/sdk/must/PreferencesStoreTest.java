package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The preference store behind the must and debug forwarders.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuePutThroughMustIsReadThroughDebug() {
        PreferencesHelper.putString(context, PreferencesHelper.MODULE_EXTRACTINFO, "next", "/cfg.xml");
        PreferencesHelper.putLong(context, PreferencesHelper.MODULE_CRASH, "last", 42L);
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_HU, "on", true);

        assertEquals("/cfg.xml", com.zaltatec.sdk.debug.PreferencesHelper.getString(
                context, PreferencesHelper.MODULE_EXTRACTINFO, "next", null));
        assertEquals(42L, com.zaltatec.sdk.debug.PreferencesHelper.getLong(
                context, PreferencesHelper.MODULE_CRASH, "last", 0L));
        assertTrue(com.zaltatec.sdk.debug.PreferencesHelper.getBoolean(
                context, PreferencesHelper.MODULE_HU, "on", false));
        // another module does not see it
        assertNull(PreferencesHelper.getString(context, PreferencesHelper.MODULE_GAMEINFO, "next", null));
    }

    @Test
    public void removeAndClearActPerModule() {
        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_BASE, "a", 1);
        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_BASE, "b", 2);
        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_USERINFO, "a", 3);

        PreferencesHelper.remove(context, PreferencesHelper.MODULE_BASE, "a");
        Map<String, String> base = PreferencesHelper.getAll(context, PreferencesHelper.MODULE_BASE);
        assertFalse(base.containsKey("a"));
        assertEquals("2", base.get("b"));
        assertEquals(3, PreferencesHelper.getInt(context, PreferencesHelper.MODULE_USERINFO, "a", -1));

        PreferencesHelper.clear(context, PreferencesHelper.MODULE_USERINFO);
        assertEquals(-1, PreferencesHelper.getInt(context, PreferencesHelper.MODULE_USERINFO, "a", -1));
        assertEquals(2, PreferencesHelper.getInt(context, PreferencesHelper.MODULE_BASE, "b", -1));
    }
}
