/*
 * Stages and loads the SDK's jar modules in the app's data directory, and in the launcher process
 * applies a pending downloaded game package. init() branches on the process name. In the launcher
 * process it checks a version marker file, moves staged jars into the sdk root through transfer(),
 * reinstalls or repairs the pending package, moves its expansion file to the obb path, and passes
 * a component flag to handleComponents. In the ":lbcore" process it clears plugins when the marker
 * is missing and moves only the vm jar. load() adds a jar already in the sdk root to the app class
 * loader, and startBg() starts the background service once the required jars exist.
 */
package com.zaltatec.sdk.must.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.zaltatec.sdk.common.debug.DebugModule;
import com.zaltatec.sdk.must.LBSdkHelper;
import com.zaltatec.sdk.must.PluginManagerWrapper;
import com.zaltatec.sdk.must.PreferencesHelper;
import com.zaltatec.sdk.must.TopActivityManager;
import com.zaltatec.sdk.must.utils.HackMain;
import com.zaltatec.sdk.must.utils.HackUtil;
import com.zaltatec.sdk.must.utils.Utils;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.zip.ZipFile;

public class SdkManager implements Serializable {
    public static final String NEWVER_SDK_DIR = "newver/";
    public static final String MAIN_JAR = "zaltatec.jar";
    public static final String MUST_JAR = "lbmust.jar";
    public static final String VM_JAR = "lbvmrt.jar";
    public static final String UI_JAR = "lbui.jar";
    public static final String BGSERVICE_CALSS_NAME = "com.zaltatec.sdk.main.BGService";
    private static final String TAG = "LBSMC";
    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static SdkManager instance = null;
    /**
     * Cached at construction from Utils.runningOnVm; it picks which fallback source transfer()
     * uses and makes init() stop after the ui and main jars.
     */
    private boolean isVM;
    /**
     * Always ends with a slash, so later code can append names such as "new/" directly. On a VM it
     * also always ends with NEWVER_SDK_DIR, and transfer() relies on that.
     */
    private String sdkroot;
    private String dataroot;
    private Context mContext;
    private PluginManagerWrapper pluginManagerWrapper;

    private SdkManager(Context context) {
        mContext = context;
        dataroot = mContext.getApplicationInfo().dataDir;
        // Not on a VM this gives dataDir + "/lebiansdk/". On a VM it gives dataDir +
        // "/.lebiansdk/newver/" when the hidden folder exists, otherwise dataDir +
        // "/lebiansdk/newver/".
        sdkroot = dataroot + (Utils.runningOnVm(context) && new File(mContext.getApplicationInfo().dataDir + "/.lebiansdk").exists() ? "/.lebiansdk/" : "/lebiansdk/") + (Utils.runningOnVm(context)?NEWVER_SDK_DIR:"");
        isVM = Utils.runningOnVm(mContext);
        pluginManagerWrapper = PluginManagerWrapper.getInstance(mContext);
    }

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static SdkManager getInstance(Context cxt) {
        synchronized (SdkManager.class) {
            if (instance == null) {
                instance = new SdkManager(cxt);
            }
            return instance;
        }
    }

