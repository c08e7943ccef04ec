package com.zaltatec.sdk.must.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;

import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.EngineFixture;
import com.zaltatec.sdk.must.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The BaseUtil helpers the SDK's jars call.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final String pkg = context.getPackageName();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void obbNamesAndCleanOtherObbKeepsOnlyTheNamedOnes() throws Exception {
        // versionCode 12 is the number in both obb names below.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 12;
        assertEquals("main.12." + pkg + ".obb", BaseUtil.getOriginObbName(context));
        // The backup name is origin.<versionCode>.<package>.<code path last-modified>.obb.
        String bak = "origin.12." + pkg + "." + new File(context.getPackageCodePath()).lastModified() + ".obb";
        assertEquals(bak, BaseUtil.getOriginObbBakName(context));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = BaseUtil.getObbPath(context);
        // Robolectric has no obb dir of its own; the external storage one stands in
        assertTrue(path, path.endsWith("/Android/obb/" + pkg));
        File dir = new File(path);
        dir.mkdirs();
        for (String name : new String[]{"main.11." + pkg + ".obb", "main.12." + pkg + ".obb",
                "main.13." + pkg + ".obb", "main.13." + pkg + ".1.obb", bak, "main.11.com.other.game.obb"}) {
            assertTrue(new File(dir, name).createNewFile());
        }

        // Kept: the named obb, the current versionCode's main obb, the backup, and other packages'
        // files. Other main obbs of this package go, including a suffixed one.
        BaseUtil.cleanOtherObb(context, "main.13." + pkg + ".obb");
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"main.11.com.other.game.obb", "main.12." + pkg + ".obb",
                "main.13." + pkg + ".obb", bak}, left);
    }

    @Test
    public void versionCodeFromMarkerThenMetaDataThenManifest() throws Exception {
        File full = apk("full", 7, 9, "11");
        File plain = apk("plain", 5, 0, null);
        BaseUtil util = BaseUtil.getInstance(context);
        // Priority: the LEBIAN_VERCODE.MF asset (11), then the LEBIAN_VERCODE meta-data (9), then
        // versionCode (7). The asset is read only when the third argument is true.
        assertEquals(11, util.getVerCodeFromApk(full.getPath(), false, true));
        assertEquals(9, util.getVerCodeFromApk(full.getPath(), false, false));
        // isVT ignores the meta-data
        assertEquals(7, util.getVerCodeFromApk(full.getPath(), true, false));
        // With no marker and no meta-data, the manifest versionCode is used.
        assertEquals(5, util.getVerCodeFromApk(plain.getPath(), false, true));
    }

    @Test
    public void isSmallPkgFromTheOwnAssetsOrThePendingVersion() throws Exception {
        // With nothing pending, the host's own assets decide, and they have no tryflag.
        assertFalse(BaseUtil.isSmallPkg(context));
        // A pending archive holding assets/tryflag makes this a small package.
        recordCurrent(apk("trial", 7, 0, null));
        assertTrue(BaseUtil.isSmallPkg(context));
        recordCurrent(apk("plain", 5, 0, null));
        assertFalse(BaseUtil.isSmallPkg(context));
    }

    @Test
    public void handleComponentsDisablesUnlistedAndOtherProcessOnesWithFlagTwoAndBack() throws Exception {
        // The pending archive declares MainSvc, OtherSvc and Recv. handleComponents compares the
        // host's components against that list.
        recordCurrent(apk("full", 7, 9, "11"));
        PackageManager pm = context.getPackageManager();
        ComponentName mainSvc = add(new ServiceInfo(), "com.game.MainSvc", pkg);
        ComponentName otherSvc = add(new ServiceInfo(), "com.game.OtherSvc", pkg + ":remote");
        ComponentName push = add(new ServiceInfo(), "com.igexin.Push", pkg + ":pushservice");
        ComponentName extra = add(new ActivityInfo(), "com.game.Extra", pkg);
        ComponentName recv = add(new ActivityInfo(), "com.game.Recv", pkg);
        ComponentName sdk = new ComponentName(pkg, "com.zaltatec.sdk.debug.LBSdkCrashReportService");
        BaseUtil util = BaseUtil.getInstance(context);

        // Flag 2 disables host components the archive does not list (Extra) and listed ones
        // running outside the main process (OtherSvc). MainSvc, Recv, the push service and the
        // SDK's service stay untouched.
        util.handleComponents(2);
        int off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // 0 is COMPONENT_ENABLED_STATE_DEFAULT, meaning never set.
        assertEquals(0, pm.getComponentEnabledSetting(mainSvc));
        assertEquals(0, pm.getComponentEnabledSetting(recv));
        assertEquals(off, pm.getComponentEnabledSetting(otherSvc));
        assertEquals(off, pm.getComponentEnabledSetting(extra));
        assertEquals(0, pm.getComponentEnabledSetting(push));
        assertEquals(0, pm.getComponentEnabledSetting(sdk));

        // Flag 0 sets the disabled ones back to default.
        util.handleComponents(0);
        assertEquals(0, pm.getComponentEnabledSetting(otherSvc));
        assertEquals(0, pm.getComponentEnabledSetting(extra));
        // the same flag again does nothing
        pm.setComponentEnabledSetting(extra, off, PackageManager.DONT_KILL_APP);
        util.handleComponents(0);
        assertEquals(off, pm.getComponentEnabledSetting(extra));
    }

    @Test
    public void deleteDirLeavesSkippedEntries() throws Exception {
        File root = tmp.newFolder("root");
        File keep = EngineFixture.write(new File(root, "a/keep.txt"), "k");
        EngineFixture.write(new File(root, "a/drop.txt"), "d");
        new File(root, "b/c").mkdirs();

        // Skipped files stay along with the folders that hold them, while emptied folders such as
        // b/c go. true is still returned even though root remains.
        assertTrue(BaseUtil.deleteDir(root, Collections.singleton(keep)));
        assertEquals(Collections.singletonList("a"), Arrays.asList(root.list()));
        assertArrayEquals(new String[]{"keep.txt"}, keep.getParentFile().list());
    }

    @Test
    public void computeFileMd5() throws Exception {
        File file = EngineFixture.write(tmp.newFile(), "abc");
        // "0d" and "0f" show the zero padding of each byte
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseUtil.computeFileMd5(file.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(BaseUtil.computeFileMd5(file.getPath() + ".none"));
    }

    @Test
    public void unZipFileExtractsAndRefusesParentPaths() throws Exception {
        File out = tmp.newFolder("out");
        EngineFixture.write(new File(out, "old.txt"), "old");
        // The directory entry d/ creates the folder, and the existing old.txt is replaced. No
        // old.txt.tmp may remain afterwards.
        BaseUtil.unZipFile(zip("good.zip", "d/", "", "d/e.txt", "e", "old.txt", "new"), out.getPath());
        assertEquals("e", read(new File(out, "d/e.txt")));
        assertEquals("new", read(new File(out, "old.txt")));
        assertFalse(new File(out, "old.txt.tmp").exists());

        File inner = tmp.newFolder("inner");
        try {
            // An entry with ../ ends extraction with IOException. Earlier entries stay written,
            // and nothing is written outside the target.
            BaseUtil.unZipFile(zip("evil.zip", "ok.txt", "ok", "../evil.txt", "x"), inner.getPath());
            fail();
        } catch (IOException expected) {
        }
        assertTrue(new File(inner, "ok.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void resolveDrawableNumbersThePictures() throws Exception {
        String v4 = "res/drawable-nodpi-v4/lebian_main_background_normal";
        // numbering from 1: the unnumbered picture takes index 0
        File out = tmp.newFolder("ui1");
        // The drawable-nodpi-v4 prefix is stripped, and numbered pictures keep their numbers.
        BaseUtil.resolveDrawable(zip("ui1.apk", v4 + "_1.jpg", "one", v4 + "_2.jpg", "two",
                v4 + ".jpg", "plain").getPath(), out.getPath());
        assertEquals("plain", read(new File(out, "lebian_main_background_normal_0.jpg")));
        assertEquals("two", read(new File(out, "lebian_main_background_normal_2.jpg")));

        // numbering from 0: it takes the first free index; drawable-nodpi is read too
        String nodpi = "res/drawable-nodpi/lebian_main_background_normal";
        out = tmp.newFolder("ui2");
        BaseUtil.resolveDrawable(zip("ui2.apk", nodpi + "_0.jpg", "zero", nodpi + ".jpg", "plain")
                .getPath(), out.getPath());
        assertEquals("zero", read(new File(out, "lebian_main_background_normal_0.jpg")));
        assertEquals("plain", read(new File(out, "lebian_main_background_normal_1.jpg")));
    }

    /** Declares a host service (ServiceInfo) or receiver (ActivityInfo) in a process. */
    private ComponentName add(ComponentInfo ci, String name, String process) {
        ci.packageName = pkg;
        ci.name = name;
        // processName is what handleComponents compares to the main process.
        ci.processName = process;
        ci.applicationInfo = context.getApplicationInfo();
        if (ci instanceof ServiceInfo) {
            shadowOf(context.getPackageManager()).addOrUpdateService((ServiceInfo) ci);
        } else {
            shadowOf(context.getPackageManager()).addOrUpdateReceiver((ActivityInfo) ci);
        }
        return new ComponentName(pkg, name);
    }

    /** Records a pending, not yet installed version at the given archive path. */
    private void recordCurrent(File apk) throws Exception {
        File config = EngineFixture.write(tmp.newFile(), "<ginfo id=\"g\" version=\"2\" size=\"1\" expsize=\"0\" savepath=\""
                + apk + "\"/>");
        // The config's path goes into the current slot, and its savepath names the archive.
        PreferencesHelper.putString(context, PreferencesHelper.MODULE_EXTRACTINFO, "current", config.getPath());
    }

    /** An aapt-built archive: meta-data 0 and marker null mean none; "trial" has assets/tryflag. */
    private File apk(String name, int versionCode, int meta, String marker) throws Exception {
        List<String> assets = new ArrayList<>();
        if (marker != null) {
            // The marker text ends in a newline, yet it is read as 11, so surrounding whitespace
            // does not count.
            assets.addAll(Arrays.asList("assets/lebian/LEBIAN_VERCODE.MF", marker + "\n"));
        }
        if (name.equals("trial")) {
            assets.addAll(Arrays.asList("assets/tryflag", "1"));
        }
        return EngineFixture.apk(context, new File(tmp.getRoot(), name + ".apk"),
                "android:versionCode=\"" + versionCode + "\"",
                (meta > 0 ? "<meta-data android:name=\"LEBIAN_VERCODE\" android:value=\"" + meta + "\"/>" : "")
                        + "<service android:name=\"com.game.MainSvc\"/><service android:name=\"com.game.OtherSvc\"/>"
                        + "<receiver android:name=\"com.game.Recv\"/>",
                assets.toArray(new String[0]));
    }

    /** A zip of name/content pairs; a name ending in "/" is a directory entry. */
    private File zip(String name, String... entries) throws Exception {
        return EngineFixture.zip(new File(tmp.getRoot(), name), entries);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
