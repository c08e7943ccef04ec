package com.zaltatec.sdk.must;

import static com.zaltatec.sdk.must.SdkStart.sdk;
import static com.zaltatec.sdk.must.EngineFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;

import com.galtenor.kxqp.platform.EngineEntry;
import com.tm.sdk.proxy.Proxy;
import com.zaltatec.example.ExampleApplication;
import com.zaltatec.open.GlobalSettings;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.common.util.Constants;
import com.zaltatec.sdk.debug.LBSdkCrashHandlerManager;
import com.zaltatec.sdk.must.app.PlatformModule;
import com.zaltatec.sdk.must.utils.HackUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * Start-up by process name: the engine's process, the helper processes, the main process with a
 * new version, and the privacy start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ProcessStartupTest {

    @Before
    public void setUp() {
        GlobalSettings.ENABLE_CRASH_REPORT = false;
        EngineEntry.sApplication = null;
        EngineEntry.sCreated = false;
    }

    @After
    public void tearDown() throws Exception {
        GlobalSettings.ENABLE_CRASH_REPORT = true;
        SdkStart.reset();
    }

    private static boolean crashReporting() {
        return Thread.getDefaultUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager;
    }

    private static String jarLoader() throws Exception {
        return String.valueOf(SdkTestSupport.getStatic(HackUtil.class, "sOurClassLoader"));
    }

    @Test
    public void lbcoreLoadsTheVmJarAndHandsTheProcessToTheEngine() throws Exception {
        Application app = SdkStart.app();
        zip(sdk("new/vm/lbvmrt.jar"), "classes.dex", "");

        assertFalse(SdkStart.attach(":lbcore"));
        assertTrue(crashReporting());
        assertTrue(jarLoader().contains(sdk("lbvmrt.jar").getPath()));
        assertSame(app, EngineEntry.sApplication);
        assertSame(app.getBaseContext(), EngineEntry.sBase);
        assertFalse(EngineEntry.sCreated);
        LBSdkHelper.getInstance(app).onCreate(app);
        assertTrue(EngineEntry.sCreated);
    }

    @Test
    public void helperProcessesReportCrashesExceptTheBugReportOneAndDnsStartsItsProxy() throws Exception {
        SdkStart.withoutMainJar();
        assertFalse(SdkStart.start(":lebian.bugreport"));
        assertFalse(crashReporting());
        assertFalse(SdkStart.start(":lebian.dns"));
        assertTrue(crashReporting());
        assertSame(SdkStart.app(), Proxy.sStarted);
    }

    @Test
    public void lbmainLoadsTheJarsOnceWhenBothAttachPathsRun() throws Exception {
        SdkStart.withoutMainJar();
        String main = zip(sdk("zaltatec.jar"), "classes.dex", "").getPath();
        String ui = zip(sdk("lbui.jar"), "classes.dex", "").getPath();
        LBSdkHelper helper = privacyStart(":lbmain");
        assertFalse(helper.attachBaseContext(SdkStart.app(), SdkStart.app().getBaseContext()));
        String path = jarLoader();
        assertTrue(path, path.contains(main) && path.contains(ui));
        assertEquals(path, path.indexOf(main), path.lastIndexOf(main));
        assertEquals(path, path.indexOf(ui), path.lastIndexOf(ui));
    }

    @Test
    public void mainProcessWithANewVersionRenamesProvidersAwayAndGoesToTheEngine() throws Exception {
        Application app = SdkStart.app();
        SdkStart.keepState();
        SdkStart.newVersion();
        zip(sdk("lbvmrt.jar"), "classes.dex", "");
        String[] names = {"com.game.Provider", EngineEntry.class.getName(), "android.support.v4.content.FileProvider"};
        ProviderInfo[] providers = new ProviderInfo[3];
        for (int i = 0; i < 3; i++) {
            providers[i] = new ProviderInfo();
            providers[i].name = names[i];
            providers[i].applicationInfo = app.getApplicationInfo();
        }
        Object bound = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mBoundApplication");
        ReflectionHelpers.setField(bound, "providers", Arrays.asList(providers));

        assertFalse(SdkStart.start(""));
        assertEquals("com.lbsdk.removed.x.y.z", providers[0].applicationInfo.packageName);
        for (int i = 1; i < 3; i++) {
            assertSame(app.getApplicationInfo(), providers[i].applicationInfo);
        }
        assertEquals(app.getPackageName(), app.getApplicationInfo().packageName);
        assertTrue(jarLoader().contains(sdk("lbvmrt.jar").getPath()));
        assertSame(app, EngineEntry.sApplication);
        assertTrue(EngineEntry.sCreated);
    }

    @Test
    public void privacyStartMovesStagedJarsUnlessTheNextChapterIsOnTopAndStartsNoWork() throws Exception {
        Application app = SdkStart.app();
        for (String jar : new String[]{"new/main/zaltatec.jar", "lbmust.jar", "lbui.jar", "lbvmrt.jar"}) {
            zip(sdk(jar));
        }
        ComponentName next = new ComponentName(app, "com.zaltatec.open.NextChapterActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(next);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(next,
                new IntentFilter(Constants.ACTION.ACTION_START_NEXT_CHAPTER));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = next;
        shadowOf(am).setTasks(Collections.singletonList(task));
        privacyStart("");
        assertTrue(sdk("new/main/zaltatec.jar").exists());

        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        PreferencesHelper.putInt(app, PreferencesHelper.MODULE_BASE, "comp_flag", 2);
        shadowOf(app).clearStartedServices();
        privacyStart("");
        assertFalse(sdk("new/main/zaltatec.jar").exists());
        assertTrue(sdk("zaltatec.jar").exists());
        assertTrue(LBSdkHelper.getApplication().getService("Platform") instanceof PlatformModule);
        assertEquals(0, PreferencesHelper.getInt(app, PreferencesHelper.MODULE_BASE, "comp_flag", -1));
        assertFalse(crashReporting());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }

    private static LBSdkHelper privacyStart(String suffix) throws Exception {
        SdkStart.reset();
        Application app = SdkStart.app();
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        helper.init(app.getPackageName() + suffix);
        helper.attachBaseContextPrivacy(app, app.getBaseContext());
        return helper;
    }
}
