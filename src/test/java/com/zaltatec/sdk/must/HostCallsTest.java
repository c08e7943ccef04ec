package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.galtenor.kxqp.platform.CoreProvider;
import com.zaltatec.example.ExampleApplication;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's calls into the SDK after the example host started in its main process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class HostCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void callMustTwoGivesHostPackageInfoThroughEngine() {
        PackageInfo info = (PackageInfo) LBSdkHelper.getInstance(app)
                .callMust(2, app, PackageManager.GET_PROVIDERS);

        assertEquals(app.getPackageName(), info.packageName);
        // the flags reach the engine
        assertTrue(Arrays.stream(info.providers).anyMatch(p -> p.name.equals(CoreProvider.class.getName())));
    }

    @Test
    public void callMustOneRenamesGamePluginProxiesAndResetsComponents() throws Exception {
        // the providers the platform binds at start, sharing one ApplicationInfo
        ApplicationInfo shared = new ApplicationInfo(app.getApplicationInfo());
        ProviderInfo proxy = provider("com.galtenor.kxqp.platform.proxy.gameplugin.Proxy0", shared);
        ProviderInfo own = provider("com.game.DataProvider", shared);
        Object bound = ActivityThreadRef.mBoundApplication.get(ActivityThreadRef.currentActivityThread());
        ActivityThreadRef.AppBindDataRef.providers.set(bound, new ArrayList<>(List.of(proxy, own)));
        // a game component that a new version had disabled
        PackageManager pm = app.getPackageManager();
        ComponentName service = new ComponentName(app, "com.game.PushService");
        Shadows.shadowOf(pm).addServiceIfNotPresent(service);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        PreferencesHelper.putInt(app, PreferencesHelper.MODULE_BASE, "comp_flag", 2);

        LBSdkHelper.getInstance(app).callMust(1, app);

        assertEquals("com.lbsdk.removed.x.y.z", proxy.applicationInfo.packageName);
        assertEquals(app.getPackageName(), own.applicationInfo.packageName);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(service));
        assertEquals(0, PreferencesHelper.getInt(app, PreferencesHelper.MODULE_BASE, "comp_flag", -1));
        ActivityThreadRef.AppBindDataRef.providers.set(bound, null);
    }

    @Test
    public void apkPathStaysCodePathUnlessSavedApkIsBaseOdex() throws Exception {
        String root = app.getApplicationInfo().dataDir + "/lebian/v2/";
        File apk = EngineFixture.write(new File(root + "jar/game.odex.apk"), "apk");
        EngineFixture.putExtract(app, "current", EngineFixture.config(new File(root + "config/game.xml"),
                "savepath=\"" + apk.getPath() + "\"").getPath());

        assertEquals(app.getPackageCodePath(), LBSdkHelper.getApkPath(app.getBaseContext()));
    }

    private static ProviderInfo provider(String name, ApplicationInfo info) {
        ProviderInfo provider = new ProviderInfo();
        provider.name = name;
        provider.authority = name;
        provider.applicationInfo = info;
        return provider;
    }
}
