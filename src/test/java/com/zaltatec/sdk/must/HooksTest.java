package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callConstructor;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zaltatec.example.ExampleApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * The Handler.Callback that start-up installs on ActivityThread's mH, fed the platform's own
 * messages and records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class HooksTest {
    private static final String STUB = LBHCallback.StubService.class.getName();
    /**
     * Maps a service token to the class the stub replaces. The hook adds the entry, and the stub
     * removes it once the platform creates it.
     */
    private static final Map<Object, String> RECORDED = LBHCallback.StubService.sServices;
    private static final int LAUNCH = LBHCallback.LAUNCH_ACTIVITY;
    private static final int RELAUNCH = LBHCallback.RELAUNCH_ACTIVITY;

    @After
    public void tearDown() throws Exception {
        SdkStart.reset();
    }

    /**
     * ActivityThread's own handler; the installed hook is read back from its mCallback field.
     */
    private static Handler mH() {
        return getField(RuntimeEnvironment.getActivityThread(), "mH");
    }

    private static Handler.Callback mHCallback() {
        return getField(mH(), "mCallback");
    }

    /** CREATE_SERVICE with the platform's CreateServiceData for a service of this app. */
    private static Message createService(String name, IBinder token) throws Exception {
        Application app = SdkStart.app();
        ServiceInfo info = new ServiceInfo();
        info.name = name;
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        // Built by reflection from the platform's own class. compatInfo is set because mH reads it
        // when it really creates the service.
        Object data = callConstructor(Class.forName("android.app.ActivityThread$CreateServiceData"));
        setField(data, "info", info);
        setField(data, "token", token);
        setField(data, "intent", new Intent());
        setField(data, "compatInfo", ReflectionHelpers.getStaticField(
                Class.forName("android.content.res.CompatibilityInfo"), "DEFAULT_COMPATIBILITY_INFO"));
        return Message.obtain(mH(), LBHCallback.CREATE_SERVICE, data);
    }

    private static String serviceName(Message msg) {
        return ReflectionHelpers.<ServiceInfo>getField(msg.obj, "info").name;
    }

    /** LAUNCH_ACTIVITY or RELAUNCH_ACTIVITY with the platform's ActivityClientRecord. */
    private static Message activity(int what, ComponentName component, IBinder token) throws Exception {
        Object record = callConstructor(Class.forName("android.app.ActivityThread$ActivityClientRecord"));
        setField(record, "intent", new Intent().setComponent(component));
        setField(record, "token", token);
        return Message.obtain(mH(), what, record);
    }

    @Test
    public void gameProcessWithANewVersionRunsItsServicesAsStubServiceThatStops() throws Exception {
        // With a new version current, a game process such as ":pushservice" gets LBMainHCallback.
        SdkStart.newVersion();
        assertFalse(SdkStart.start(":pushservice"));
        Handler.Callback hook = mHCallback();
        assertTrue(hook instanceof LBMainHCallback);
        IBinder token = new Binder();

        Message sdkService = createService("com.zaltatec.sdk.main.BGService", token);
        // false leaves the message to the platform; the hook only rewrites the service name inside
        // it. The SDK's own services pass unchanged and are not recorded.
        assertFalse(hook.handleMessage(sdkService));
        assertEquals("com.zaltatec.sdk.main.BGService", serviceName(sdkService));
        assertFalse(RECORDED.containsKey(token));

        Message game = createService("com.game.PushService", token);
        assertFalse(hook.handleMessage(game));
        assertEquals(STUB, serviceName(game));
        assertEquals("com.game.PushService", RECORDED.get(token));
        // the platform creates the service the message now names
        mH().handleMessage(game);
        Map<IBinder, Service> services = getField(RuntimeEnvironment.getActivityThread(), "mServices");
        Service stub = services.get(token);
        assertTrue(stub instanceof LBHCallback.StubService);
        assertEquals("com.game.PushService", getField(stub, "mClassName"));
        assertTrue(shadowOf(stub).isStoppedBySelf());
        assertFalse(RECORDED.containsKey(token));

        // the push SDK's activity is started in the engine instead
        Application app = SdkStart.app();
        ComponentName push = new ComponentName(app, "com.igexin.sdk.GActivity");
        // true consumes the launch, and the hook starts the same component itself; other
        // activities pass with false.
        assertTrue(hook.handleMessage(activity(LAUNCH, push, new Binder())));
        assertEquals(push, shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(hook.handleMessage(activity(LAUNCH, new ComponentName(app, "com.game.Main"), new Binder())));
    }

    @Test
    public void mainProcessWithPluginDataBlocksTheSdkServicesAndDropsDataWhoseConfigFails() throws Exception {
        Application app = SdkStart.app();
        SdkStart.keepState();
        // The plugin data and a next config whose savepath names an apk that does not exist.
        File plugins = EngineFixture.write(new File(app.getApplicationInfo().dataDir, "gameplugins/x"), "");
        File config = EngineFixture.write(new File(app.getFilesDir(), "next.xml"), "<ginfo savepath=\"/no.apk\"/>");
        PreferencesHelper.putString(app, PreferencesHelper.MODULE_EXTRACTINFO, "next", config.getPath());
        // While the config still reads, start returns true and keeps the plugin data.
        assertTrue(SdkStart.start(""));
        assertTrue(plugins.exists());
        Handler.Callback hook = mHCallback();
        IBinder token = new Binder();

        Message game = createService("com.game.GameService", token);
        // In the main process game services pass, while the engine service is swapped for the
        // stub.
        assertFalse(hook.handleMessage(game));
        assertEquals("com.game.GameService", serviceName(game));
        Message engine = createService("com.galtenor.kxqp.platform.EngineService", token);
        assertFalse(hook.handleMessage(engine));
        assertEquals(STUB, serviceName(engine));
        assertEquals("com.galtenor.kxqp.platform.EngineService", RECORDED.get(token));

        // Once the config is unreadable, the next start deletes the plugin data and installs
        // MainProcCallback.
        EngineFixture.write(config, "unreadable");
        SdkStart.start("");
        assertFalse(plugins.exists());
        assertTrue(mHCallback() instanceof MainProcCallback);
    }

    @Test
    public void samsungHookSwallowsOnlyTheRelaunchOfTheLauncherActivityItSawLaunched() throws Exception {
        Application app = SdkStart.app();
        ComponentName launcher = new ComponentName(app, "com.game.MainActivity");
        ComponentName other = new ComponentName(app, "com.game.OtherActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // This manufacturer makes the ":lbmain" start install the relaunch hook tested below.
        ShadowBuild.setManufacturer("samsung");
        SdkStart.withoutMainJar();
        SdkStart.start(":lbmain");
        Handler.Callback hook = mHCallback();
        IBinder launched = new Binder();
        IBinder otherToken = new Binder();

        assertFalse(hook.handleMessage(activity(LAUNCH, other, otherToken)));
        assertFalse(hook.handleMessage(activity(RELAUNCH, other, otherToken)));
        assertFalse(hook.handleMessage(activity(LAUNCH, launcher, launched)));
        // Only the relaunch of the launcher activity, under the token seen at its launch, is
        // swallowed.
        assertTrue(hook.handleMessage(activity(RELAUNCH, launcher, launched)));
        assertFalse(hook.handleMessage(activity(RELAUNCH, other, otherToken)));
        // only the first launch is kept
        assertFalse(hook.handleMessage(activity(LAUNCH, launcher, otherToken)));
        assertFalse(hook.handleMessage(activity(RELAUNCH, launcher, otherToken)));
        // ":lbmain" blocks no service
        Message sdkService = createService("com.zaltatec.sdk.main.BGService", new Binder());
        assertFalse(hook.handleMessage(sdkService));
        assertEquals("com.zaltatec.sdk.main.BGService", serviceName(sdkService));
    }
}
