package com.zaltatec.sdk.must.androidref.android.app;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.CtorRefDef;
import com.zaltatec.sdk.must.androidref.MethodInfo;
import com.zaltatec.sdk.must.androidref.MethodRefDef;

/**
 * Handles onto the hidden android.app.LoadedApk, which holds the ServiceDispatcher from API 9 on.
 */
public class LoadedApkRef {
    public static Class sClass = ClassRefDef.init(LoadedApkRef.class, "android.app.LoadedApk");

    /**
     * The nested hidden class gets its own handle class, bound apart from LoadedApk.
     */
    public static class ServiceDispatcherRef {
        /**
         * "$" is the binary-name separator for a nested class, as Class.forName expects. The
         * constructor's four parameter types must match the platform's declaration exactly, or the
         * ctor handle cannot bind.
         */
        public static Class sClass = ClassRefDef.init(ServiceDispatcherRef.class,
                "android.app.LoadedApk$ServiceDispatcher");

        /** An empty name marks a constructor. */
        @MethodInfo(name = "", value = {ServiceConnection.class, Context.class, Handler.class, int.class})
        public static CtorRefDef<Object> ctor;
        /**
         * Bound as an instance method, so invoke needs a ServiceDispatcher as receiver.
         */
        @MethodInfo(name = "getIServiceConnection", value = {})
        public static MethodRefDef<Object> getIServiceConnection;
    }
}
