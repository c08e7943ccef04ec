package com.zaltatec.sdk.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.common.util.Utils;
import com.zaltatec.sdk.must.app.LBMustModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * LogModule (log level from the settings) and RuntimeModule (main process, record and
 * download-only marks), each in a module system attached to a host whose assets the test builds.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeAndLogModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset both before and after, so neither this class nor a later one starts from leftover
        // singletons.
        SdkTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the pid set in mainProcessIsTheOneNamedAsTheApp.
        ShadowProcess.reset();
        SdkTestSupport.resetSingletons();
    }

    /** The app seen through a package whose assets are the given name/content pairs. */
    private Context hostWithAssets(String... assets) throws Exception {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments come in name/content pairs. An odd count makes assets[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < assets.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + assets[i]));
                zip.write(assets[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        // Built by reflection. addAssetPath reads the zip as a package, so its entries under
        // "assets/" become that package's assets.
        final AssetManager assetManager = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, apk.getPath());
        // Only getAssets is replaced. Everything else, including the external files dir, comes
        // from the app.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assetManager;
            }
        };
    }

    private Context hostLogLevel(String level) throws Exception {
        return hostWithAssets("lebian/globalSettings.xml",
                "<settings><setting key=\"log_level\" value=\"" + level + "\"/></settings>");
    }

    /**
     * The module system is attached but not initialized. getService already works at this point,
     * which runtime relies on.
     */
    private static LBMustModule modules(Context context) {
        LBMustModule modules = new LBMustModule();
        modules.attachApplication(RuntimeEnvironment.getApplication());
        modules.attachBaseContext(context);
        return modules;
    }

    private RuntimeModule runtime(Context context) {
        return (RuntimeModule) modules(context).getService(RuntimeModule.SERVICE_NAME);
    }

    @Test
    public void logLevelComesFromTheSettings() throws Exception {
        modules(hostLogLevel("ERROR")).initialize();
        assertEquals(Xlog.ERROR, Xlog.getLogLevel());

        modules(hostLogLevel("quiet")).initialize();
        assertEquals(Xlog.QUIET, Xlog.getLogLevel());

        // a level it does not know is INFO
        modules(hostLogLevel("DEBUG")).initialize();
        assertEquals(Xlog.INFO, Xlog.getLogLevel());
    }

    @Test
    public void debugModeLogsEverything() throws Exception {
        // A "debug" folder in the external files dir turns on debug mode. That overrides the
        // settings' ERROR with VERBOSE.
        new File(app.getExternalFilesDir(null), "debug").mkdirs();
        modules(hostLogLevel("ERROR")).initialize();
        assertEquals(Xlog.VERBOSE, Xlog.getLogLevel());
    }

    @Test
    public void marksComeFromTheAssetsOrTheDebugFolder() throws Exception {
        RuntimeModule runtime = runtime(hostWithAssets("zmunity.small", "1"));
        assertTrue(runtime.isRecordMode());
        assertFalse(runtime.isOnlyDownloading());

        runtime = runtime(hostWithAssets("lebian/zmdownload", "1"));
        assertFalse(runtime.isRecordMode());
        assertTrue(runtime.isOnlyDownloading());


        // The debug folder's "assets" copy counts like the host's own assets, even with no marks
        // in the real assets.
        File mark = new File(app.getExternalFilesDir(null), "debug/assets/lebian/zmdownload");
        mark.getParentFile().mkdirs();
        mark.createNewFile();
        runtime = runtime(app);
        assertFalse(runtime.isRecordMode());
        assertTrue(runtime.isOnlyDownloading());
    }

    @Test
    public void mainProcessIsTheOneNamedAsTheApp() throws Exception {
        // the JVM's own process stands for the app's: its name is what /proc gives for its pid
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        String savedName = app.getApplicationInfo().processName;
        try {
            // Naming the app after the JVM's process makes the current pid the main process.
            app.getApplicationInfo().processName = Utils.getProcessName(pid);
            assertTrue(runtime(app).isMainProcess());

            // The app's usual name differs from the JVM process's name, so this is no longer the
            // main process.
            app.getApplicationInfo().processName = savedName;
            assertFalse(runtime(app).isMainProcess());
        } finally {
            app.getApplicationInfo().processName = savedName;
        }
    }
}
