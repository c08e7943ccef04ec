package com.zaltatec.sdk.must.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.LBSdkHelper;
import com.zaltatec.sdk.must.utils.PlatformUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The install ABI as must.utils.PlatformUtil gives it from the "Platform" module of the started SDK:
 * from the native library folder's name, its first ELF file, the AAB split names, or, inside the
 * VM, the host package the engine reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ApplicationInfo info;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        helper.init(app.getApplicationInfo().processName);
        // Started only up to attachBaseContext, which is enough for PlatformUtil to reach the
        // Platform module.
        helper.attachBaseContext(app, app.getBaseContext());
        info = app.getApplicationInfo();
    }

    @After
    public void tearDown() throws Exception {
        // The application's ApplicationInfo and the system property are shared across tests. Both
        // are reset so no test sees another's ABI source.
        System.clearProperty("lb.vm.version");
        info.nativeLibraryDir = null;
        info.splitSourceDirs = null;
        SdkTestSupport.resetSingletons();
    }

    /** A library folder holding one file: an ELF header for the machine, or bytes that are not. */
    private String libDir(String name, int machine) throws Exception {
        File dir = tmp.newFolder(name);
        // 64 bytes is the size of a 64-bit ELF header. Only the magic and the machine field are
        // set; the rest stay zero.
        byte[] header = new byte[64];
        // Machine 0 leaves every byte zero. With no ELF magic, the folder name is used.
        if (machine > 0) {
            header[0] = 0x7f;
            header[1] = 'E';
            header[2] = 'L';
            header[3] = 'F';
            // The ELF e_machine field sits at offset 18, little-endian. For example, 183 is
            // written as 0xb7, 0x00.
            header[18] = (byte) machine;
            header[19] = (byte) (machine >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "libgame.so"))) {
            out.write(header);
        }
        return dir.getPath();
    }

    @Test
    public void abiFromTheLibraryFolderName() throws Exception {
        // An empty folder named arm64: the name alone gives the ABI and its 64-bit ARM traits.
        info.nativeLibraryDir = tmp.newFolder("arm64").getPath();
        assertEquals("arm64", PlatformUtil.getInstallAbi());
        assertTrue(PlatformUtil.is64());
        assertTrue(PlatformUtil.isInstallArm());
        assertFalse(PlatformUtil.isInstallX86());
        assertEquals("arm64-v8a", PlatformUtil.getInstallDirAbi());
    }

    @Test
    public void abiFromTheFirstElfFileOtherwiseTheFolderName() throws Exception {
        // ELF machine 62 (x86-64) takes priority over the folder name oat1. Below, 40 is 32-bit
        // ARM and 183 is AArch64.
        info.nativeLibraryDir = libDir("oat1", 62);
        assertEquals("x86_64", PlatformUtil.getInstallAbi());
        assertTrue(PlatformUtil.is64());
        assertTrue(PlatformUtil.isInstallX86());
        assertEquals("x86_64", PlatformUtil.getInstallDirAbi());

        info.nativeLibraryDir = libDir("oat2", 40);
        assertEquals("arm", PlatformUtil.getInstallAbi());
        assertFalse(PlatformUtil.is64());
        assertEquals("armeabi-v7a", PlatformUtil.getInstallDirAbi());

        info.nativeLibraryDir = libDir("oat3", 183);
        assertEquals("arm64", PlatformUtil.getInstallAbi());

        // With no ELF magic in the file, or no file at all, the folder name is the answer.
        info.nativeLibraryDir = libDir("oat4", 0);
        assertEquals("oat4", PlatformUtil.getInstallAbi());

        info.nativeLibraryDir = tmp.newFolder("empty").getPath();
        assertEquals("empty", PlatformUtil.getInstallAbi());
    }

    @Test
    public void abiFromTheAabSplitNames() {
        String[][] cases = {
                {"arm64", "split_config.en.apk", "split_config.arm64_v8a.apk", "split_config.xxhdpi.apk"},
                {"arm", "split_config.armeabi_v7a.apk"},
                {"x86_64", "split_config.x86_64.apk"},
                {"x86", "split_config.x86.apk"},
        };
        // With no library folder, only split names count. Language and density splits are passed
        // over, e.g. split_config.arm64_v8a.apk gives arm64.
        info.nativeLibraryDir = null;
        for (String[] c : cases) {
            String[] splits = new String[c.length - 1];
            for (int i = 1; i < c.length; i++) {
                splits[i - 1] = "/data/app/com.zaltatec.example-1/" + c[i];
            }
            info.splitSourceDirs = splits;
            assertEquals(c[1], c[0], PlatformUtil.getInstallAbi());
        }
        // no splits at all: no ABI
        info.splitSourceDirs = null;
        assertNull(PlatformUtil.getInstallAbi());
    }

    @Test
    public void insideTheVmTheHostPackageTheEngineReportsCounts() throws Exception {
        info.nativeLibraryDir = tmp.newFolder("x86").getPath();
        PackageInfo host = Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // A copy, so changing the host package's folder leaves the app's own info naming x86.
        host.applicationInfo = new ApplicationInfo(host.applicationInfo);
        host.applicationInfo.nativeLibraryDir = tmp.newFolder("arm64").getPath();

        // Setting lb.vm.version makes the host package the engine reports decide, not the own
        // library folder.
        System.setProperty("lb.vm.version", "1");
        assertEquals("arm64", PlatformUtil.getInstallAbi());
        System.clearProperty("lb.vm.version");
        assertEquals("x86", PlatformUtil.getInstallAbi());
    }
}
