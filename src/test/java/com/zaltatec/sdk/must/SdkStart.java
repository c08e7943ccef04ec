package com.zaltatec.sdk.must;

import android.app.Application;

import com.zaltatec.sdk.SdkTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the SDK by hand in a chosen process of the example host, as its Application does, and
 * writes the files that start-up reads.
 */
final class SdkStart {
    /**
     * Holds only static helpers, so it has no instances.
     */
    private SdkStart() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state of a start: singletons, the shared jar loader, the cached ActivityThread. */
    static void reset() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    /** The host's init and attachBaseContext in process package + suffix, with fresh state. */
    static boolean attach(String suffix) throws Exception {
        // Fresh singletons first, so getInstance below builds a new helper for this process name
        // instead of reusing one from an earlier start.
        reset();
        Application app = app();
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        helper.init(app.getPackageName() + suffix);
        return helper.attachBaseContext(app, app.getBaseContext());
    }

    /** attach, then the host's onCreate; answers attachBaseContext's result. */
    static boolean start(String suffix) throws Exception {
        // The attach result is taken before onCreate runs, and it is what the caller gets back.
        boolean ownAttach = attach(suffix);
        LBSdkHelper.getInstance(app()).onCreate(app());
        return ownAttach;
    }

    /** A new version of the game: its config in the "current" slot, its apk in place. */
    static void newVersion() throws Exception {
        File apk = EngineFixture.write(new File(app().getFilesDir(), "game/base.apk"), "apk");
        File config = EngineFixture.write(new File(app().getFilesDir(), "game/config.xml"),
                "<ginfo savepath=\"" + apk + "\"/>");
        // The "current" slot names the config, and the config's savepath names the apk, so both
        // files are written before the slot is set.
        PreferencesHelper.putString(app(), PreferencesHelper.MODULE_EXTRACTINFO, "current", config.getPath());
    }

    /**
     * Settings (debug override) that leave the main jar unused: the helper processes' and ":lbmain" start-up
     * calls into its classes, which come from dex and cannot load on the JVM.
     */
    static void withoutMainJar() throws Exception {
        EngineFixture.write(new File(app().getExternalFilesDir(null), "debug/assets/lebian/globalSettings.xml"),
                "<settings><setting key=\"use_lebian\" value=\"false\"/></settings>");
    }

    /** A file under the SDK folder. */
    static File sdk(String path) {
        return new File(app().getApplicationInfo().dataDir, "lebiansdk/" + path);
    }

    /** The install marker: with it the launcher start keeps the old state. */
    static void keepState() throws Exception {
        // The marker is named by the package file's last-modified time, so it matches only an
        // install with that time. An empty file is enough.
        EngineFixture.write(sdk(String.valueOf(new File(app().getPackageResourcePath()).lastModified())), "");
    }
}