    /**
     * A null process name, or one that is neither the launcher process nor ends with ":lbcore",
     * does nothing.
     */
    public void init(final String processName) {
        if (null != processName && LBSdkHelper.isLauncherProcess(mContext, processName)) {
            int componentFlag = 0;
            // On a VM only the ui and main jars are swapped, and the method returns before any
            // version, install or component handling.
            if (isVM) {
                transfer(UI_JAR);
                transfer(MAIN_JAR);
                return;
            } else {
                VersionManager manager = VersionManager.getInstance();
                manager.setContext(mContext);
                // Runs before the jar swaps because it may clear stored module state and kill
                // ":lbcore" when the marker for this build is missing.
                similarBuildReinstall();
            }
            // While that activity is on top, jars are not swapped, so code it has already loaded
            // is not replaced under it.
            if (!TopActivityManager.isNextChapterOnTop(mContext)) {
                transfer(UI_JAR);
                transfer(MAIN_JAR);
                boolean vmJarTransferred = transfer(VM_JAR);
                // Killing ":lbcore" after a new vm jar arrives makes that process load the new jar
                // on its next start. The 500 ms sleep gives it time to exit before init continues.
                if (vmJarTransferred && BaseUtil.getInstance(mContext).killProcessByName(":lbcore", true)){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            VersionManager manager = VersionManager.getInstance();
            manager.enableNext();
            // When no full package detail exists, the resource-only detail is used instead.
            // isResOnly is true only when that fallback actually found one.
            GameDetail detail = manager.getCurrentDetail();
            boolean isResOnly = false;
            if (null == detail) {
                detail = manager.getCurrentResOnlyDetail();
                isResOnly = null != detail;
            }
            // A detail is pending only when it is not installed yet and its saved file is still on
            // disk.
            if(null != detail && !detail.isInstall && null != detail.savePath && new File(detail.savePath).exists()) {
                if(!isResOnly) {
                    // The folder name is the package file's lastModified, e.g.
                    // ".../newver/123456". If that folder is absent, the package has changed, so
                    // the whole newver folder is wiped.
                    File newverDir = new File(sdkroot+NEWVER_SDK_DIR, String.valueOf(new File(detail.savePath).lastModified()));
                    if(!newverDir.exists()) {
                        Xlog.i(TAG, "newver changed");
                        BaseUtil.deleteDir(new File(sdkroot+NEWVER_SDK_DIR));
                    }
                    // A null PackageInfo from the plugin manager means the pending package is not
                    // registered, so it is installed again from its config and saved file.
                    PackageInfo info = pluginManagerWrapper.getPackageInfo(0, mContext.getPackageName(), 0);
                    if (info == null) {
                        Xlog.i(TAG, "not properly installed");
                        manager.installPackage(detail.cfgPath, detail.savePath);
                    } else {
                        File libraryDir = new File(info.applicationInfo.nativeLibraryDir);
                        String[] libraries = libraryDir.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".so");
                            }
                        });
                        // A missing library folder gives a null list, which counts as zero
                        // libraries. Zero ".so" files triggers a reinstall.
                        int librarySize = libraries == null ? 0 : libraries.length;
                        Xlog.i(TAG, "librarySize:" + librarySize);
                        if (librarySize == 0) {
                            Xlog.i(TAG, "game so didn't extract exactly");
                            manager.installPackage(detail.cfgPath, detail.savePath);
                        }
                    }
                }

                // Expansion files are handled only for packages that are not small.
                if(!BaseUtil.isSmallPkg(mContext)) {
                    if (null != detail.expanSavePath && new File(detail.expanSavePath).exists()) {
                        // The substring keeps the leading slash. For example ".../dl/main.7.x.obb"
                        // gives "/main.7.x.obb", which is appended to the obb path.
                        int index = detail.expanSavePath.lastIndexOf("/main.");
                        if (-1 != index) {
                            String fileName = detail.expanSavePath.substring(index);
                            String dstPath = BaseUtil.getObbPath(mContext) + fileName;
                            File orgFile = new File(detail.expanSavePath);
                            File dstFile = new File(dstPath);
                            // Creates the target's parent folders so the rename has a destination
                            // directory.
                            dstFile.getParentFile().mkdirs();
                            // If renameTo fails, the copy is handed to the prompt activity with
                            // both paths. This is skipped when LBMain is on top, and game
                            // processes are killed unless Launcher.isPost() is true.
                            if (!orgFile.renameTo(dstFile)) {
                                Xlog.i(TAG, "try rename fail");
                                if(!TopActivityManager.isLBMainOnTop(mContext)) {
                                    Intent copyObbIntent = new Intent("com.zaltatec.open.action.startPromptActivity");
                                    copyObbIntent.putExtra("dialogtype", 8);
                                    copyObbIntent.putExtra("copyObb", true);
                                    copyObbIntent.putExtra("targetPath", dstFile.getAbsolutePath());
                                    copyObbIntent.putExtra("originPath", orgFile.getAbsolutePath());
                                    copyObbIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    copyObbIntent.setPackage(mContext.getPackageName());
                                    Launcher.with(mContext).startActivity(copyObbIntent);
                                    if(!Launcher.isPost()) {
                                        BaseUtil.killGameProcesses(mContext);
                                    }
                                }
                            } else{
                                // After a successful move, the overlay build id is updated from
                                // the new obb and other obb files are removed, keeping only this
                                // name.
                                OverlayManager.getInstance(mContext).overlayUnityBuildId(dstPath);
                                BaseUtil.cleanOtherObb(mContext,dstFile.getName());
                            }
                        }
                    }
                }
            }

