/*
 * Contract for a host that owns named service modules: it holds the Context and Application,
 * registers and looks up modules, and receives app-wide lifecycle calls. ApplicationModule
 * implements it by forwarding each call to every registered module.
 */
package com.zaltatec.sdk.common.app;

import android.app.Application;
import android.content.Context;

public interface IApplicationModule {
    Context getContext();

    void attachBaseContext(Context context);

    void initialize();

    IServiceModule getService(String name);

    void registerServiceModule(String name, IServiceModule serviceModule);

    void unregisterServiceModule(String name, IServiceModule serviceModule);

    void preLoadSo();

    void postLoadSo();

    void attachApplication(Application app);

    Application getAndroidApplication();

    void onCreate();

    void awake();

    /**
     * 覆盖安装
     */
    void overlayInstallation();

    void upgrade();

}
