package com.zaltatec.sdk.must;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.zaltatec.sdk.must.androidref.android.app.ActivityManagerNativeRef;
import com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef;
import com.zaltatec.sdk.must.androidref.android.app.IActivityManagerRef;
import com.zaltatec.sdk.must.androidref.android.app.LoadedApkRef;
import com.zaltatec.sdk.must.androidref.android.content.ContentProviderClientRef;
import com.zaltatec.sdk.must.utils.Utils;
import com.zaltatec.sdk.common.log.Xlog;

/**
 * Bridges one call(method, arg, Bundle) request to a content provider or a bound service, picking
 * the transport once and caching it. Fields are guarded by this object's monitor.
 */
public class LBCallImpl implements ServiceConnection {
    enum CallType {
        SERVICE, PROVIDER, INVALID
    }

    private static final String TAG = LBCallImpl.class.getSimpleName();
    private static final String CALL_ACTION = "com.galtenor.kxqp.platform.CALL_ACTION";
    private static final String DESCRIPTOR = CALL_ACTION;

    private final Context mContext;
    private final String mProvider;
    private final String mService;

    /**
     * Decided once by getCallType() and never recomputed; INVALID is cached as well, so a failed
     * lookup is not retried.
     */
    private CallType mCallType = null;
    /**
     * Null means not yet computed; after the first isAvailableLocked() the result stays fixed for
     * this instance.
     */
    private Boolean mAvailable = null;
    private String mCallerProcess = null;
    private boolean mUseUnstableProvider = false;

    private ContentProviderClient mProviderClient = null;

    private final ConditionVariable mBindSync = new ConditionVariable();
    private IBinder mServiceBinder = null;
    private Object mServiceDispatcher = null;
    private ResolveInfo mServiceResolveInfo = null;

    public LBCallImpl(Context context, String provider, String service) {
        if (context == null) throw new IllegalArgumentException("context == null");
        mContext = context;
        mProvider = provider;
        mService = service;
    }

    public void useUnstableProvider(boolean use) {
        mUseUnstableProvider = use;
    }

