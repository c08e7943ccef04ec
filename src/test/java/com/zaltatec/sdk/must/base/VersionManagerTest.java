package com.zaltatec.sdk.must.base;

import static com.zaltatec.sdk.must.EngineFixture.EXTRACT;
import static com.zaltatec.sdk.must.EngineFixture.extract;
import static com.zaltatec.sdk.must.EngineFixture.putExtract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.galtenor.kxqp.platform.CoreProvider;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.EngineFixture;
import com.zaltatec.sdk.must.PluginManagerWrapper;
import com.zaltatec.sdk.must.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * VersionManager's rules: config parsing, the resource-only slots and the VM flags.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String root = app.getApplicationInfo().dataDir + "/lebian/";
    private VersionManager vm;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        // The singleton is reset in setUp and tearDown, so each test gets a fresh instance; it
        // needs its context before any call.
        vm = VersionManager.getInstance();
        vm.setContext(app);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void ginfoAttributesAndTheirDefaults() throws Exception {
        // a title in a multi-byte script, longer than the read buffer
        String title = "\u4e2d".repeat(800);
        GameDetail given = vm.parseLocalConfig(EngineFixture.config(new File(root + "a/config/a.xml"),
                "ntftitle=\"" + title + "\" level=\"3\" metaversion=\"5\" sign=\"0\" size=\"1234\"").getPath());
        assertEquals(title, given.notifyTitle);
        assertEquals("3", given.level);
        assertEquals("5", given.metaVersion);
        // sign="0" gives false. Any ginfo without the attribute gets true.
        assertFalse(given.sign);
        assertEquals(1234L, given.size);

        // the last ginfo element wins and starts again from the defaults
        GameDetail defaults = vm.parseLocalConfig(EngineFixture.write(new File(root + "b/config/b.xml"),
                "<config><ginfo id=\"g1\" level=\"3\" metaversion=\"5\" sign=\"0\" size=\"1234\"/>"
                        + "<ginfo id=\"g2\"/></config>").getPath());
        assertEquals("g2", defaults.gameId);
        // The defaults are level "1", metaversion "1", sign true and size 0.
        assertEquals("1", defaults.level);
        assertEquals("1", defaults.metaVersion);
        assertTrue(defaults.sign);
        assertEquals(0L, defaults.size);
    }

    @Test
    public void savePathFallsBackToApkInJarFolder() throws Exception {
        String config = EngineFixture.config(new File(root + "v2/config/game.xml"),
                "savepath=\"/missing/base.apk\"").getPath();
        File jar = EngineFixture.write(new File(root + "v2/jar/game.odex.apk"), "apk");

        // The savepath file is missing, so the config's <version>/jar/<name>.odex.apk is used
        // instead: v2/config/game.xml gives v2/jar/game.odex.apk.
        assertEquals(jar.getPath(), vm.parseLocalConfig(config).savePath);
        jar.delete();
        // When neither file exists the configured path is kept as written.
        assertEquals("/missing/base.apk", vm.parseLocalConfig(config).savePath);
    }

    @Test
    public void resourceOnlyNextReplacesCurrentAndDeletesItsFolder() throws Exception {
        String old = resourceVersion("hu1");
        String next = resourceVersion("hu2");
        putExtract(app, "hulistcurrent", old);
        putExtract(app, "hulistnext", next);
        putExtract(app, "resonly_check", "1");

        vm.enableNext();

        assertEquals(next, extract(app, "hulistcurrent"));
        assertNull(extract(app, "hulistnext"));
        assertNull(extract(app, "resonly_check"));
        // The whole folder of the replaced config (hu1) is deleted, not only its files.
        assertFalse(new File(root + "hu1").exists());
        assertTrue(new File(next).exists());
        // Switching to a new resource version marks the bwbx cache for a check.
        assertTrue(PreferencesHelper.getBoolean(app, "lebian_module_bwbxinfo", "checkCache", false));

        // staged again while already current: only the staging keys go
        putExtract(app, "hulistnext", next);
        putExtract(app, "resonly_check", "1");
        // next equals current here, so its folder must survive the delete step.
        vm.enableNext();

        assertEquals(next, extract(app, "hulistcurrent"));
        assertNull(extract(app, "hulistnext"));
        assertNull(extract(app, "resonly_check"));
        assertTrue(new File(next).exists());
    }

    private String resourceVersion(String dir) throws Exception {
        File res = EngineFixture.write(new File(root + dir + "/res.zip"), "res");
        return EngineFixture.config(new File(root + dir + "/hu.xml"),
                "savepath=\"" + res.getPath() + "\"").getPath();
    }

    @Test
    public void enableVmFlagSendsOnlyChangesAndRecordsThemOnSuccess() throws Exception {
        String pkg = app.getPackageName();
        CoreProvider engine = EngineFixture.engine(app);
        // sandbox_flag and cap_flag hold the wanted values. The *_last keys hold what the engine
        // last accepted.
        PreferencesHelper.putInt(app, EXTRACT, "sandbox_flag", 3);
        PreferencesHelper.putLong(app, EXTRACT, "cap_flag", 4L);

        vm.enableVmFlag(pkg);

        assertEquals(3, (int) engine.sandboxTypes.get(pkg));
        assertEquals(4L, (long) engine.capFlags.get(pkg));
        // The foreground flag 2 goes out with a changed sandbox type; below, with the type
        // unchanged, it stays 0.
        assertEquals(2, engine.amsForeground);
        assertEquals(3, PreferencesHelper.getInt(app, EXTRACT, "sandbox_flag_last", 0));
        assertEquals(4L, PreferencesHelper.getLong(app, EXTRACT, "cap_flag_last", 0L));

        // unchanged values are not sent again; a new cap flag replaces the last one
        engine.sandboxTypes.clear();
        engine.amsForeground = 0;
        PreferencesHelper.putLong(app, EXTRACT, "cap_flag", 8L);
        vm.enableVmFlag(pkg);

        assertFalse(engine.sandboxTypes.containsKey(pkg));
        assertEquals(0, engine.amsForeground);
        // The engine ORs flags in, so 8 rather than 12 shows the last value 4 was cleared first.
        assertEquals(8L, (long) engine.capFlags.get(pkg));
        assertEquals(8L, PreferencesHelper.getLong(app, EXTRACT, "cap_flag_last", 0L));

        // with the engine out of reach nothing is recorded, so the next start sends again
        SdkTestSupport.setStatic(PluginManagerWrapper.class, "sInstance", null);
        PluginManagerWrapper.getInstance(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.zaltatec.absent";
            }

            @Override
            public Context getApplicationContext() {
                // Returns itself so the overridden package name is not bypassed through the real
                // application.
                return this;
            }
        });
        PreferencesHelper.putInt(app, EXTRACT, "sandbox_flag", 5);
        PreferencesHelper.putLong(app, EXTRACT, "cap_flag", 16L);
        vm.enableVmFlag(pkg);

        // Both *_last values still hold what was last sent successfully.
        assertEquals(3, PreferencesHelper.getInt(app, EXTRACT, "sandbox_flag_last", 0));
        assertEquals(8L, PreferencesHelper.getLong(app, EXTRACT, "cap_flag_last", 0L));
    }
}
