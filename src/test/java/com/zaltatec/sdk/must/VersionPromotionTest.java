package com.zaltatec.sdk.must;

import static com.zaltatec.sdk.must.EngineFixture.extract;
import static com.zaltatec.sdk.must.EngineFixture.putExtract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.galtenor.kxqp.platform.CoreProvider;
import com.galtenor.kxqp.platform.EngineEntry;
import com.zaltatec.example.ExampleApplication;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.common.sp.ShareMemory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * A staged next version promoted at start-up of the main process, through the host's calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class VersionPromotionTest {
    private Application app;
    private String root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Staged versions go under this root, e.g. root + "v2/jar/base.odex.apk".
        root = app.getApplicationInfo().dataDir + "/lebian/";
        SdkTestSupport.resetSingletons();
        // Static engine state outlives a test, so it is cleared here. The sApplication and
        // sCreated checks then see only this start.
        EngineEntry.sApplication = null;
        // what an earlier run of this install left: its marker, so the start is not a first one
        File marker = new File(app.getApplicationInfo().dataDir + "/lebiansdk/",
                String.valueOf(new File(app.getPackageResourcePath()).lastModified()));
        // createNewFile fails if lebiansdk is missing, so the folder is made first.
        marker.getParentFile().mkdirs();
        marker.createNewFile();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    /** Stages version dir/config/game.xml naming apk as a download leaves it: next = preinstall. */
    private String stage(String dir, File apk) throws Exception {
        String config = EngineFixture.config(new File(root + dir + "/config/game.xml"),
                "savepath=\"" + apk.getPath() + "\"").getPath();
        // next and preinstall both name the same config. Promotion is expected to clear both.
        putExtract(app, "next", config);
        putExtract(app, "preinstall", config);
        return config;
    }

    /**
     * The host's three calls in order. The process name equals the package name, which makes this
     * the main process.
     */
    private boolean startMainProcess() {
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        helper.init(app.getPackageName());
        boolean runOwnAttach = helper.attachBaseContext(app, app.getBaseContext());
        helper.onCreate(app);
        return runOwnAttach;
    }

    @Test
    public void stagedVersionIsInstalledIntoEngineAndPromoted() throws Exception {
        // The library entry uses the first supported ABI, so the engine finds a matching library
        // on whatever ABI the test JVM reports.
        File apk = EngineFixture.apk(app, new File(root + "v2/jar/base.odex.apk"), "android:versionCode=\"2\"", "",
                "lib/" + Build.SUPPORTED_ABIS[0] + "/libgame.so", "elf");
        String config = stage("v2", apk);

        // With a promoted version, attachBaseContext answers false.
        assertFalse(startMainProcess());

        CoreProvider engine = EngineFixture.engine(app);
        assertEquals(apk.getPath(), engine.installed.get(app.getPackageName()));
        assertEquals(config, extract(app, "current"));
        assertNull(extract(app, "next"));
        assertNull(extract(app, "preinstall"));
        assertTrue(new ShareMemory(app).getBoolean("hotUpgrade"));
        assertEquals(apk.getPath(), LBSdkHelper.getApkPath(app.getBaseContext()));
        // with a current version the main process is handed to the engine
        assertEquals(app, EngineEntry.sApplication);
        assertTrue(EngineEntry.sCreated);
    }

    @Test
    public void currentVersionWhoseLibraryFolderIsGoneIsInstalledAgain() throws Exception {
        File apk = EngineFixture.apk(app, new File(root + "v2/jar/base.odex.apk"), "android:versionCode=\"2\"", "",
                "lib/" + Build.SUPPORTED_ABIS[0] + "/libgame.so", "elf");
        putExtract(app, "current", EngineFixture.config(new File(root + "v2/config/game.xml"),
                "savepath=\"" + apk.getPath() + "\"").getPath());
        // the engine knows the package, but its native library folder is not there
        EngineFixture.engine(app).installed.put(app.getPackageName(), apk.getPath());

        startMainProcess();

        // The engine's package info tells where it extracted native libraries. The file there must
        // hold the apk entry's bytes again.
        String libraries = PluginManagerWrapper.getInstance(app).getPackageInfo(0, app.getPackageName(), 0)
                .applicationInfo.nativeLibraryDir;
        assertEquals("elf", new String(Files.readAllBytes(new File(libraries, "libgame.so").toPath()), "UTF-8"));
    }

    @Test
    public void apkRefusedByEngineLeavesCurrentUnchanged() throws Exception {
        File oldApk = EngineFixture.apk(app, new File(root + "v1/jar/base.odex.apk"), "android:versionCode=\"2\"", "");
        String oldConfig = EngineFixture.config(new File(root + "v1/config/game.xml"),
                "savepath=\"" + oldApk.getPath() + "\"").getPath();
        putExtract(app, "current", oldConfig);
        // This is not a zip, so the engine refuses it.
        File broken = EngineFixture.write(new File(root + "v2/jar/base.odex.apk"), "not an archive");
        String config = stage("v2", broken);

        startMainProcess();

        assertEquals(oldConfig, extract(app, "current"));
        // The refused version stays staged in next.
        assertEquals(config, extract(app, "next"));
        assertFalse(new ShareMemory(app).getBoolean("hotUpgrade"));
        // the engine holds the current version, installed again as it was missing there
        assertEquals(oldApk.getPath(), EngineFixture.engine(app).installed.get(app.getPackageName()));
        assertEquals(oldApk.getPath(), LBSdkHelper.getApkPath(app.getBaseContext()));
        // The refused apk is left on disk.
        assertTrue(broken.exists());
        // the reinstall prompt is asked for
        Intent prompt = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.zaltatec.open.action.startPromptActivity", prompt.getAction());
        assertTrue(prompt.getBooleanExtra("reinstall", false));
    }
}