    /**
     * On API 14 and later the provider is tried first and the service is the fallback. Below 14
     * the service is tried first and the provider only if no service resolves. Note that
     * getProviderClient() may sleep up to about 1.2 s while holding the lock.
     */
    private CallType getCallType() {
        synchronized (this) {
            if (mCallType == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (getProviderClient() != null) {
                        mCallType = CallType.PROVIDER;
                    }
                }
                if (mCallType == null) {
                    if (resolveServiceLocked() != null) {
                        mCallType = CallType.SERVICE;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (getProviderClient() != null) {
                            mCallType = CallType.PROVIDER;
                        }
                    }
                }

                if (mCallType == null) {
                    mCallType = CallType.INVALID;
                }
            }
        }
        return mCallType;
    }


    /**
     * Caller must hold the lock. A failed resolve is cached as a ResolveInfo with a null
     * serviceInfo, so later calls return null without asking PackageManager again.
     */
    private ServiceInfo resolveServiceLocked() {
        if (TextUtils.isEmpty(mService)) return null;

        if (mServiceResolveInfo == null) {
            Intent intent = new Intent(CALL_ACTION);
            intent.setComponent(new ComponentName(mContext.getPackageName(), mService));
            ResolveInfo ri = mContext.getPackageManager().resolveService(intent, 0);
            if (ri != null) {
                mServiceResolveInfo = ri;
            } else {
                mServiceResolveInfo = new ResolveInfo();
                mServiceResolveInfo.serviceInfo = null;
            }
        }
        return mServiceResolveInfo.serviceInfo;
    }

    public boolean isAvailable() {
        synchronized (this) {
            return isAvailableLocked();
        }
    }

    /**
     * Caller must hold the lock. A service target counts as unavailable when it runs in the
     * caller's own process, because getServiceBinder() blocks this thread until
     * onServiceConnected, which is delivered to the main thread of this same process.
     */
    private boolean isAvailableLocked() {
        if (mAvailable == null) {
            boolean available = true;
            if (getCallType() == CallType.SERVICE) {
                if (TextUtils.isEmpty(mCallerProcess)) {
                    try {
                        // The process name comes from ActivityThread by reflection, with Utils as
                        // the fallback when reflection throws.
                        mCallerProcess = ActivityThreadRef.getProcessName();
                    } catch (Exception e) {
                        mCallerProcess = Utils.getProcessName();
                    }
                }
                ServiceInfo si = resolveServiceLocked();
                if (si == null || TextUtils.equals(mCallerProcess, si.processName)) {
                    available = false;
                }
            } else if (getCallType() == CallType.INVALID) {
                available = false;
            }
            mAvailable = available;
        }
        return mAvailable;
    }

    /**
     * Returns null at once when no authority was given. Otherwise it tries up to 6 times (retry 5
     * down to -1), sleeping 200 ms after each null. That is about 1.2 s before a null client is
     * cached for good.
     */
    private ContentProviderClient getProviderClient() {
        if (mProvider == null) return null;

        if (Xlog.isVerboseLevel()) {
            Xlog.v(TAG, "getProviderClient: provider %s, client %s", mProvider, mProviderClient);
        }

        synchronized (this) {
            if (mProviderClient == null) {
                final Uri uri = Uri.parse("content://" + mProvider);
                int retry = 5;

                do {
                    ContentProviderClient client;

                    // Unstable clients exist only from API 16. Below that, the stable client is
                    // used even when useUnstableProvider(true) was requested.
                    if (mUseUnstableProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        client = mContext.getContentResolver().acquireUnstableContentProviderClient(uri);
                    } else {
                        client = mContext.getContentResolver().acquireContentProviderClient(uri);
                    }

                    if (client == null && Xlog.isDebugLevel()) {
                        Xlog.w(TAG, "acquireContentProviderClient failed, retry = %s", retry);
                    }
                    if (client == null) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ignored) {
                        }
                    }

                    // The pre-decrement makes the attempts run for retry = 5..0. Only a null
                    // client reaches this decrement, so a successful acquire breaks out without
                    // using up the count.
                    if (client != null || --retry < 0) {
                        mProviderClient = client;
                        break;
                    }
                } while (true);
            }

            return mProviderClient;
        }
    }

    /**
     * Binds through the hidden ActivityManager API instead of Context.bindService, using a
     * ServiceDispatcher built by reflection. The dispatcher class lives in PackageInfo up to API 8
     * and in LoadedApk after that. Any failure, including a negative result, is logged and turned
     * into false.
     */
    private boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        try {
            // The dispatcher is reused across binds and cleared only by unbindService, so the same
            // IServiceConnection is sent each time.
            if (mServiceDispatcher == null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    mServiceDispatcher = ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef.ctor.newInstance(conn, mContext, null, flags);
                } else {
                    mServiceDispatcher = LoadedApkRef.ServiceDispatcherRef.ctor.newInstance(conn, mContext, null, flags);
                }
            }

            Object am = ActivityManagerNativeRef.getDefault.invoke(null);
            Object caller = ActivityThreadRef.getApplicationThread();
            Object iconn;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                iconn = ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, (Object[]) null);
            } else {
                iconn = LoadedApkRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, (Object[]) null);
            }

            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "bindService: service %s, sd %s, am %s, caller %s, iconn %s", intent, mServiceDispatcher, am, caller, iconn);
            }

            Integer res = IActivityManagerRef.bindService(am, caller, null, intent, null, iconn, flags, mContext.getPackageName());
            // A negative or missing result is treated as a permission refusal and rethrown, so the
            // catch below logs it and returns false. A result of 0 means the service was not
            // found.
            if (res == null || res < 0) {
                throw new SecurityException("Not allowed to bind to service " + intent + ", res " + res);
            }
            return res != 0;
        } catch (Exception e) {
            if (Xlog.isDebugLevel()) {
                Xlog.e(TAG, "bindService error !", e);
            }
            return false;
        }
    }

    private void unbindService(ServiceConnection conn) {
        try {
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "unbindService: conn %s", conn);
            }

            // With no dispatcher there is nothing registered, so nothing is unbound. The
            // dispatcher is dropped only after the unbind call returns.
            if (mServiceDispatcher != null) {
                Object iconn;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    iconn = ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, (Object[]) null);
                } else {
                    iconn = LoadedApkRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, (Object[]) null);
                }

                Object am = ActivityManagerNativeRef.getDefault.invoke(null);
                IActivityManagerRef.unbindService.invoke(am, iconn);

                mServiceDispatcher = null;
            }
        } catch (Exception e) {
            if (Xlog.isDebugLevel()) {
                Xlog.e(TAG, "unbindService error !", e);
            }
        }
    }

    /**
     * Holds the lock while waiting on mBindSync, so other callers of this instance wait for the
     * bind too. The block has no timeout: if onServiceConnected never arrives, this thread waits
     * forever.
     */
    private IBinder getServiceBinder() {
        final Intent intent = new Intent(CALL_ACTION);
        intent.setComponent(new ComponentName(mContext.getPackageName(), mService));
        if (Xlog.isVerboseLevel()) {
            Xlog.v(TAG, "getServiceBinder: service %s, intent %s, binder %s", mService, intent, mServiceBinder);
        }
        synchronized (this) {
            if (mServiceBinder == null) {
                if (!isAvailableLocked()) {
                    return null;
                }
                // The condition is closed before binding so that block() waits for this bind's
                // onServiceConnected and not a stale open.
                mBindSync.close();
                if (!bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.w(TAG, "bindService to %s failed!", intent);
                    }
                    return null;
                }
                mBindSync.block();
            }
            return mServiceBinder;
        }
    }

    /**
     * Safe to call more than once. It also runs from onServiceDisconnected, so the next call()
     * rebinds, while the cached call type and availability stay unchanged.
     */
    public void release() {
        synchronized (this) {
            if (mProviderClient != null) {
                mProviderClient.release();
                mProviderClient = null;
            }

            if (mServiceBinder != null) {
                unbindService(this);
                mServiceBinder = null;
            }
        }
    }

    /**
     * Provider errors are logged and rethrown unchanged. A RemoteException from the service is
     * wrapped in AndroidRuntimeException. A null client or binder falls through to the "not
     * supported" exception.
     */
    public Bundle call(String method, String arg, Bundle args) throws Exception {
        if (getCallType() == CallType.PROVIDER) {
            ContentProviderClient client = getProviderClient();
            if (client != null) {
                try {
                    return ContentProviderClientRef.call(client, method, arg, args);
                } catch (Exception e) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.e(TAG, "Provider call failure !", e);
                    }
                    throw e;
                }
            }
        } else if (getCallType() == CallType.SERVICE) {
            IBinder binder = getServiceBinder();
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The service side must read fields in exactly this order: interface token,
                    // method, arg, then the Bundle, for transaction code FIRST_CALL_TRANSACTION.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(method);
                    data.writeString(arg);
                    data.writeBundle(args);

                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result Bundle is read.
                    reply.readException();

                    return reply.readBundle();
                } catch (RemoteException e) {
                    throw new AndroidRuntimeException(e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        }

        throw new AndroidRuntimeException("Call is not supported !!");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "onServiceConnected: name %s, service %s", name, service);
        }
        // The binder is set before the condition opens, so the thread woken in getServiceBinder()
        // sees it.
        mServiceBinder = service;
        mBindSync.open();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "onServiceDisconnected: name %s", name);
        }
        release();
    }
}
