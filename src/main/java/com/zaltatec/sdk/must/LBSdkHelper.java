/*
 * Bootstraps the SDK inside the host application. A single instance is made by getInstance and
 * given its process name by init, and the host Application's attachBaseContext (or
 * attachBaseContextPrivacy) and onCreate then drive it. attachBaseContext sorts the process by its
 * name suffix and by whether VersionManager reports a new version. From that it decides whether to
 * load the hook runtime, replace the main-thread Handler callback, mark content providers, set up
 * crash reporting, load the main and UI jars, and run the bwbx setup. The flag it returns, which
 * onCreate also returns, tells the caller whether to run its own original lifecycle code.
 */
package com.zaltatec.sdk.must;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.zaltatec.sdk.common.reflect.Reflector;
import com.zaltatec.sdk.debug.LBSdkCrashHandlerManager;
import com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef;
import com.zaltatec.sdk.must.androidref.android.os.HandlerRef;
import com.zaltatec.sdk.must.app.LBMustModule;
import com.zaltatec.sdk.must.base.BaseUtil;
import com.zaltatec.sdk.must.base.BwbxUtilHelper;
import com.zaltatec.sdk.must.base.GameDetail;
import com.zaltatec.sdk.must.base.GlobalSettingsHelper;
import com.zaltatec.sdk.must.base.Launcher;
import com.zaltatec.sdk.must.base.SdkManager;
import com.zaltatec.sdk.must.base.VersionManager;
import com.zaltatec.sdk.must.content.FileProvider;
import com.zaltatec.sdk.must.share.ShareConstants;
import com.zaltatec.sdk.must.utils.Utils;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * LBSdk在宿主中的入口
 */

public class LBSdkHelper {
    /**
     * Method codes accepted by callMust: 1 runs disable, 2 returns host package info.
     */
    private static final int METHOD_DISABLE = 1;
    private static final int METHOD_GETHOSTPACKAGEINFO = 2;

    private static final String TAG = LBSdkHelper.class.getSimpleName();
    /**
     * Created once under the class lock; the Context passed on that first call is kept for the
     * life of the process.
     */
    private static LBSdkHelper sHelper = null;
    /**
     * Static so getApplication can reach it without an instance; each constructor call replaces
     * it, and getInstance constructs only once.
     */
    private static LBMustModule sMustModule;

    private String mProcessName;
    private final Context mContext;
    private final PluginManagerWrapper mPluginManagerWrapper;
    /**
     * Cached result of needHook, with null meaning not computed yet. Computing it can mark proxy
     * providers as a side effect, so the cache keeps that from repeating.
     */
    private Boolean mNeedHook = null;
    /**
     * Returned by attachBaseContext and onCreate; set true when running on the VM, or in a process
     * that is neither hooked nor an LB process and has no new version.
     */
    private boolean execOldAttachBaseContext = false;
    /**
     * Set by loadJars once both jars have been attempted, whether or not each load succeeded; it
     * is passed to onAfterLoadJars and gates awake.
     */
    private boolean loadInitFlag = false;
    /**
     * Set after the reflective bwbx setup is attempted; onCreate dispatches to the module only
     * when it is true.
     */
    private boolean bwbxInitFlag = false;

