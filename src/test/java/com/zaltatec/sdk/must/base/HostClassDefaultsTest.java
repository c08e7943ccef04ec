package com.zaltatec.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GlobalSettingsHelper and BwbxUtilHelper read static fields of host or main-jar classes; what
 * they cannot read gives the caller's default.
 */
@RunWith(RobolectricTestRunner.class)
public class HostClassDefaultsTest {
    /**
     * The shared application has the full class loader, so the host's GlobalSettings class is
     * found through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void globalSettingsHelperDefaultsWhenFieldOrClassIsMissing() {
        // a field the host does not declare, and a field of another type
        assertEquals(7, GlobalSettingsHelper.getGlobalInt(context, "NO_SUCH_SETTING", 7));
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(context, "NO_SUCH_SETTING", true));
        // SELECTED_AREA is an int field (read as 0 below), so asking for it as a boolean gives
        // back the default.
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(context, "SELECTED_AREA", true));

        // the host's field is read, but not through a class loader that does not see the class
        assertEquals(0, GlobalSettingsHelper.getGlobalInt(context, "SELECTED_AREA", 7));
        // With no application context and only the platform loader, the settings class cannot be
        // found, so 7 comes back instead of the field's 0.
        Context bare = new BareContext(context);
        assertEquals(7, GlobalSettingsHelper.getGlobalInt(bare, "SELECTED_AREA", 7));
        assertFalse(GlobalSettingsHelper.getGlobalBoolean(bare, "ENABLE_CRASH_REPORT", false));
    }

    @Test
    public void bwbxUtilHelperDefaultsWithoutTheMainJar() {
        // Without the main jar every getter returns the default it is given, whatever the key.
        assertTrue(BwbxUtilHelper.getBoolean(context, "enabled", true));
        assertEquals(5, BwbxUtilHelper.getInt(context, "state", 5));
        assertEquals("none", BwbxUtilHelper.getString(context, "name", "none"));
        // the calls into the absent class return quietly
        BwbxUtilHelper.init(context, RuntimeEnvironment.getApplication());
        BwbxUtilHelper.userAction(context, 1, 2);
    }

    /** A context with no application context and a class loader that sees only the platform. */
    private static class BareContext extends ContextWrapper {
        BareContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // Null, so that no application context with the full class loader is within reach
            // either.
            return null;
        }

        @Override
        public ClassLoader getClassLoader() {
            // The platform loader sees neither app nor test classes.
            return ClassLoader.getPlatformClassLoader();
        }
    }
}