            // This repeats the earlier install conditions, excluding resource-only. componentFlag = 2 is
            // what handleComponents receives for a pending full apk. Otherwise it receives 0.
            if (null != detail && !detail.isInstall && null != detail.savePath && new File(detail.savePath).exists() && !isResOnly) {
                componentFlag = 2;
                // Only a full, non-resource-only pending package enables the vm flag and overlay
                // folder check.
                manager.enableVmFlag(mContext.getPackageName());
                OverlayManager.getInstance(mContext).checkOverlayFolder();
                try {
                    File apkFile = new File(detail.savePath);
                    // Marks the package file read-only. A failure is only logged and does not stop
                    // handleComponents.
                    apkFile.setReadOnly();
                } catch (Exception e) {
                    Xlog.i(TAG, "set readonly failed");
                }
            }
            BaseUtil.getInstance(mContext).handleComponents(componentFlag);
        } else if (null != processName && processName.endsWith(":lbcore")) {
            // The marker is named after the apk's lastModified. When it is missing, the
            // gameplugins folder is deleted before the vm jar is swapped.
            long tagIns = new File(mContext.getPackageResourcePath()).lastModified();
            File versionMarker = new File(sdkroot, String.valueOf(tagIns));
            if (!versionMarker.exists()) {
                Xlog.i(TAG, "tagIns mismatch");
                File pluginDir = new File(dataroot, "gameplugins");
                if(pluginDir.exists()) {
                    BaseUtil.deleteDir(pluginDir);
                }
            }
            transfer(VM_JAR);
        }
    }

    /**
     * Swaps jars the same way as the launcher branch of init, but without version checks, package
     * installs or component handling, and without checking the process name.
     */
    public void initWithoutPrivacy(String processName) {
        Xlog.i(TAG, "initWithoutPrivacy(), process name (%s)", processName);

        if(TopActivityManager.isNextChapterOnTop(mContext)) return;

        transfer(UI_JAR);
        transfer(MAIN_JAR);
        boolean vmJarTransferred = transfer(VM_JAR);
        if (vmJarTransferred && BaseUtil.getInstance(mContext).killProcessByName(":lbcore", true)){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将新版本的jar移动到sdk目录
     *
     * @param jarName 需要移动的jar的名称
     * @return 找到待移动的jar时返回true，否则返回false
     */
    protected boolean transfer(String jarName) {
        // Maps the jar name to its staging folder name. Any name not matched, MUST_JAR included,
        // maps to "must".
        String jarNameWithoutExt;
        if (jarName.equals(MAIN_JAR))
            jarNameWithoutExt = "main";
        else if (jarName.equals(VM_JAR))
            jarNameWithoutExt = "vm";
        else if (jarName.equals(UI_JAR))
            jarNameWithoutExt = "ui";
        else
            jarNameWithoutExt = "must";

        // Staged location, e.g. sdkroot + "new/vm/lbvmrt.jar" for the vm jar.
        File newFile = new File(sdkroot + "new/" + jarNameWithoutExt, jarName);
        BaseUtil baseUtil = BaseUtil.getInstance(mContext);
        // forceMv true means the staged file is moved and its staging folder deleted. False means
        // it is copied from newver, keeping the source, and its version code is recorded.
        boolean forceMv = true;
        int vmCode = 0;
        // Not on a VM and with no staged vm jar, the newver copy is used only when both copies
        // exist and its version code is strictly greater. vmCode is set only in that comparison.
        if (!isVM && jarName.equals(VM_JAR) && !newFile.exists()) {
            File newver = new File(sdkroot + NEWVER_SDK_DIR, VM_JAR);
            File oldver = new File(sdkroot, VM_JAR);
            if (newver.exists() && oldver.exists()) {
                if ((vmCode = baseUtil.getVerCodeFromApk(newver.getPath(), true)) > baseUtil.getVerCodeFromApk(oldver.getPath(), true)) {
                    newFile = newver;
                    forceMv = false;
                }
            }
        }
        boolean fromNew = false;
        // On a VM the fallback source is the parent of the newver folder, e.g.
        // ".../.lebiansdk/newver/" gives ".../.lebiansdk/". It is used only when its version code
        // is higher than the jar in the sdk root.
        if (isVM && !newFile.exists()) {
            File oldver = new File(sdkroot, jarName);
            File newver = new File(sdkroot.substring(0, sdkroot.indexOf(NEWVER_SDK_DIR)), jarName);
            if (baseUtil.getVerCodeFromApk(newver.getPath(), true) > baseUtil.getVerCodeFromApk(oldver.getPath(), true)) {
                newFile = newver;
                fromNew = true;
            }
        }
        boolean transferred = false;
        // transferred becomes true whenever a source file exists, even if the zip check or the
        // move throws.
        if (newFile.exists()) {
            // For the ui jar, cached pictures in the internal and, when mounted, external "lebian"
            // folders are deleted first, then drawables are extracted from the new jar into the
            // internal folder.
            if (jarName.equals(UI_JAR)) {
                String uiLocalDir = (mContext.getApplicationInfo().dataDir + "/lebian/");
                BaseUtil.deletePicturesInDir(new File(uiLocalDir));
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String uiExternalDir = (Environment.getExternalStorageDirectory().toString() + "/Android/data/" +
                            mContext.getPackageName() + "/files/lebian/");
                    BaseUtil.deletePicturesInDir(new File(uiExternalDir));
                }

                BaseUtil.resolveDrawable(newFile.getAbsolutePath(), uiLocalDir);
            }

            try {
                // Opening the file as a ZipFile checks that the archive is readable. A corrupt
                // file throws, so the old jar is left untouched.
                ZipFile zip = new ZipFile(newFile);
                zip.close();
                File dst = new File(sdkroot, jarName);
                // When the old jar is replaced, its compiled output goes too: a sibling ".dex", or
                // failing that the ".odex"/".vdex" under "oat", plus the "lib<jar name>" folder
                // that load() extracted its native libraries into.
                // This keeps stale compiled code from being loaded with the new jar.
                if (dst.exists()) {
                    dst.delete();
                    // For example "lbui.jar" gives "lbui.dex" in the same folder.
                    File dexFile = new File(dst.getPath().substring(0, dst.getPath().lastIndexOf('.')) + ".dex");
                    if (dexFile.exists()) {
                        Xlog.i(TAG, "remove " + dexFile.getPath());
                        dexFile.delete();
                    } else {
                        File oatDir = new File(dst.getParentFile(), "oat");
                        if(oatDir.exists() && oatDir.isDirectory()) {
                            deleteDex(oatDir, jarName);
                        }
                    }
                    // For example "lbvmrt.jar" gives sdkroot + "liblbvmrt", the folder load()
                    // passes as the native library path.
                    File soDir = new File(sdkroot + "lib" + jarName.substring(0, jarName.indexOf('.')));
                    BaseUtil.deleteDir(soDir);
                }
                if (forceMv) {
                    if (fromNew) {
                        // The VM fallback source is copied, not renamed, so the parent folder
                        // keeps its jar.
                        BaseUtil.getInstance(mContext).copyFile(newFile, dst);
                    } else {
                        newFile.renameTo(dst);
                        BaseUtil.deleteDir(new File(sdkroot + "new/"+jarNameWithoutExt+"/"));
                    }
                } else {
                    BaseUtil.getInstance(mContext).copyFile(newFile, dst);
                    // Records the version code of the copied newver vm jar under "newvm".
                    PreferencesHelper.putInt(mContext, "lebian_module_base", "newvm", vmCode);
                }
                dst.setReadOnly();
            } catch (Exception e) {
                // A failed forced move deletes the staged file and drops its preference key. For
                // example, the main jar gives "v2newzaltatec.jar" on a VM and "newzaltatec.jar"
                // otherwise.
                if (forceMv) {
                    newFile.delete();
                    String newModuleName = (isVM ? "v2" : "") + "new" + jarName;
                    PreferencesHelper.remove(mContext, "lebian_module_base", newModuleName);
                }
                e.printStackTrace();
            }
            transferred = true;
        }
        return transferred;
    }

    /**
     * Searches recursively for "<name>.odex" and "<name>.vdex" and deletes them. Each call counts
     * its own deletions from 2 and returns after two, so matches deleted in subfolders do not
     * reduce the parent's count.
     */
    private void deleteDex(File dir, String jarName) {
        int flags = 2;
        String odexName = jarName.substring(0, jarName.lastIndexOf('.')) + ".odex";
        String vdexName = jarName.substring(0, jarName.lastIndexOf('.')) + ".vdex";

        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDex(file, jarName);
                } else if (file.getName().equals(odexName) || file.getName().equals(vdexName)) {
                    Xlog.i(TAG, "remove " + file.getPath());
                    file.delete();
                    --flags;
                    if (0 == flags) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * A jar missing from the sdk root is skipped silently. The main jar is added through HackMain
     * and every other jar through HackUtil, with the jar's folder as the optimized output
     * directory.
     */
    public void load(String jarName, String procName) {
        File file = new File(sdkroot, jarName);
        Xlog.i(TAG, "load:name= " + jarName + ",proc=" + procName + ", jarFile=" + file.getAbsolutePath());
        if (file.exists()) {
            String optPath = file.getParent();
            // The native lib folder is "lib" + the name up to the first dot. For example,
            // "zaltatec.jar" gives ".../libzaltatec".
            String libPath = optPath + "/lib" + jarName.substring(0, jarName.indexOf('.'));
            if (MAIN_JAR.equals(jarName)) {
                HackMain.addJarToClassLoaderList(mContext, file.getPath(), file.getParent(), libPath, mContext.getClassLoader(), false, false);
            } else {
                HackUtil.addJarToClassLoaderList(mContext, file.getPath(), file.getParent(), libPath, mContext.getClassLoader(), false, false);
            }
        }
    }

    /**
     * The vm jar is required only while the global "USE_REGENG" setting is true, which is also its
     * default.
     */
    public boolean sdkExists() {
        if(GlobalSettingsHelper.getGlobalBoolean(mContext, "USE_REGENG", true)) {
            return (mainExists() && mustExists() && uiExists() && vmExists());
        } else {
            return (mainExists() && mustExists() && uiExists());
        }
    }

    private boolean mustExists() {
        return new File(sdkroot, MUST_JAR).exists();
    }

    private boolean mainExists() {
        return new File(sdkroot, MAIN_JAR).exists();
    }

    private boolean vmExists() {
        return new File(sdkroot, VM_JAR).exists();
    }

    private boolean uiExists() {
        return new File(sdkroot, UI_JAR).exists();
    }

    /**
     * The service starts only when the required jars exist and Utils.runningOnOP() is false. Given
     * extras replace the intent's extras, and any exception is logged instead of thrown.
     */
    public void startBg(final Bundle extra) {
        if (sdkExists()) {
            if(Utils.runningOnOP()) {
                Xlog.i(TAG, "running in op, exit");
                return;
            }

            Xlog.i(TAG, "start dns");
            try {
                Intent bgIntent = new Intent("com.zaltatec.open.action.gameverchk");
                bgIntent.setComponent(new ComponentName(mContext, BGSERVICE_CALSS_NAME));
                if (null != extra) {
                    bgIntent.replaceExtras(extra);
                }
                bgIntent.setPackage(mContext.getPackageName());
                Launcher.with(mContext).startService(bgIntent);
            } catch (Exception e) {
                Xlog.i(TAG, "startBg e=", e);
            }
        }
    }

    /**
     * In debug mode a hash of the asset jars' timestamps is used. A result of 0 falls back to the
     * apk's lastModified.
     */
    private long currentJarVersion() {
        DebugModule dbgMod = (DebugModule) LBSdkHelper.getApplication().getService("DebugModule");
        long lastModified = 0;

        if (dbgMod.isDebugMode()) {
            lastModified = getLastModified(dbgMod);
        }

        return lastModified > 0 ? lastModified : new File(mContext.getPackageResourcePath()).lastModified();
    }

    /**
     * Appends the lastModified of each asset jar that exists, in the fixed order below; missing
     * ones are skipped.
     */
    private long getLastModified(DebugModule dbgMod) {
        String fileDir = dbgMod.getAssetsDir();
        String[] names = {"zaltatec.jar", "lbvmrt.jar", "lbmust.jar", "lbui.jar"};
        String tagIns = "";
        long hash;
        for (int i = 0; i < names.length; i++) {
            String path = fileDir + "/" + names[i];
            File file = new File(path);
            if (file.isFile()) {
                tagIns += file.lastModified();
            }
        }
        hash = tagIns.hashCode();
        // Shifts the int hash into 0..4294967295. For example -5 becomes 2147483643 and 5 becomes
        // 2147483653, while Integer.MIN_VALUE becomes 0 and so falls back to the apk time.
        hash = (hash == 0) ? hash : hash + (long) Integer.MAX_VALUE + 1;
        return hash;
    }

    /**
     * Runs cleanup when no marker named after the current version exists in the sdk root, or when
     * the "reinstalled" flag is set. This method does not create the marker.
     */
    private void similarBuildReinstall() {
        boolean needCheckInstall = false;
        long tagIns = currentJarVersion();

        File versionMarker = new File(sdkroot, String.valueOf(tagIns));
        if (!versionMarker.exists()) {
            needCheckInstall = true;
            Xlog.i(TAG, "unexpected tagIns");
        }
        if (needCheckInstall || PreferencesHelper.getBoolean(mContext, "lebian_module_base", "reinstalled", false)) {
            VersionManager manager = VersionManager.getInstance();
            manager.deleteBackup();
            try {
                if (!BaseUtil.isSmallPkg(mContext)) {
                    String vercode = String.valueOf(BaseUtil.getInstance(mContext).getVerCodeFromApk(mContext.getPackageResourcePath(), true));
                    GameDetail detail = manager.parseLocalConfig(PreferencesHelper.getString(mContext, "lebian_module_extractinfo", "next", null));
                    if (null != detail && null != detail.expanSavePath && new File(detail.expanSavePath).exists()) {
                        // Only an expansion file built for the installed version is moved. For
                        // example, vercode 42 matches ".../main.42.x.obb".
                        if (detail.expanSavePath.contains("." + vercode + ".")) {
                            int index = detail.expanSavePath.lastIndexOf("/main.");
                            if (-1 != index) {
                                String fileName = detail.expanSavePath.substring(index);
                                String dstPath = BaseUtil.getObbPath(mContext) + fileName;
                                File orgFile = new File(detail.expanSavePath);
                                File dstFile = new File(dstPath);
                                dstFile.getParentFile().mkdirs();
                                if (!orgFile.renameTo(dstFile)) {
                                    Xlog.i(TAG, "init: rename fail");
                                    if(!TopActivityManager.isLBMainOnTop(mContext)) {
                                        Intent copyObbIntent = new Intent("com.zaltatec.open.action.startPromptActivity");
                                        copyObbIntent.putExtra("dialogtype", 8);
                                        copyObbIntent.putExtra("copyObb", true);
                                        copyObbIntent.putExtra("targetPath", dstFile.getAbsolutePath());
                                        copyObbIntent.putExtra("originPath", orgFile.getAbsolutePath());
                                        copyObbIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        copyObbIntent.setPackage(mContext.getPackageName());
                                        Launcher.with(mContext).startActivity(copyObbIntent);
                                        if(!Launcher.isPost()) {
                                            BaseUtil.killGameProcesses(mContext);
                                        }
                                    }
                                }else{
                                    BaseUtil.cleanOtherObb(mContext,dstFile.getName());
                                }
                            }
                        }
                    }
                }
                // The gameplugins folder is deleted, and ":lbcore" killed, only when the folder
                // exists.
                File pluginDir = new File(dataroot, "gameplugins");
                if(pluginDir.exists()){
                    BaseUtil.deleteDir(pluginDir);
                    BaseUtil.getInstance(mContext).killProcessByName(":lbcore", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clears the overlays and the stored module groups, then resets "reinstalled" so later
            // starts skip this cleanup unless the marker is still missing.
            OverlayManager.getInstance(mContext).clearOverlayForInstall();
            PreferencesHelper.clear(mContext, "lebian_module_userinfo");
            PreferencesHelper.clear(mContext, "lebian_module_overlayinfo");
            PreferencesHelper.clear(mContext, "lebian_module_gameinfo");
            PreferencesHelper.clear(mContext, "lebian_module_crash");
            PreferencesHelper.clear(mContext, "lebian_module_extractinfo");
            PreferencesHelper.clear(mContext, "lebian_module_queryinfo");
            PreferencesHelper.putBoolean(mContext, "lebian_module_base", "reinstalled", false);
        }
    }
}