    private LBSdkHelper(Context context) {
        mContext = context;
        mPluginManagerWrapper = PluginManagerWrapper.getInstance(context);
        sMustModule = new LBMustModule();
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static LBSdkHelper getInstance(Context context) {
        synchronized (LBSdkHelper.class) {
            if (sHelper == null) {
                sHelper = new LBSdkHelper(context);
            }
            return sHelper;
        }
    }

    /**
     * Must run before either attach method, since needHook, isLBProcess and loadJars dereference
     * mProcessName without a null check.
     */
    public void init(String processName) {
        mProcessName = processName;
    }

    /**
     * Privacy variant: it uses initWithoutPrivacy, installs no hooks, Handler callbacks or crash
     * handlers, never changes execOldAttachBaseContext, and always runs handleComponents(0).
     */
    public synchronized void attachBaseContextPrivacy(Application application, Context base){
        // MultiDex comes first so classes from secondary dex files resolve in the steps after it.
        multidexInstall(application);
        sMustModule.attachApplication(application);
        sMustModule.attachBaseContext(base);
        sMustModule.initialize();
        sMustModule.onBeforeLoadJars();
        SdkManager sdk = SdkManager.getInstance(mContext);
        sdk.initWithoutPrivacy(mProcessName);
        final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        loadJars(applicationInfo, base, sdk);
        sMustModule.onAfterLoadJars(loadInitFlag);

        BaseUtil baseUtil = BaseUtil.getInstance(mContext);
        baseUtil.handleComponents(0);
        boolean smallPkg = BaseUtil.isSmallPkg(mContext);
        boolean recordPkg = BaseUtil.isRecordPkg(mContext);
        // True only in the main process of a bwbx or res-only-new-version package, and then only
        // off the VM with no new version, or on the VM with a small package. Example: main
        // process, off the VM, with a new version gives false, so bwbxInit is skipped.
        boolean needBwbxInit = ((BaseUtil.isBwbx(mContext) || BaseUtil.isResOnlyNewVer(mContext)) && mProcessName != null && mProcessName.equals(applicationInfo.processName) 
                && ((!Utils.runningOnVm(base) && !hasNewVersion()) 
                        || (Utils.runningOnVm(base) && smallPkg)));
        if (needBwbxInit) {
            bwbxInit(application, recordPkg, true);
        }

        // awake needs both the bwbx setup and the loaded jars.
        if (needBwbxInit && loadInitFlag) {
            sMustModule.awake();
        }
    }
    
    /**
     * Returns whether the caller should also run its own attachBaseContext code.
     */
    public synchronized boolean attachBaseContext(Application application, Context base) {
        multidexInstall(application);
        sMustModule.attachApplication(application);
        sMustModule.attachBaseContext(base);
        sMustModule.initialize();
        sMustModule.onBeforeLoadJars();
        SdkManager sdk = SdkManager.getInstance(mContext);
        sdk.init(mProcessName);

        // On the VM every branch below is skipped and the outer else sets
        // execOldAttachBaseContext.
        if (!Utils.runningOnVm(base)) {
            if (Xlog.isDebugLevel()) {
                Xlog.i(TAG, "attachBaseContext: needHook %s", needHook());
            }
            if (needHook()) {
                // The ":lbcore" process always forces crash reporting, while other hooked
                // processes install the crash handler directly.
                if (mProcessName.endsWith(":lbcore")) {
                    initCrashReport(true);
                } else {
                    LBSdkCrashHandlerManager.getInstance().init(mContext);
                }
                // Hooked processes load the VM runtime jar, then hand the application and base
                // context to the plugin manager wrapper.
                sdk.load("lbvmrt.jar", mProcessName);
                mPluginManagerWrapper.attachBaseContext(application, base);
            } else if (isLBProcess()) {
                // The bug-report process gets no forced crash handler.
                if (!mProcessName.endsWith(":lebian.bugreport")) {
                    initCrashReport(true);
                }

                if (mProcessName.endsWith(":lebian.dns")) {
                    try {
                        // The class is looked up without initialising it, so its absence only
                        // logs; an exception thrown by start lands in the same catch, and the
                        // return code is only logged.
                        Class<?> sdkClass = Class.forName("com.tm.sdk.proxy.Proxy", false, mContext.getClassLoader());
                        Method method = sdkClass.getDeclaredMethod("start", Context.class);
                        method.setAccessible(true);
                        int retCode = (Integer) method.invoke(null, application);
                        Xlog.i(TAG, "call com.tm.sdk.proxy.Proxy.start ret:" + retCode);
                    } catch (Exception e) {
                        Xlog.i(TAG, "no com.tm.sdk.proxy.Proxy");
                    }
                }

                if (mProcessName.endsWith(":lbmain")) {
                    initFileProvider(application);

                    // Samsung devices on N or later get SamSungCallback in the lbmain process,
                    // with its plugin flag false.
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                        installHCallback(new SamSungCallback(mContext, false));
                    }
                }
            } else {
                // Reached only by processes that are neither hooked nor LB processes. In the main
                // or launcher process a new version already makes needHook true, so this branch
                // serves other host processes; here execOldAttachBaseContext stays false.
                if (hasNewVersion()) {
                    installHCallback(new LBMainHCallback(mContext));
                } else {
                    final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
                    if (mProcessName.equals(applicationInfo.processName) || isLauncherProcess(mContext, mProcessName)) {
                        // Marks the game-plugin proxy providers in the pending bind data through
                        // changeApplicationInfo.
                        removeProxyProviders(mContext, true);

                        String dataFolder = mContext.getApplicationInfo().dataDir;
                        File pluginFolder = new File(dataFolder, "gameplugins");
                        boolean hasPlugin = false;
                        // A gameplugins folder without a new version in use: if the "next" config
                        // fails to parse, the folder is deleted, yet hasPlugin still becomes true.
                        if (pluginFolder.exists()) {
                            Xlog.i(TAG, "missing new version?");
                            //数据缺失了,如果读不到配置文件就删除数据目录
                            String nextConfigPath = PreferencesHelper.getString(mContext, "lebian_module_extractinfo", "next", null);
                            VersionManager versionManager = VersionManager.getInstance();
                            versionManager.setContext(mContext);
                            if (versionManager.parseLocalConfig(nextConfigPath) == null) {
                                BaseUtil.deleteDir(pluginFolder);
                            }
                            hasPlugin = true;
                        }

                        // The Samsung N+ check comes first and passes hasPlugin on; otherwise
                        // MainProcCallback is installed only when the folder existed.
                        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                            installHCallback(new SamSungCallback(mContext, hasPlugin));
                        } else if (hasPlugin) {
                            installHCallback(new MainProcCallback(mContext));
                        }
                    }

                    // Any non-hooked, non-LB process without a new version runs the host's
                    // original code.
                    execOldAttachBaseContext = true;
                }
                // Unlike the forced calls above, this honours the ENABLE_CRASH_REPORT setting,
                // which defaults to true.
                initCrashReport(false);
            }
        } else {
            execOldAttachBaseContext = true;
        }

