/*
 * Base class for service modules. Every lifecycle hook is empty, so subclasses override only what
 * they need. Context, application and sibling lookups are forwarded to the host stored by attach,
 * so those accessors work only after attach has run.
 */
package com.zaltatec.sdk.common.app;

import android.app.Application;
import android.content.Context;

public abstract class ServiceModule implements IServiceModule {
    private IApplicationModule mApplicationModule;

    @Override
    public void attach(IApplicationModule applicationModule) {
        mApplicationModule = applicationModule;
    }

    @Override
    public Context getContext() {
        return mApplicationModule.getContext();
    }

    @Override
    public IApplicationModule getApplicationModule() {
        return mApplicationModule;
    }

    public <T> T getService(String name) {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the result is assigned.
        return (T) getApplicationModule().getService(name);
    }

    @Override
    public void preInitialize() {

    }

    @Override
    public void initialize() {

    }

    @Override
    public void postInitialize() {

    }

    @Override
    public void preLoadSo() {

    }

    @Override
    public void postLoadSo() {

    }

    @Override
    public Application getAndroidApplication() {
        return mApplicationModule.getAndroidApplication();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void awake() {

    }

    @Override
    public void overlayInstallation() {

    }

    @Override
    public void upgrade() {

    }
}
