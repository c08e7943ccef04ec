package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltatec.example.ExampleApplication;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.common.app.RuntimeModule;
import com.zaltatec.sdk.common.debug.DebugModule;
import com.zaltatec.sdk.common.ini.GlobalSettings;
import com.zaltatec.sdk.common.log.LogModule;
import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.debug.LBSdkCrashHandlerManager;
import com.zaltatec.sdk.must.app.LBMustModule;
import com.zaltatec.sdk.must.app.PlatformModule;
import com.zaltatec.sdk.must.sp.PreferenceModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Start-up in the main process of a fresh install, through the example host's Application as
 * Robolectric creates it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class StartupTest {

    @After
    public void tearDown() throws Exception {
        // Singletons outlive a test under Robolectric, so they are cleared for the next test's
        // start.
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void mainProcessStartBringsTheSdkUp() {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // No explicit start here: Robolectric created the ExampleApplication, so its own start-up
        // has already run.
        assertTrue(app.runsOwnAttach());

        LBMustModule modules = LBSdkHelper.getApplication();
        // Each required module is looked up by its registered name. A wrong name gives null, which
        // fails instanceof.
        assertTrue(modules.getService("DebugModule") instanceof DebugModule);
        assertTrue(modules.getService("Log") instanceof LogModule);
        assertTrue(modules.getService("Runtime") instanceof RuntimeModule);
        assertTrue(modules.getService("GlobalSettings") instanceof GlobalSettings);
        assertTrue(modules.getService("PreferenceModule") instanceof PreferenceModule);
        assertTrue(modules.getService("Platform") instanceof PlatformModule);

        // the example host's globalSettings.xml (in the SDK's assets folder) sets log_level WARN
        assertEquals(Xlog.WARN, Xlog.getLogLevel());
        // Start-up sets the SDK's crash handler as the process default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);
        // The -1 default tells an absent comp_flag apart from a stored 0.
        assertEquals(0, PreferencesHelper.getInt(app, PreferencesHelper.MODULE_BASE, "comp_flag", -1));
    }
}