        final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        // Runs after the hook setup, so in hooked processes these jars load after lbvmrt.jar.
        loadJars(applicationInfo, base, sdk);
        sMustModule.onAfterLoadJars(loadInitFlag);

        boolean smallPkg = BaseUtil.isSmallPkg(mContext);
        boolean recordPkg = BaseUtil.isRecordPkg(mContext);
        boolean needBwbxInit = ((BaseUtil.isBwbx(mContext) || BaseUtil.isResOnlyNewVer(mContext)) && mProcessName != null && mProcessName.equals(applicationInfo.processName) 
                && ((!Utils.runningOnVm(base) && !hasNewVersion()) 
                        || (Utils.runningOnVm(base) && smallPkg)));
        // topPkg is only logged.
        String topPkg = BaseUtil.getTopActivity(mContext);
        Xlog.i(TAG, "top:" + topPkg);
        if (needBwbxInit) {
            bwbxInit(application, recordPkg, false);
        }

        // Launcher process off the VM: the background start always carries startGame, and carries
        // startQuery unless AUTO_CHECK_NEWVER_ONSTART is false.
        if (!Utils.runningOnVm(base) && isLauncherProcess(mContext, mProcessName)) {
            Bundle extras = new Bundle();
            extras.putBoolean("startGame", true);
            if (GlobalSettingsHelper.getGlobalBoolean(mContext, "AUTO_CHECK_NEWVER_ONSTART", true)) {
                extras.putBoolean("startQuery", true);
            }
            sdk.startBg(extras);

            // For small bwbx packages with the SDK present and TWLOAD_API_CONTROL off, two intents
            // go to BGService in order: a cancel, then a type-2 check with downloadingCheck. If
            // the first throws, the second is not sent and the error is only logged.
            if (!GlobalSettingsHelper.getGlobalBoolean(mContext, "TWLOAD_API_CONTROL", false)
                    && sdk.sdkExists() && BaseUtil.isBwbx(mContext) && BaseUtil.isSmallPkg(mContext)) {
                try {
                    Intent intent = new Intent("com.zaltatec.open.action.bwbxdla");
                    intent.setPackage(mContext.getPackageName());
                    intent.setComponent(new ComponentName(mContext, "com.zaltatec.sdk.main.BGService"));
                    intent.putExtra("cancel", true);
                    Launcher.with(mContext).startService(intent);

                    intent = new Intent("com.zaltatec.open.action.bwbxdla");
                    intent.setPackage(mContext.getPackageName());
                    intent.setComponent(new ComponentName(mContext, "com.zaltatec.sdk.main.BGService"));
                    intent.putExtra("dlsType", 2);
                    intent.putExtra("downloadingCheck", true);
                    Launcher.with(mContext).startService(intent);
                } catch (Exception e) {
                    Xlog.i(TAG, "startService e=" + e);
                }
            }
        }

