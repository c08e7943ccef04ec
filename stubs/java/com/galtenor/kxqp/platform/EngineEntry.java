package com.galtenor.kxqp.platform;

import android.app.Application;
import android.content.Context;

/**
 * STAND-IN for the plugin engine's entry class (the engine is a host program outside this
 * project, brought in by lbvmrt.jar). PluginManagerWrapper hands a hooked process to it; this
 * stand-in only keeps the application it was given, so that the hand-over can be seen.
 */
public class EngineEntry {
    public static Application sApplication;
    public static Context sBase;
    public static boolean sCreated;

    public static void attachBaseContext(Application app, Context base) {
        sApplication = app;
        sBase = base;
        sCreated = false;
    }

    public static void onCreate(Application app) {
        sApplication = app;
        sCreated = true;
    }
}
