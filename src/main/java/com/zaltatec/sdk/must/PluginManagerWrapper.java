package com.zaltatec.sdk.must;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.zaltatec.sdk.common.log.Xlog;

import java.lang.reflect.Method;

/**
 * The in-app face of the plugin engine that lbvmrt.jar brings (its core runs in ":lbcore").
 *
 * Engine entry class contract: {@link #ENGINE_ENTRY_CLASS}, loaded through the context's class
 * loader (the one lbvmrt.jar is added to), with
 * {@code public static void attachBaseContext(Application app, Context base)} and
 * {@code public static void onCreate(Application app)}, called in that order once per hooked
 * process.
 *
 * Plugin-manager calls go to the engine core provider {@code <package name>.platform.core} as
 * {@code call(method, null, extras)}: the method is the name of the wrapper method, the arguments
 * are in extras under the KEY_* names below, and the result comes back under {@link #KEY_RESULT}.
 */
public class PluginManagerWrapper {
    private static final String TAG = PluginManagerWrapper.class.getSimpleName();

    /** The engine's entry class, in the engine package of LBCallImpl's CALL_ACTION. */
    public static final String ENGINE_ENTRY_CLASS = "com.galtenor.kxqp.platform.EngineEntry";

    private static final String KEY_RESULT = "result";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_PKG = "pkg";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_APK_PATH = "apkPath";
    private static final String KEY_FLAG = "flag";
    private static final String KEY_CLEAR = "clear";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PATH = "path";
    private static final String KEY_METADATA = "metadata";
    private static final String KEY_INTENT = "intent";

    private static PluginManagerWrapper sInstance = null;

    private final Context mContext;
    private final LBCallImpl mCall;

    private PluginManagerWrapper(Context context) {
        Context app = context.getApplicationContext();
        // getApplicationContext can be null early in start-up; then the given context is kept.
        mContext = app != null ? app : context;
        // The authority is the package name plus ".platform.core", so the engine's provider must
        // be declared under this same package name.
        mCall = new LBCallImpl(mContext, mContext.getPackageName() + ".platform.core", null);
    }

    public static PluginManagerWrapper getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        synchronized (PluginManagerWrapper.class) {
            if (sInstance == null) {
                sInstance = new PluginManagerWrapper(context);
            }
            return sInstance;
        }
    }

    /**
     * Hands the process to the engine; lbvmrt.jar must already be on the class loader. A missing
     * entry class or a throw inside it is logged and the process goes on without the engine.
     */
    public void attachBaseContext(Application application, Context base) {
        invokeEntry("attachBaseContext", new Class[]{Application.class, Context.class}, application, base);
    }

    /**
     * Passes onCreate to the engine.
     */
    public void onCreate(Application application) {
        invokeEntry("onCreate", new Class[]{Application.class}, application);
    }

    private void invokeEntry(String name, Class<?>[] types, Object... args) {
        try {
            // The class is looked up again on every call through the app's class loader, so
            // lbvmrt.jar must be on it before attachBaseContext runs.
            Class<?> entry = Class.forName(ENGINE_ENTRY_CLASS, true, mContext.getClassLoader());
            // getMethod finds only public methods, so the entry methods must be public static with
            // exactly these parameter types.
            Method method = entry.getMethod(name, types);
            method.invoke(null, args);
        } catch (Throwable e) {
            Xlog.e(TAG, "engine %s failed", e, name);
        }
    }

    public PackageInfo getHostPackageInfo(int flags) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_FLAGS, flags);
        // Null when the call failed or the result is not a PackageInfo.
        return getPackageInfoResult(call("getHostPackageInfo", extras));
    }

    /**
     * Null when the package is not installed in the engine or the call failed.
     */
    public PackageInfo getPackageInfo(int userId, String pkg, int flags) {
        Bundle extras = packageExtras(userId, pkg);
        extras.putInt(KEY_FLAGS, flags);
        return getPackageInfoResult(call("getPackageInfo", extras));
    }

    /**
     * 1 means installed; 0 when the call failed.
     */
    public int installPackage(int userId, String apkPath, int flags) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_USER_ID, userId);
        extras.putString(KEY_APK_PATH, apkPath);
        extras.putInt(KEY_FLAGS, flags);
        Bundle result = call("installPackage", extras);
        // A result without the key also reads as 0.
        return result != null ? result.getInt(KEY_RESULT, 0) : 0;
    }

    /**
     * Sets the capability bits of flag, or clears them when clear is true.
     */
    public boolean updatePackageCapFlag(int userId, String pkg, long flag, boolean clear) {
        Bundle extras = packageExtras(userId, pkg);
        extras.putLong(KEY_FLAG, flag);
        extras.putBoolean(KEY_CLEAR, clear);
        return getBooleanResult(call("updatePackageCapFlag", extras));
    }

    public boolean setSandboxType(int userId, String pkg, int type) {
        Bundle extras = packageExtras(userId, pkg);
        extras.putInt(KEY_TYPE, type);
        return getBooleanResult(call("setSandboxType", extras));
    }

    public boolean setAmsForeground(int flag) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_FLAG, flag);
        return getBooleanResult(call("setAmsForeground", extras));
    }

    /**
     * A null path removes the overlay resource.
     */
    public boolean setOverlayResource(int userId, String pkg, String path) {
        Bundle extras = packageExtras(userId, pkg);
        extras.putString(KEY_PATH, path);
        return getBooleanResult(call("setOverlayResource", extras));
    }

    /**
     * An empty Bundle clears the override.
     */
    public boolean setOverrideMetadata(int userId, String pkg, Bundle metadata) {
        Bundle extras = packageExtras(userId, pkg);
        extras.putBundle(KEY_METADATA, metadata);
        return getBooleanResult(call("setOverrideMetadata", extras));
    }

    public boolean startActivity(int userId, Intent intent) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_USER_ID, userId);
        extras.putParcelable(KEY_INTENT, intent);
        return getBooleanResult(call("startActivity", extras));
    }

    /**
     * Null when the core cannot be reached or the call throws; both are logged.
     */
    private Bundle call(String method, Bundle extras) {
        try {
            // The method string is the wrapper method's name, so the core must answer to exactly
            // that name.
            Bundle result = mCall.call(method, null, extras);
            if (result == null) {
                // A null result is logged but not thrown; each caller turns it into its own
                // failure value.
                Xlog.w(TAG, "call %s: no result", method);
            }
            return result;
        } catch (Exception e) {
            Xlog.e(TAG, "call %s failed", e, method);
            return null;
        }
    }

    /** The extras of a call about package pkg of user userId. */
    private static Bundle packageExtras(int userId, String pkg) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_USER_ID, userId);
        extras.putString(KEY_PKG, pkg);
        return extras;
    }

    private static boolean getBooleanResult(Bundle result) {
        // A null result or a missing key reads as false, so false cannot tell a failed call from a
        // real "no".
        return result != null && result.getBoolean(KEY_RESULT, false);
    }

    private static PackageInfo getPackageInfoResult(Bundle result) {
        if (result == null) {
            return null;
        }
        Parcelable info = result.getParcelable(KEY_RESULT);
        // instanceof also drops a result of any other type, giving null.
        return info instanceof PackageInfo ? (PackageInfo) info : null;
    }
}