        if (needBwbxInit && loadInitFlag) {
            sMustModule.awake();
        }

        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "attachBaseContext() end, execOldAttachBaseContext %s", execOldAttachBaseContext);
        }

        return execOldAttachBaseContext;
    }

    /**
     * Depends on attachBaseContext having run, because only that path sets bwbxInitFlag and
     * execOldAttachBaseContext.
     */
    public boolean onCreate(Application application) {
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "onCreate() start, runningOnVm %s", Utils.runningOnVm(application));
        }

        if (!Utils.runningOnVm(application) && needHook()) {
            mPluginManagerWrapper.onCreate(application);
        }

        if (bwbxInitFlag) {
            sMustModule.dispatchOnCreate();
        }

        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "onCreate() end");
        }

        return execOldAttachBaseContext;
    }

    private void disable(Context context) {
        removeProxyProviders(context, true);
        BaseUtil baseUtil = BaseUtil.getInstance(context);
        baseUtil.handleComponents(0);
    }

    /**
     * args[0] must be a Context for METHOD_DISABLE; for METHOD_GETHOSTPACKAGEINFO args[1] must be
     * an Integer and args[0] is ignored. Disable and unknown codes return null.
     */
    public Object callMust(int method, Object... args) {
        switch (method) {
            case METHOD_DISABLE:
                disable((Context) args[0]);
                break;
            case METHOD_GETHOSTPACKAGEINFO:
                return mPluginManagerWrapper.getHostPackageInfo((Integer) args[1]);
        }

        return null;
    }

    ///////////////////////// utils /////////////////////////////////////

    /**
     * 在两个情况下需要进行hook
     * 1.在进程为补名进程
     * 2.在进程为宿主进程或夺舍模式的同时又存在新版本需要使用
     */
    private boolean needHook() {
        if (mNeedHook == null) {
            boolean needHook = false;
            // ":lbcore" and ":platform.gameplugin" processes are always hooked, whatever the
            // version state.
            if (mProcessName.endsWith(":lbcore") || mProcessName.contains(":platform.gameplugin")) {
                needHook = true;
            } else {
                final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
                if (mProcessName.equals(applicationInfo.processName) || isLauncherProcess(mContext, mProcessName)) {
                    if (hasNewVersion()) {
                        needHook = true;
                        // With gamePluginOnly false, providers outside com.galtenor, other than
                        // the support FileProvider, are marked.
                        removeProxyProviders(mContext, false);
                    }
                }
            }

            mNeedHook = needHook;
        }

        return mNeedHook;
    }

    /**
     * 是否是启动包名的进程
     *
     * @param processName
     * @return
     */
    public static boolean isLauncherProcess(Context context, String processName) {
        // Compares against the process of the package's MAIN/LAUNCHER activity, falling back to
        // the application's processName when nothing resolves. Example: a launcher activity
        // declared in ":game" makes only "pkg:game" match.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(context.getPackageName());
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.GET_ACTIVITIES);
        String launcherProcessName = null;
        if (info != null && info.activityInfo != null) {
            launcherProcessName = info.activityInfo.processName;
        }
        return processName.equals(launcherProcessName == null ? context.getApplicationInfo().processName : launcherProcessName);
    }

    private boolean isLBProcess() {
        return mProcessName.contains(":lebian") || mProcessName.endsWith(":lbmain");
    }

    /**
     * Not cached, and the context is set on the VersionManager singleton on each call, so repeated
     * calls can disagree if the version state changes.
     */
    private boolean hasNewVersion() {
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(mContext);
        return versionManager.hasNewVersion();
    }

    /**
     * Sets mCallback on the ActivityThread's mH handler by reflection. Handler offers each message
     * to mCallback before handleMessage, and any earlier callback is overwritten rather than
     * chained. Failures are printed and ignored.
     */
    private void installHCallback(Handler.Callback callback) {
        try {
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "installHCallback()");
            }
          
            Object activityThread = ActivityThreadRef.currentActivityThread();
            if (activityThread != null) {
                Object mH = ActivityThreadRef.mH.get(activityThread);
                if (mH != null) {
                    HandlerRef.mCallback.set(mH, callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * force bypasses the ENABLE_CRASH_REPORT setting; otherwise that setting decides, defaulting
     * to true.
     */
    private void initCrashReport(boolean force) {
        try {
            if (force || GlobalSettingsHelper.getGlobalBoolean(mContext, "ENABLE_CRASH_REPORT", true)) {
                LBSdkCrashHandlerManager.getInstance().init(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers, for the SDK authority, roots for the external obb and data folders and the two
     * internal per-app data paths.
     */
    private void initFileProvider(Application application) {
        String authority = ShareConstants.getFileProviderAuthority(application);
        FileProvider.SimplePathStrategy pathStrategy = new FileProvider.SimplePathStrategy(authority);
        pathStrategy.addRoot("lebian_obb_path", new File(
                Environment.getExternalStorageDirectory(), "Android/obb/"));
        pathStrategy.addRoot("lebian_data_path", new File(
                Environment.getExternalStorageDirectory(), "Android/data/"));
        pathStrategy.addRoot("lebian_apk_root_path", new File(
                new File("/"), "data/data/"));
        pathStrategy.addRoot("lebian_apk_data_path", new File(
                new File("/"), "data/user/0/"));
        FileProvider.registerPathStrategy(authority, pathStrategy);
    }

    /**
     * Walks the providers list in the ActivityThread's bound application data; a null link or a
     * non-List leaves it untouched. gamePluginOnly true matches the gameplugin proxy prefix; false
     * matches names outside com.galtenor except the support FileProvider.
     */
    protected static void removeProxyProviders(Context context, boolean gamePluginOnly) {
        Object activityThread = ActivityThreadRef.currentActivityThread();
        if (activityThread != null) {
            Object boundApplication = ActivityThreadRef.mBoundApplication.get(activityThread);
            if (boundApplication != null) {
                Object providers = ActivityThreadRef.AppBindDataRef.providers.get(boundApplication);
                if (providers instanceof List) {
                    List<ProviderInfo> providerList = (List<ProviderInfo>) providers;
                    Iterator<ProviderInfo> iterator = providerList.iterator();
                    while (iterator.hasNext()) {
                        ProviderInfo info = iterator.next();
                        if (gamePluginOnly) {
                            if (info.name.startsWith("com.galtenor.kxqp.platform.proxy.gameplugin")) {
                                if (Xlog.isDebugLevel()) {
                                    Xlog.d(TAG, "removeProxyProviders: remove %s:%s", info, info.authority);
                                }
                                changeApplicationInfo(info);
                            }
                        } else {
                            if (!info.name.startsWith("com.galtenor") && !info.name.equals("android.support.v4.content.FileProvider")) {
                                if (Xlog.isDebugLevel()) {
                                    Xlog.i(TAG, "removeProxyProviders: remove %s:%s", info, info.authority);
                                }
                                changeApplicationInfo(info);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void changeApplicationInfo(ProviderInfo info) {
        // On R and later the ApplicationInfo is copied first, so the rename touches only this
        // provider's copy; earlier versions rename the object it already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.applicationInfo = new ApplicationInfo(info.applicationInfo);
        }

        info.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
    }

    /**
     * Tries the support-library MultiDex, then androidx; if both are absent it only logs. The
     * Class passed as receiver is ignored for a static method.
     */
    private void multidexInstall(Context context) {
        try {
            Class<?> multiDexClass = Class.forName("android.support.multidex.MultiDex");
            Method method = multiDexClass.getDeclaredMethod("install", Context.class);
            method.setAccessible(true);
            method.invoke(multiDexClass, context);
        } catch (Exception e) {
            Xlog.i(TAG, "no multidex: e=" + e);

            try {
                Class<?> multiDexClass = Class.forName("androidx.multidex.MultiDex");
                Method method = multiDexClass.getDeclaredMethod("install", Context.class);
                method.setAccessible(true);
                method.invoke(multiDexClass, context);
            } catch (Exception ec) {
                Xlog.i(TAG, "no multidex: e=" + ec);
            }
        }
    }
    
    private void loadJars(final ApplicationInfo applicationInfo, Context base, SdkManager sdk) {
        // Runs once, when either (a) the package is bwbx and this is the main process on the VM or
        // without a new version, or a gameplugin process with a new version; or (b) off the VM in
        // an ":lebian" process other than .base or .bugreport, or in ":lbmain". Example:
        // ":lebian.dns" off the VM loads; ":lebian.bugreport" does not.
        if (!loadInitFlag && (BaseUtil.isBwbx(mContext) && ((mProcessName.equals(applicationInfo.processName) && (Utils.runningOnVm(base) || !hasNewVersion()))
                || mProcessName.contains(":platform.gameplugin") && hasNewVersion())
                ||
                (!Utils.runningOnVm(base) && ((mProcessName.contains(":lebian") && !mProcessName.endsWith(":lebian.base")
                        && !mProcessName.endsWith(":lebian.bugreport"))//去除不需要加载jar的进程
                        || (mProcessName.endsWith(":lbmain"))//补名进程需要加载jar
                )))) {
            try {
                Xlog.i(TAG, "load mainjar");
                // After each jar, a class from it is looked up by name, so a failed load shows up
                // here; a failure with the main jar does not stop the UI jar.
                sdk.load("zaltatec.jar", mProcessName);
                Class.forName("com.zaltatec.sdk.main.PromptActivityParcel");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Xlog.i(TAG, "load uijar");
                sdk.load("lbui.jar", mProcessName);
                Class.forName("com.zaltatec.open.PromptActivity");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when both loads failed, so there is no retry.
            loadInitFlag = true;
        }
    }
    
    /**
     * Tries the newer entry points attachApplication, attachBaseContext and initialize in order;
     * any exception falls back to BwbxUI.init, even if earlier calls already ran. The
     * BwbxUtilHelper step runs on every call, outside the flag.
     */
    private void bwbxInit(Application application, boolean recordPkg, boolean isPrivacy){
        Xlog.i(TAG, "bwbxInit isPrivacy:"+isPrivacy);
        if(!bwbxInitFlag){
            try {
                Reflector sdkHelperRef = new Reflector("com.zaltatec.open.LBSdkHelper", mContext);
                sdkHelperRef.invoke("attachApplication", new Class[]{Application.class}, new Object[]{application});
                sdkHelperRef.invoke("attachBaseContext", new Class[]{Context.class}, new Object[]{mContext});
                sdkHelperRef.invoke("initialize", new Class[]{boolean.class}, new Object[]{recordPkg});
            } catch (Exception e) {
                Xlog.i(TAG, "attachBaseContext: old init");
                try {
                    final String className = "com.zaltatec.open.BwbxUI";
                    final Class<?> sdkClass = Class.forName(className, false, mContext.getClassLoader());
                    final Constructor<?> constructor = sdkClass.getConstructor(Context.class);
                    final Object sdkObj = constructor.newInstance(mContext);
                    Method md = sdkClass.getDeclaredMethod("init", Application.class, boolean.class);
                    md.setAccessible(true);
                    md.invoke(sdkObj, application, recordPkg);
                } catch (Exception ec) {
                    ec.printStackTrace();
                }
            }

            bwbxInitFlag = true;
        }

        if(isPrivacy){
            BwbxUtilHelper.initPrivacy(mContext, application);
        }else{
            BwbxUtilHelper.init(mContext, application);
        }
    }

    /**
     * The current GameDetail's savePath is used only when it ends in "base.odex.apk"; otherwise
     * the installed code path is returned.
     */
    public static String getApkPath(Context base) {
        String apkPath = base.getPackageCodePath();

        GameDetail currentDetail = VersionManager.getInstance().getCurrentDetail();
        if (currentDetail != null) {
            String savePath = currentDetail.savePath;
            if (savePath != null && savePath.endsWith("base.odex.apk")) {
                apkPath = savePath;
            }
        }

        return apkPath;
    }

    /**
     * Null until the first LBSdkHelper is constructed.
     */
    public static LBMustModule getApplication() {
        return sMustModule;
    }
}
