package com.zaltatec.sdk.must.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.common.app.IApplicationModule;
import com.zaltatec.sdk.common.app.ServiceModule;
import com.zaltatec.sdk.common.sp.ShareMemory;
import com.zaltatec.sdk.must.LBSdkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The module framework as the host start-up drives it, and LBMustModule's dispatch to the main
 * jar's helper (the test class com.zaltatec.sdk.main.LBSdkHelper records what reaches it).
 */
@RunWith(RobolectricTestRunner.class)
public class LBMustModuleTest {
    /**
     * This is the same list the main jar's test helper records into, so probe calls and main-jar
     * calls interleave in one order.
     */
    private static final List<String> CALLS = com.zaltatec.sdk.main.LBSdkHelper.CALLS;
    private Application app;

    /** A module that writes each lifecycle call it gets to CALLS. */
    static class Probe extends ServiceModule {
        private final String name;

        Probe(String name) {
            this.name = name;
        }

        @Override
        public void attach(IApplicationModule applicationModule) {
            // super.attach keeps the module's link to its application. The probe records its call
            // only after that.
            super.attach(applicationModule);
            CALLS.add(name + ".attach");
        }

        @Override
        public void preInitialize() {
            CALLS.add(name + ".preInitialize");
        }

        @Override
        public void initialize() {
            CALLS.add(name + ".initialize");
        }

        @Override
        public void postInitialize() {
            CALLS.add(name + ".postInitialize");
        }

        @Override
        public void onCreate() {
            CALLS.add(name + ".onCreate");
        }

        @Override
        public void awake() {
            CALLS.add(name + ".awake");
        }

        @Override
        public void overlayInstallation() {
            CALLS.add(name + ".overlayInstallation");
        }

        @Override
        public void upgrade() {
            CALLS.add(name + ".upgrade");
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        // CALLS is static and outlives tests, so it is emptied before each one.
        CALLS.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // USE_BWBX is static. It is reset so later tests do not load the jars.
        com.zaltatec.open.GlobalSettings.USE_BWBX = false;
        SdkTestSupport.resetSingletons();
    }

    private void startHost() {
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        // The process name comes from ApplicationInfo, which makes this the main process.
        helper.init(app.getApplicationInfo().processName);
        helper.attachBaseContext(app, app.getBaseContext());
        helper.onCreate(app);
    }

    private void writeDebugSettings(String settings) throws Exception {
        // Same path SdkStart.withoutMainJar writes: a debug override of the host's settings, read
        // at start-up.
        File file = new File(app.getExternalFilesDir(null), "debug/assets/lebian/globalSettings.xml");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<settings>" + settings + "</settings>");
        }
    }

    private static List<String> mainCalls() {
        // Keeps only calls forwarded to the main jar, since probe calls share the list.
        return CALLS.stream().filter(call -> call.startsWith("main.")).collect(Collectors.toList());
    }

    @Test
    public void mainJarGetsTheStartUpInOrder() {
        ShareMemory flags = new ShareMemory(app);
        flags.putBoolean("overlayInstallation", true);
        // Both flags are set so the overlayInstallation and upgrade phases run in this start.
        flags.putBoolean("hotUpgrade", true);
        // the host's settings ask for bwbx, so the main process loads the jars
        com.zaltatec.open.GlobalSettings.USE_BWBX = true;
        // getInstance creates the module framework. The probe must be registered before startHost
        // so it takes part from attach on.
        LBSdkHelper.getInstance(app);
        LBSdkHelper.getApplication().registerServiceModule("Probe", new Probe("probe"));

        startHost();

        // the UI jar's newer entry class is missing, so bwbx setup falls back to its old init
        assertEquals(Arrays.asList("probe.attach", "probe.preInitialize", "probe.initialize",
                "probe.postInitialize", "main.attachApplication", "main.attachBaseContext",
                "main.initialize", "probe.overlayInstallation", "main.overlayInstallation",
                "probe.upgrade", "main.upgrade", "ui.init", "probe.awake", "main.awake", "probe.onCreate",
                "main.onCreate"), CALLS);
        assertSame(app, com.zaltatec.sdk.main.LBSdkHelper.sApplication);
        assertSame(app.getBaseContext(), com.zaltatec.sdk.main.LBSdkHelper.sBase);
    }

