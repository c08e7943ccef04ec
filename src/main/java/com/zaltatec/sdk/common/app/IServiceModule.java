/*
 * Contract for a pluggable module: attach hands it its host, through which it reaches the context
 * and application. It then receives the host's lifecycle calls plus three initialization phases.
 */
package com.zaltatec.sdk.common.app;

import android.app.Application;
import android.content.Context;

public interface IServiceModule {

    Context getContext();

    IApplicationModule getApplicationModule();

    void attach(IApplicationModule applicationModule);

    void preInitialize();

    void initialize();

    void postInitialize();

    void preLoadSo();

    void postLoadSo();

    Application getAndroidApplication();

    void onCreate();

    void awake();

    /**
     * 覆盖安装
     */
    void overlayInstallation();

    void upgrade();

}
