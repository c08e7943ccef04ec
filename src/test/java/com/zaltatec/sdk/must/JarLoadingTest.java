package com.zaltatec.sdk.must;

import static com.zaltatec.sdk.must.SdkStart.sdk;
import static com.zaltatec.sdk.must.EngineFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaltatec.example.ExampleApplication;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.base.BaseUtil;
import com.zaltatec.sdk.must.base.SdkManager;
import com.zaltatec.sdk.must.utils.HackUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

import dalvik.system.DexClassLoader;

/**
 * Jar loading through SdkManager.load: native libraries of the best ABI, the extraction record,
 * the emulator's second liblbfb, and the shared loader. Dex does not run on the JVM, so the loader
 * is shown by its parent, path and libraries, not by classes loaded from it. Its splice into the
 * context loader's chain sets java.lang.ClassLoader.parent, which JDK 17 hides from reflection, so
 * the splice itself cannot be shown here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class JarLoadingTest {
    private final String mArch = System.getProperty("os.arch");
    private Application mApp;
    private SdkManager mSdk;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setStatic(HackUtil.class, "sOurClassLoader", null);
        mApp = SdkStart.app();
        mSdk = SdkManager.getInstance(mApp);
        device("aarch64", "/data/app/game/lib/arm64", "arm64-v8a", "armeabi-v7a");
    }

    @After
    public void tearDown() throws Exception {
        System.setProperty("os.arch", mArch);
        SdkStart.reset();
    }

    /** The machine: its arch, the app's native library dir (the install ABI), Build's ABIs. */
    private void device(String arch, String nativeLibraryDir, String... abis) {
        System.setProperty("os.arch", arch);
        mApp.getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        ShadowBuild.setSupportedAbis(abis);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(sdk(path).toPath()), "UTF-8");
    }

    @Test
    public void mainJarGetsANewLoaderAndLaterJarsJoinIt() throws Exception {
        File main = zip(sdk("zaltatec.jar"), "classes.dex", "", "lib/x86_64/liblbfb.so", "x86_64",
                "lib/armeabi-v7a/liblbfb.so", "arm", "lib/arm64-v8a/liblbfb.so", "arm64");
        ClassLoader topParent = mApp.getClassLoader().getParent();
        mSdk.load("zaltatec.jar", mApp.getPackageName());

        assertEquals("arm64", read("libzaltatec/liblbfb.so"));
        assertFalse(sdk("libzaltatec/liblbfb_x86.so").exists());
        ClassLoader ours = (ClassLoader) SdkTestSupport.getStatic(HackUtil.class, "sOurClassLoader");
        assertTrue(ours instanceof DexClassLoader);
        // it takes the old parent of the topmost user loader of the context's chain
        assertSame(topParent, ours.getParent());
        String path = ours.toString();
        assertTrue(path, path.contains("zip file \"" + main.getPath() + "\""));
        assertEquals(sdk("libzaltatec/liblbfb.so").getPath(), ((DexClassLoader) ours).findLibrary("lbfb"));

        File ui = zip(sdk("lbui.jar"), "classes.dex", "", "lib/arm64-v8a/libui.so", "ui");
        mSdk.load("lbui.jar", mApp.getPackageName());
        assertEquals("ui", read("liblbui/libui.so"));
        assertSame(ours, SdkTestSupport.getStatic(HackUtil.class, "sOurClassLoader"));
        path = ours.toString();
        assertTrue(path, path.indexOf(ui.getPath()) >= 0 && path.indexOf(ui.getPath()) < path.indexOf(main.getPath()));
        assertEquals(sdk("liblbui/libui.so").getPath(), ((DexClassLoader) ours).findLibrary("ui"));
    }

    @Test
    public void extractionRecordSkipsWhileItMatchesAndForTheMainJarWhileALibraryIsLeft() throws Exception {
        zip(sdk("zaltatec.jar"), "lib/arm64-v8a/liblbfb.so", "a", "lib/arm64-v8a/libb.so", "b");
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        sdk("libzaltatec/liblbfb.so").delete();
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        assertFalse(sdk("libzaltatec/liblbfb.so").exists());
        sdk("libzaltatec/libb.so").delete();
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        assertEquals("a", read("libzaltatec/liblbfb.so"));

        zip(sdk("lbui.jar"), "lib/arm64-v8a/libui.so", "ui");
        mSdk.load("lbui.jar", mApp.getPackageName());
        sdk("liblbui/libui.so").delete();
        mSdk.load("lbui.jar", mApp.getPackageName());
        assertFalse(sdk("liblbui/libui.so").exists());
        // a changed jar no longer matches its record
        zip(sdk("lbui.jar"), "lib/arm64-v8a/libui.so", "ui 2");
        mSdk.load("lbui.jar", mApp.getPackageName());
        assertEquals("ui 2", read("liblbui/libui.so"));
    }

    @Test
    public void armInstallOnAnEmulatorAddsTheX86LiblbfbUnderItsOwnName() throws Exception {
        device("x86_64", "/data/app/game/lib/arm64", "x86_64", "arm64-v8a");
        zip(sdk("zaltatec.jar"), "lib/arm64-v8a/liblbfb.so", "arm64", "lib/x86_64/liblbfb.so", "x86_64",
                "lib/arm64-v8a/libgame.so", "game");
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        assertEquals("arm64", read("libzaltatec/liblbfb.so"));
        assertEquals("x86_64", read("libzaltatec/liblbfb_x86.so"));
        assertEquals("game", read("libzaltatec/libgame.so"));

        // an x86 install on the same emulator takes the x86 libraries alone
        device("x86_64", "/data/app/game/lib/x86_64", "x86_64", "arm64-v8a");
        BaseUtil.deleteDir(sdk("libzaltatec"));
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        assertEquals("x86_64", read("libzaltatec/liblbfb.so"));
        assertFalse(sdk("libzaltatec/liblbfb_x86.so").exists());
    }

    @Test
    public void aFailedWriteOnTheEmulatorLeavesNoRecordSoTheNextLoadExtractsAgain() throws Exception {
        device("x86_64", "/data/app/game/lib/arm64", "x86_64", "arm64-v8a");
        zip(sdk("zaltatec.jar"), "lib/arm64-v8a/liblbfb.so", "arm64", "lib/x86_64/liblbfb.so", "x86_64",
                "lib/arm64-v8a/libgame.so", "game");
        // a folder stands where libgame.so is to be written
        sdk("libzaltatec/libgame.so").mkdirs();
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        assertFalse(sdk("libzaltatec/.zaltatec.jar.newsinfo").exists());

        sdk("libzaltatec/libgame.so").delete();
        mSdk.load("zaltatec.jar", mApp.getPackageName());
        assertEquals("game", read("libzaltatec/libgame.so"));
    }
}