    @Test
    public void phasesRunForAllModulesInOrderOnceAndLateModulesCatchUp() {
        LBSdkHelper.getInstance(app);
        LBMustModule modules = LBSdkHelper.getApplication();
        Probe log = new Probe("log");
        modules.registerServiceModule("A", new Probe("a"));
        modules.registerServiceModule("Log", log);
        modules.registerServiceModule("B", new Probe("b"));

        startHost();

        // a module registered under a required name is kept
        assertSame(log, modules.getService("Log"));
        // Each phase runs across all modules, in registration order, before the next phase starts.
        // A required name keeps its registration slot.
        assertEquals(Arrays.asList("a.attach", "log.attach", "b.attach",
                "a.preInitialize", "log.preInitialize", "b.preInitialize",
                "a.initialize", "log.initialize", "b.initialize",
                "a.postInitialize", "log.postInitialize", "b.postInitialize"), CALLS);

        CALLS.clear();
        // A second attach and initialize are ignored. Nothing is recorded, and the context stays
        // the first one, even when null is passed.
        modules.attachBaseContext(null);
        modules.initialize();
        assertTrue(CALLS.isEmpty());
        assertSame(app.getBaseContext(), modules.getContext());

        Probe c = new Probe("c");
        // Registered after start-up, C at once catches up through every phase already run, in
        // phase order.
        modules.registerServiceModule("C", c);
        assertEquals(Arrays.asList("c.attach", "c.preInitialize", "c.initialize",
                "c.postInitialize"), CALLS);

        // an unregistered module is gone and gets no more calls
        modules.unregisterServiceModule("C", c);
        assertNull(modules.getService("C"));
        CALLS.clear();
        modules.awake();
        assertTrue(CALLS.contains("a.awake"));
        assertFalse(CALLS.contains("c.awake"));

        // attached but not yet initialized: a late module is attached only, then initialized
        // with the others
        CALLS.clear();
        LBMustModule attached = new LBMustModule();
        attached.attachBaseContext(app);
        attached.registerServiceModule("D", new Probe("d"));
        assertEquals(Arrays.asList("d.attach"), CALLS);
        attached.initialize();
        assertEquals(Arrays.asList("d.attach", "d.preInitialize", "d.initialize",
                "d.postInitialize"), CALLS);
    }

    @Test
    public void dispatchFollowsTheSettingsTheFlagsAndLoadMain() throws Exception {
        new ShareMemory(app).putBoolean("overlayInstallation", true);
        // Per the cases, use_lebian alone, or regeng with streaming, leaves the main jar out.
        // use_lebian with streaming or with regeng forwards to it.
        String[][] cases = {
                // settings, whether the main jar is asked for
                {"<setting key=\"use_lebian\" value=\"true\"/>", "false"},
                {"<setting key=\"use_regeng\" value=\"true\"/><setting key=\"use_streaming\" value=\"true\"/>", "false"},
                {"<setting key=\"use_lebian\" value=\"true\"/><setting key=\"use_streaming\" value=\"true\"/>", "true"},
                {"<setting key=\"use_lebian\" value=\"true\"/><setting key=\"use_regeng\" value=\"true\"/>", "true"},
        };
        for (String[] c : cases) {
            writeDebugSettings(c[0]);
            CALLS.clear();
            LBMustModule modules = new LBMustModule();
            modules.registerServiceModule("Probe", new Probe("probe"));
            modules.attachApplication(app);
            modules.attachBaseContext(app);
            modules.initialize();
            // true reports the jars as loaded. Forwarding to the main jar depends on it.
            modules.onAfterLoadJars(true);
            modules.awake();
            modules.dispatchOnCreate();
            if (Boolean.parseBoolean(c[1])) {
                // hotUpgrade is not set: no upgrade either way
                assertEquals(c[0], Arrays.asList("main.attachApplication", "main.attachBaseContext",
                        "main.initialize", "main.overlayInstallation", "main.awake", "main.onCreate"),
                        mainCalls());
            } else {
                assertEquals(c[0], new ArrayList<String>(), mainCalls());
            }
            // Probe modules get the flag-driven phases whatever the settings say.
            assertTrue(CALLS.contains("probe.overlayInstallation"));
            assertFalse(CALLS.contains("probe.upgrade"));
        }

        // jars not loaded: nothing is forwarded, not even attach
        CALLS.clear();
        LBMustModule modules = new LBMustModule();
        modules.attachApplication(app);
        modules.attachBaseContext(app);
        modules.initialize();
        modules.onAfterLoadJars(false);
        assertTrue(CALLS.isEmpty());
    }
}
