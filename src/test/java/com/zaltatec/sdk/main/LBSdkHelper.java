package com.zaltatec.sdk.main;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Test class named as the main jar's helper: LBMustModule finds it by name and calls its static
 * methods, and each call is written to CALLS in order (modules under test write there too).
 */
public class LBSdkHelper {
    /**
     * Never cleared here; a test that checks call order must clear it first.
     */
    public static final List<String> CALLS = new ArrayList<>();
    public static Application sApplication;
    public static Context sBase;

    /**
     * LBMustModule finds these methods by name, so renaming one or changing its parameters breaks
     * the lookup, not compilation.
     */
    public static void attachApplication(Application application) {
        sApplication = application;
        CALLS.add("main.attachApplication");
    }

    public static void attachBaseContext(Context base) {
        sBase = base;
        CALLS.add("main.attachBaseContext");
    }

    public static void initialize() {
        CALLS.add("main.initialize");
    }

    public static void overlayInstallation() {
        CALLS.add("main.overlayInstallation");
    }

    public static void upgrade() {
        CALLS.add("main.upgrade");
    }

    public static void onCreate() {
        CALLS.add("main.onCreate");
    }

    public static void awake() {
        CALLS.add("main.awake");
    }
}
