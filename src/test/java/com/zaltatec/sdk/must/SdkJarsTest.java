package com.zaltatec.sdk.must;

import static com.zaltatec.sdk.must.SdkStart.sdk;
import static com.zaltatec.sdk.must.EngineFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaltatec.example.ExampleApplication;
import com.zaltatec.open.GlobalSettings;
import com.zaltatec.sdk.must.base.SdkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.zip.ZipFile;

/**
 * SDK jars in the launcher process: staged jars replace the old ones, the vm jar of a new
 * version, and the background check once the jars are there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SdkJarsTest {

    @After
    public void tearDown() throws Exception {
        GlobalSettings.USE_REGENG = true;
        SdkStart.reset();
    }

    @Test
    public void launcherStartMovesStagedJarsReadOnlyAndDropsTheOldBuild() throws Exception {
        Application app = SdkStart.app();
        String[] oldBuild = {"zaltatec.dex", "libzaltatec/libmain.so", "oat/arm64/lbui.odex",
                "oat/arm64/lbui.vdex", "liblbui/libui.so"};
        for (String file : oldBuild) {
            EngineFixture.write(sdk(file), "");
        }
        zip(sdk("zaltatec.jar"), "old", "");
        zip(sdk("lbui.jar"), "old", "");
        zip(sdk("new/main/zaltatec.jar"), "new", "");
        zip(sdk("new/ui/lbui.jar"), "new", "");
        EngineFixture.write(sdk("new/vm/lbvmrt.jar"), "not a zip");
        PreferencesHelper.putString(app, PreferencesHelper.MODULE_BASE, "newlbvmrt.jar", "1");

        SdkStart.start("");

        for (String jar : new String[]{"zaltatec.jar", "lbui.jar"}) {
            try (ZipFile moved = new ZipFile(sdk(jar))) {
                assertNotNull(jar, moved.getEntry("new"));
            }
            assertFalse(jar, Files.getPosixFilePermissions(sdk(jar).toPath())
                    .contains(PosixFilePermission.OWNER_WRITE));
        }
        // a staged file that is no zip is dropped with its pending mark
        for (String gone : new String[]{"zaltatec.dex", "libzaltatec", "oat/arm64/lbui.odex",
                "oat/arm64/lbui.vdex", "liblbui", "new/main", "new/ui", "new/vm/lbvmrt.jar", "lbvmrt.jar"}) {
            assertFalse(gone, sdk(gone).exists());
        }
        assertNull(PreferencesHelper.getString(app, PreferencesHelper.MODULE_BASE, "newlbvmrt.jar", null));
    }

    @Test
    public void vmJarOfTheNewVersionIsCopiedOnlyWhenItsCodeIsHigher() throws Exception {
        assertFalse(copiesVmJarOfNewVersion(2, 2));
        assertTrue(copiesVmJarOfNewVersion(2, 3));
    }

    /** A launcher start with both vm jars; true when the new version's jar was copied in. */
    private static boolean copiesVmJarOfNewVersion(int oldCode, int newCode) throws Exception {
        Application app = SdkStart.app();
        EngineFixture.apk(app, sdk("lbvmrt.jar"), "android:versionCode=\"" + oldCode + "\"", "", "assets/v", "old");
        File newver = EngineFixture.apk(app, sdk("newver/lbvmrt.jar"), "android:versionCode=\"" + newCode + "\"", "",
                "assets/v", "new");
        SdkManager.getInstance(app).init(app.getPackageName());
        if (!Arrays.equals(Files.readAllBytes(newver.toPath()), Files.readAllBytes(sdk("lbvmrt.jar").toPath()))) {
            return false;
        }
        assertEquals(newCode, PreferencesHelper.getInt(app, PreferencesHelper.MODULE_BASE, "newvm", 0));
        return true;
    }

    @Test
    public void sdkExistsFollowsUseRegengAndAStartWithAllJarsAsksForTheBackgroundCheck() throws Exception {
        Application app = SdkStart.app();
        zip(sdk("zaltatec.jar"));
        zip(sdk("lbmust.jar"));
        zip(sdk("lbui.jar"));
        SdkManager sdk = SdkManager.getInstance(app);
        assertFalse(sdk.sdkExists());
        GlobalSettings.USE_REGENG = false;
        assertTrue(sdk.sdkExists());
        GlobalSettings.USE_REGENG = true;

        shadowOf(app).clearStartedServices();
        SdkStart.start("");
        assertNull(bgCheck(app));

        zip(sdk("lbvmrt.jar"));
        SdkStart.start("");
        Intent bg = bgCheck(app);
        assertEquals("com.zaltatec.open.action.gameverchk", bg.getAction());
        assertTrue(bg.getBooleanExtra("startGame", false));
        assertTrue(bg.getBooleanExtra("startQuery", false));
        assertTrue(bg.getBooleanExtra("extra.lbsdk.hostintent", false));
    }

    private static Intent bgCheck(Application app) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (SdkManager.BGSERVICE_CALSS_NAME.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
