/*
 * Builds the service modules this application module attaches, and forwards lifecycle events to
 * com.zaltatec.sdk.main.LBSdkHelper by reflection. onMustAttachService merges the parent's modules
 * with six more, keeping insertion order. onAfterLoadJars, when the main jar was loaded, calls
 * attachBaseContext and then initialize on the helper. It then calls overlayInstallation and
 * upgrade when their flags are set in ShareMemory. Each dispatch method first runs its local hook,
 * where it has one, and reaches the helper only when isLoadMainJar holds.
 */
package com.zaltatec.sdk.must.app;

import android.app.Application;
import android.content.Context;

import com.zaltatec.sdk.common.app.ApplicationModule;
import com.zaltatec.sdk.common.app.IServiceModule;
import com.zaltatec.sdk.common.app.RuntimeModule;
import com.zaltatec.sdk.common.debug.DebugModule;
import com.zaltatec.sdk.common.ini.GlobalSettings;
import com.zaltatec.sdk.common.log.LogModule;
import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.common.reflect.Reflector;
import com.zaltatec.sdk.common.sp.ShareMemory;
import com.zaltatec.sdk.must.sp.PreferenceModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class LBMustModule extends ApplicationModule {
    private static final String TAG = "LBMustModule";

    public void onBeforeLoadJars() {
    }

    @Override
    protected Map<String, Class<? extends IServiceModule>> onMustAttachService() {
        // LinkedHashMap keeps insertion order, so the parent's modules come first. A key put again
        // below takes the new class but keeps its first position.
        Map<String, Class<? extends IServiceModule>> modules = new LinkedHashMap<>();
        Map<String, Class<? extends IServiceModule>> superModules = super.onMustAttachService();
        if (superModules != null && superModules.size() > 0) {
            modules.putAll(superModules);
        }
        modules.put("DebugModule", DebugModule.class);
        modules.put("Log", LogModule.class);
        modules.put("Runtime", RuntimeModule.class);
        modules.put("GlobalSettings", GlobalSettings.class);
        modules.put("PreferenceModule", PreferenceModule.class);
        modules.put("Platform", PlatformModule.class);
        return modules;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void overlayInstallation() {
        super.overlayInstallation();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Needs isUseLebian() plus at least one of isUseRegeng() or isUseStream(). For example true,
     * false, true gives true, and false with both others true gives false. Relies on the
     * "GlobalSettings" service that onMustAttachService registers.
     */
    private boolean isLoadMainJar() {
        GlobalSettings settings = (GlobalSettings) getService("GlobalSettings");
        return (settings.isUseLebian() && (settings.isUseRegeng() || settings.isUseStream()));
    }

    protected void dispatchAttachBaseContext(Context base) {
        if (isLoadMainJar()) {
            Reflector reflector = new Reflector("com.zaltatec.sdk.main.LBSdkHelper");
            // The helper gets the Application first and the base context second, always in this
            // order.
            reflector.invoke("attachApplication", new Class[]{Application.class}, new Object[]{getAndroidApplication()});
            reflector.invoke("attachBaseContext", new Class[]{Context.class}, new Object[]{base});
        }
    }

    protected void dispatchOverlayInstallation() {
        overlayInstallation();
        if (isLoadMainJar()) {
            Reflector reflector = new Reflector("com.zaltatec.sdk.main.LBSdkHelper");
            reflector.invoke("overlayInstallation");
        }
    }

    public void dispatchInitialize() {
        if (isLoadMainJar()) {
            Reflector reflector = new Reflector("com.zaltatec.sdk.main.LBSdkHelper");
            reflector.invoke("initialize");
        }
    }

    public void dispatchOnCreate() {
        onCreate();
        if (isLoadMainJar()) {
            Reflector reflector = new Reflector("com.zaltatec.sdk.main.LBSdkHelper");
            reflector.invoke("onCreate");
        }
    }

    protected void dispatchUpgrade() {
        upgrade();
        if (isLoadMainJar()) {
            Reflector reflector = new Reflector("com.zaltatec.sdk.main.LBSdkHelper");
            reflector.invoke("upgrade");
        }
    }

    public void onAfterLoadJars(boolean loadMain) {
        // When loadMain is false, every dispatch is skipped, including the flag-driven ones below.
        if (!loadMain) {
            Xlog.w(TAG, "do not dispatch life method to main, do not load jar");
            return;
        }
        Context context = getContext();
        // Order: attach, initialize, then the optional overlay installation, then the optional
        // upgrade.
        dispatchAttachBaseContext(context);
        dispatchInitialize();
        final ShareMemory sp = new ShareMemory(context);
        if (sp.getBoolean("overlayInstallation")) {
            Xlog.i(TAG, "dispatch overlayInstallation");
            dispatchOverlayInstallation();
        }
        // The flags are read independently, so when both are set the overlay installation runs
        // before the upgrade.
        if (sp.getBoolean("hotUpgrade")) {
            Xlog.i(TAG, "dispatch upgrade");
            dispatchUpgrade();
        }
    }

    @Override
    public void awake() {
        super.awake();
        // The helper's awake runs after the parent's awake has finished.
        dispatchAwake();
    }

    protected void dispatchAwake() {
        if (isLoadMainJar()) {
            Reflector reflector = new Reflector("com.zaltatec.sdk.main.LBSdkHelper");
            reflector.invoke("awake");
        }
    }
}
