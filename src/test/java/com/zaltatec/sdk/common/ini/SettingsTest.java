package com.zaltatec.sdk.common.ini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.LBSdkHelper;
import com.zaltatec.sdk.must.app.LBMustModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * GlobalSettings (the host's globalSettings.xml in the SDK's assets folder, or the debug folder's
 * copy) and LocalSetting (localSettings.xml beside it), as modules of the SDK's module system.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    /**
     * The full helper start, so LBSdkHelper.getApplication returns the running module system that
     * LocalSetting is registered on.
     */
    private LBMustModule startHost() {
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        helper.init(app.getApplicationInfo().processName);
        helper.attachBaseContext(app, app.getBaseContext());
        return LBSdkHelper.getApplication();
    }

    /** The module system attached to the app, not yet initialized. */
    private LBMustModule attached() {
        LBMustModule modules = new LBMustModule();
        modules.attachApplication(app);
        modules.attachBaseContext(app);
        return modules;
    }

    private File debugDir() {
        return new File(app.getExternalFilesDir(null), "debug");
    }

    private void writeDebugFile(String name, String settings) throws Exception {
        File file = new File(debugDir(), "assets/lebian/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<settings>" + settings + "</settings>");
        }
    }

    private static String setting(String key, String value) {
        return "<setting key=\"" + key + "\" value=\"" + value + "\"/>";
    }

    @Test
    public void valuesFallBackAndDefault() throws Exception {
        // Written before attaching. The folder's existence turns on debug mode, so this copy is
        // the one read.
        writeDebugFile("globalSettings.xml", setting("use_lebian", "TRUE")
                + setting("use_regeng", "yes")
                + setting("use_bwbx", "")
                + setting("use_streaming", "true")
                + setting("enable_auto_verify", " ")
                + setting("selected_area", "12")
                + setting("second_dialog_interval_bwbx", "")
                + setting("streaming_second_dialog_interval", "30")
                + setting("missing_size_limit", "1.5")
                + setting("use_http_or_https", "1"));
        GlobalSettings settings = (GlobalSettings) attached().getService(GlobalSettings.SERVICE_NAME);

        // an empty key falls back to its KEY_MAP name; a key missing under both names is null
        assertEquals("true", settings.getSetting("use_bwbx"));
        // The upper-case name finds the same fallen-back value: use_bwbx is empty, so it reads
        // use_streaming's "true".
        assertTrue(settings.getBooleanSetting("USE_BWBX"));
        assertEquals(30, settings.getIntSetting("second_dialog_interval_bwbx"));
        assertNull(settings.getSetting("check_old_user_auto"));

        assertTrue(settings.isUseLebian());
        // "TRUE" counts as true; "yes" does not.
        assertFalse(settings.isUseRegeng());
        // A blank value takes the given default.
        assertTrue(settings.getBooleanSetting("enable_auto_verify", true));
        assertTrue(settings.getBooleanSetting("no_such_key", true));

        assertEquals(12, settings.getGameArea());
        // "1.5" is not an int, so the default 7 is returned.
        assertEquals(7, settings.getIntSetting("missing_size_limit", 7));
        assertEquals(5, settings.getIntSetting("no_such_key", 5));
        assertEquals(2, settings.getUseHttpOrHttps());
    }

    @Test
    public void debugFileTakesOverAndIsReReadWhenDebugModeComesLater() throws Exception {
        // debug mode without the file: the host's file
        debugDir().mkdirs();
        assertTrue(((GlobalSettings) attached().getService(GlobalSettings.SERVICE_NAME)).isUseLebian());
        // The folder is still empty, so delete succeeds and debug mode is off for what follows.
        debugDir().delete();

        LBMustModule modules = attached();
        GlobalSettings settings = (GlobalSettings) modules.getService(GlobalSettings.SERVICE_NAME);
        assertTrue(settings.isUseLebian());
        writeDebugFile("globalSettings.xml", setting("use_lebian", "false"));
        // read once ...
        assertTrue(settings.isUseLebian());
        // ... and again in initialize, as debug mode is on now and was off at the first read
        modules.initialize();
        assertFalse(settings.isUseLebian());

        // read in debug mode already: initialize keeps what was read
        modules = attached();
        settings = (GlobalSettings) modules.getService(GlobalSettings.SERVICE_NAME);
        assertFalse(settings.isUseLebian());
        writeDebugFile("globalSettings.xml", setting("use_lebian", "true"));
        modules.initialize();
        assertFalse(settings.isUseLebian());
    }

    @Test
    public void localSettingDefaultsAndValues() throws Exception {
        LBMustModule modules = startHost();
        modules.registerServiceModule(LocalSetting.SERVICE_NAME, new LocalSetting());
        LocalSetting local = (LocalSetting) modules.getService(LocalSetting.SERVICE_NAME);
        // The default path is derived from the package name.
        assertEquals("Android/data/com.zaltatec.example/files", local.getGameCachePath());
        assertEquals("assets/", local.getGameApkPath());
        assertNull(local.getGeneralApiServer());
        assertTrue(local.isDownloadFromZip());

        // %s takes the package name: "games/%s/cache" becomes "games/com.zaltatec.example/cache".
        writeDebugFile("localSettings.xml", setting("game_cache_path", "games/%s/cache")
                + setting("game_apk_path", "res/")
                + setting("api_server_general", "  http://127.0.0.1:8080/api ")
                + setting("streaming_download_from_zip", "FALSE"));
        // A new instance is registered, so the file written above is read.
        modules.registerServiceModule(LocalSetting.SERVICE_NAME, new LocalSetting());
        local = (LocalSetting) modules.getService(LocalSetting.SERVICE_NAME);
        assertEquals("games/com.zaltatec.example/cache", local.getGameCachePath());
        assertEquals("res/", local.getGameApkPath());
        assertEquals("http://127.0.0.1:8080/api", local.getGeneralApiServer());
        assertFalse(local.isDownloadFromZip());
    }
}
