/*
 * Binds reflective handles to hidden ActivityThread members and to several of its nested types,
 * and caches the process's ActivityThread object so getApplicationThread and getProcessName can
 * call instance methods on it. currentActivityThread first calls the static lookup directly. If
 * that yields null, it posts the same lookup to the main looper and, when called from another
 * thread, waits briefly for the result. Both paths write the shared sActivityThread field, and
 * once it is non-null every later call reuses it.
 */
package com.zaltatec.sdk.must.androidref.android.app;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.CtorRefDef;
import com.zaltatec.sdk.must.androidref.FieldInfo;
import com.zaltatec.sdk.must.androidref.FieldRefDef;
import com.zaltatec.sdk.must.androidref.MethodInfo;
import com.zaltatec.sdk.must.androidref.MethodRefDef;
import com.zaltatec.sdk.must.androidref.StaticMethodRefDef;

import java.util.List;

public class ActivityThreadRef {
    public static Class sClass = ClassRefDef.init(ActivityThreadRef.class,
            "android.app.ActivityThread");

    @FieldInfo(name = "mBoundApplication")
    public static FieldRefDef<Object> mBoundApplication;
    @FieldInfo(name = "mInstrumentation")
    public static FieldRefDef<Instrumentation> mInstrumentation;
    @MethodInfo(name = "currentActivityThread", value = {})
    private static StaticMethodRefDef<Object> currentActivityThread;
    @MethodInfo(name = "getApplicationThread", value = {})
    public static MethodRefDef<Object> getApplicationThread;
    /**
     * Cached ActivityThread, written both by currentActivityThread and by the runnable posted to
     * the main looper.
     */
    private static Object sActivityThread;
    @FieldInfo(name = "mH")
    public static FieldRefDef<Handler> mH;
    @MethodInfo(name = "getProcessName", value = {})
    public static MethodRefDef<String> getProcessName;

    /**
     * Runs the lookup as a message on the main looper. On the main thread it returns without
     * waiting, because the posted runnable only runs after the current message finishes. On any
     * other thread it waits on lock, and the result may still be null if the runnable has not
     * finished in time.
     */
    private static Object currentActivityThreadOnMainThread() {
        //在主线程获取，非主线程调用时最多等待300ms
        Handler handler = new Handler(Looper.getMainLooper());
        // Local monitor used only for the wait/notify handshake between the caller and the posted
        // runnable.
        final Object lock = new Object();
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    sActivityThread = currentActivityThread.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // notify must hold lock's monitor. Doing it in finally wakes the waiter even
                    // when the lookup throws.
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });

        // Waiting on the main thread would block the very looper that has to run the runnable, so
        // the wait happens only off the main thread and only while nothing is cached.
        if (sActivityThread == null && Looper.getMainLooper() != Looper.myLooper()) {
            synchronized (lock) {
                try {
                    // A timeout or an interrupt simply ends the wait, and the method then returns
                    // whatever is cached, possibly null.
                    lock.wait(300);
                } catch (InterruptedException e) {
                }
            }

        }
        return sActivityThread;
    }

    /**
     * The class-level lock keeps concurrent callers of this method from each running the first
     * lookup. Example: if the direct invoke returns null, the main-looper path is tried once
     * within the same call.
     */
    public synchronized static Object currentActivityThread() {
        if (sActivityThread == null) {
            sActivityThread = currentActivityThread.invoke(null);
            if (sActivityThread == null) {
                sActivityThread = currentActivityThreadOnMainThread();
            }
        }

        return sActivityThread;
    }

    /**
     * The (Object[]) cast makes null the whole argument array rather than a single null argument,
     * matching the no-argument method.
     */
    public static Object getApplicationThread() {
        Object activityThread = currentActivityThread();
        return getApplicationThread.invoke(activityThread, (Object[]) null);
    }

    public static class ActivityClientRecordRef {
        public static Class sClass = ClassRefDef.init(ActivityClientRecordRef.class,
                "android.app.ActivityThread$ActivityClientRecord");
        @FieldInfo(name = "intent")
        public static FieldRefDef<Intent> intent;
        @FieldInfo(name = "token")
        public static FieldRefDef<IBinder> token;
    }

    public static class PackageInfoRef {
        public static class ServiceDispatcherRef {
            public static Class sClass = ClassRefDef.init(ServiceDispatcherRef.class,
                    "android.app.ActivityThread$PackageInfo$ServiceDispatcher");

            /**
             * The empty name with four parameter types describes a constructor handle taking a
             * ServiceConnection, Context, Handler and int.
             */
            @MethodInfo(name = "", value = {ServiceConnection.class, Context.class, Handler.class, int.class})
            public static CtorRefDef<Object> ctor;
            @MethodInfo(name = "getIServiceConnection", value = {})
            public static MethodRefDef<Object> getIServiceConnection;
        }
    }

    public static class AppBindDataRef {
        public static Class sClass = ClassRefDef.init(AppBindDataRef.class,
                "android.app.ActivityThread$AppBindData");
        @FieldInfo(name = "providers")
        public static FieldRefDef<List> providers;
    }

    public static class CreateServiceDataRef {
        public static Class sClass = ClassRefDef.init(CreateServiceDataRef.class,
                "android.app.ActivityThread$CreateServiceData");
        @FieldInfo(name = "token")
        public static FieldRefDef<IBinder> token;
        @FieldInfo(name = "info")
        public static FieldRefDef<ServiceInfo> info;
    }


    /**
     * Resolves the cached ActivityThread first, then invokes the hidden no-argument method on it.
     */
    public static String getProcessName() {
        Object activityThread = currentActivityThread();
        return getProcessName.invoke(activityThread, (Object[]) null);
    }
}
