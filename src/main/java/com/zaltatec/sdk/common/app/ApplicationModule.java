/*
 * Keeps named IServiceModule instances and forwards each host lifecycle call to all of them in
 * registration order. attachBaseContext attaches the modules registered so far and creates any
 * defaults a subclass names in onMustAttachService. initialize then runs three phased passes,
 * once. A module registered later catches up on whichever of those steps has already happened. The
 * registry, the Context and the Application are shared state that each module reaches through the
 * host passed to attach.
 */
package com.zaltatec.sdk.common.app;

import android.app.Application;
import android.content.Context;

import com.zaltatec.sdk.common.log.Xlog;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * Application内置模块化的实现，包涵注册，初始化。
 * <pre>
 *     通过registerServiceModule(String, IServiceModule)来注册被业务用到的各个模块。
 * </pre>
 */

public abstract class ApplicationModule implements IApplicationModule {
    private static final String TAG = "ApplicationModule";
    /**
     * The first putService creates this as a LinkedHashMap, so broadcasts visit modules in
     * insertion order. While it is still null, every broadcast returns at once. Registering a name
     * that already exists replaces the module but keeps its position.
     */
    private Map<String, IServiceModule> mServiceMap;
    /** 是否已初始化 **/
    private boolean mIsInitialize;
    private boolean mIsAttach;

    private Application mApplication;

    private Context mContext;


    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void attachBaseContext(Context context) {
        if (context != null) {
            this.mContext = context;
        }

        // The attach work happens on the first call only; later calls just refresh the context. A
        // null context never overwrites a stored one.
        if (!mIsAttach) {
            attachRegisterService();
            attachMustAttachService(mServiceMap);
            mIsAttach = true;
        }
    }

    @Override
    public void initialize() {
        // With no registry the flag stays false, so a call made before any registration does
        // nothing and a later call can still run the passes.
        if (mServiceMap == null) {
            return;
        }
        if (mIsInitialize) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        // Each phase finishes for every module before the next phase begins. With A then B
        // registered, the order is A.pre, B.pre, A.init, B.init, A.post, B.post.
        for (IServiceModule service : values) {
            service.preInitialize();
        }

        for (IServiceModule service : values) {
            service.initialize();
        }
        for (IServiceModule service : values) {
            service.postInitialize();
        }

        mIsInitialize = true;
    }

    protected boolean isIsInitialize() {
        return mIsInitialize;
    }


    @Override
    public IServiceModule getService(String name) {
        return mServiceMap != null ? mServiceMap.get(name) : null;
    }

    /**
     * Needs an accessible no-argument constructor. On failure the error is logged and null is
     * returned, which the caller treats as a module to skip.
     */
    private IServiceModule newService(Class<? extends IServiceModule> clazz) {
        IServiceModule service = null;
        try {
            service = clazz.newInstance();
        } catch (InstantiationException e) {
            Xlog.e(TAG, e);
        } catch (IllegalAccessException e) {
            Xlog.e(TAG, e);
        }
        return service;
    }

    private void attachRegisterService() {
        if (mServiceMap == null) {
            return;
        }
        Set<String> keys = mServiceMap.keySet();
        for (String key : keys) {
            IServiceModule service = mServiceMap.get(key);
            service.attach(this);
        }
    }

    private void putService(String name, IServiceModule serviceModule) {
        Map<String, IServiceModule> serviceMap = this.mServiceMap;
        if (serviceMap == null) {
            serviceMap = new LinkedHashMap<>();
            mServiceMap = serviceMap;
        }
        serviceMap.put(name, serviceModule);
    }

    /**
     * A key already in the map is skipped. A listed class that cannot be instantiated is skipped
     * too; newService has logged why.
     */
    private void attachMustAttachService(Map<String, IServiceModule> serviceMap) {
        Map<String, Class<? extends IServiceModule>> needModuleMap = onMustAttachService();
        int size = needModuleMap != null ? needModuleMap.size() : 0;
        if (size < 1) {
            return;
        }
        Set<String> keys = needModuleMap.keySet();
        for (String key : keys) {
            // A name registered before attachBaseContext takes precedence over a default class
            // listed under the same name.
            if (serviceMap != null && serviceMap.containsKey(key)) {
                continue;
            }

            Class<? extends IServiceModule> clazzService = needModuleMap.get(key);
            IServiceModule service = newService(clazzService);
            if (service == null) {
                continue;
            }
            putService(key, service);
            service.attach(this);
        }
    }

    /**
     * The default null means there are no defaults. A subclass returns names mapped to module
     * classes, and each name becomes that module's getService key.
     */
    protected Map<String, Class<? extends IServiceModule>> onMustAttachService() {
        return null;
    }

    @Override
    public void registerServiceModule(String name, IServiceModule serviceModule) {
        putService(name, serviceModule);
        // Before the first attachBaseContext the module is only stored; that call attaches it
        // together with the others.
        if (!mIsAttach) {
            return;
        }
        serviceModule.attach(this);
        // Once initialize has run, a late module goes through all three phases at once to match
        // its peers. Between attach and initialize it waits for the phased passes instead.
        if (!mIsInitialize) {
            return;
        }
        serviceModule.preInitialize();
        serviceModule.initialize();
        serviceModule.postInitialize();
    }

    @Override
    public void unregisterServiceModule(String name, IServiceModule serviceModule) {
        // Removal is by name only: the module argument is not used, and the removed module gets no
        // further callbacks.
        if (mServiceMap != null) {
            mServiceMap.remove(name);
        }
    }

    @Override
    public void preLoadSo() {
        if (mServiceMap == null) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        for (IServiceModule service : values) {
            service.preLoadSo();
        }

    }

    @Override
    public void postLoadSo() {
        if (mServiceMap == null) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        for (IServiceModule service : values) {
            service.postLoadSo();
        }

    }


    @Override
    public void attachApplication(Application application) {
        this.mApplication = application;
    }

    @Override
    public Application getAndroidApplication() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        if (mServiceMap == null) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        for (IServiceModule service : values) {
            service.onCreate();
        }

    }

    @Override
    public void awake() {
        if (mServiceMap == null) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        for (IServiceModule service : values) {
            service.awake();
        }
    }

    @Override
    public void overlayInstallation() {
        if (mServiceMap == null) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        for (IServiceModule service : values) {
            service.overlayInstallation();
        }
    }

    @Override
    public void upgrade() {
        Xlog.i(TAG, "upgrade apk, base.apk");

        if (mServiceMap == null) {
            return;
        }

        Collection<IServiceModule> values = mServiceMap.values();
        for (IServiceModule service : values) {
            service.upgrade();
        }
    }
}
