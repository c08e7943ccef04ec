package com.zaltatec.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zaltatec.open.GlobalSettings;
import com.zaltatec.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Launcher's privacy gate: with START_CHECK_PRIVACY_PERMISSION on in the host's settings, the
 * SDK's own services wait for the privacy mark.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File privacyMark;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        // Turns the privacy gate on. GlobalSettings fields are static and outlive the test, so
        // tearDown turns it off again.
        GlobalSettings.START_CHECK_PRIVACY_PERMISSION = true;
        // The mark sits in the app's data directory, the parent of the cache directory.
        privacyMark = new File(app.getCacheDir().getParent(), "lebian_privacy");
    }

    @After
    public void tearDown() throws Exception {
        // Resets both static settings and deletes the mark, so no consent carries over into the
        // next test.
        GlobalSettings.START_CHECK_PRIVACY_PERMISSION = false;
        GlobalSettings.SELECTED_AREA = 0;
        privacyMark.delete();
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void sdkServicesAreDroppedWithToastUntilPrivacyIsChecked() {
        Launcher.with(app).startService(sdkAction());
        Launcher.with(app).startService(new Intent().setComponent(
                new ComponentName(app, "com.zaltatec.sdk.main.BGService")));
        // Runs what was posted to the main looper, so that the toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // One toast for each dropped start: the SDK action and the BGService component.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("LebianSdk.setPrivacyChecked"));

        // the host's own services are not held back
        Launcher.with(app).startService(new Intent("com.zaltatec.example.action.SYNC").setPackage(app.getPackageName()));
        // Started at once, with no privacy mark and no area chosen.
        assertEquals("com.zaltatec.example.action.SYNC", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void startedOnceThePrivacyMarkOrAnAreaIsThere() throws Exception {
        assertTrue(privacyMark.createNewFile());
        Launcher.with(app).startService(sdkAction());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.zaltatec.open.action.gameverchk", started.getAction());
        // A start let through by the gate carries extra.lbsdk.hostintent set to true.
        assertTrue(started.getBooleanExtra("extra.lbsdk.hostintent", false));

        // a chosen area counts as consent too
        assertTrue(privacyMark.delete());
        // An area of 2 with no mark on disk.
        GlobalSettings.SELECTED_AREA = 2;
        Launcher.with(app).startService(new Intent().setComponent(
                new ComponentName(app, "com.zaltatec.sdk.main.BGService")));
        assertEquals("com.zaltatec.sdk.main.BGService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Idles the looper so that any posted toast would be counted before asserting none.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private Intent sdkAction() {
        return new Intent("com.zaltatec.open.action.gameverchk").setPackage(app.getPackageName());
    }
}
