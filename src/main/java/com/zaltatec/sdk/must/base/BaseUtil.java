/*
 * Gathers the SDK's helpers for the host app. It names, locates and prunes OBB expansion files,
 * and reads a version code from the installed or a downloaded APK, either from a manifest asset or
 * from package data. It also deletes, hashes and unzips files, finds, stops and kills this app's
 * own processes and services, decides whether the app is in the foreground, enables or disables
 * manifest components, and extracts background pictures from an APK. Instance methods use the
 * Context held by a lazily created singleton, so getInstance must be called before them. Several
 * paths read the current extracted package's JSON from preferences through VersionManager and use
 * its savePath. SpHelper wraps one SharedPreferences file with retried commits.
 */
package com.zaltatec.sdk.must.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.zaltatec.sdk.common.app.RuntimeModule;
import com.zaltatec.sdk.common.bg.IForegroundApplication;
import com.zaltatec.sdk.common.bg.ServiceStarter;
import com.zaltatec.sdk.common.util.Utils;
import com.zaltatec.sdk.must.LBSdkHelper;
import com.zaltatec.sdk.must.PreferencesHelper;
import com.zaltatec.sdk.must.TopActivityManager;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BaseUtil {

    public static final String TAG = BaseUtil.class.getSimpleName();

    /**
     * Private, so the only way to an instance is getInstance; the context given there is kept for
     * the life of the process.
     */
    private BaseUtil(Context context) {
        mContext = context;
    }

    /**
     * Process-wide instance, null until the first getInstance call.
     */
    private static BaseUtil instance = null;

    /**
     * Lazily creates the shared instance under the class lock. Only the context from the first
     * call is kept; contexts passed to later calls are ignored.
     */
    public static synchronized BaseUtil getInstance(Context c) {
        if (instance == null) {
            instance = new BaseUtil(c);
        }
        return instance;
    }

    /**
     * Context from the first getInstance call; every instance method resolves its package manager,
     * assets, preferences and paths through it.
     */
    private Context mContext;

    /**
     * Builds the standard expansion-file name from the installed versionCode: version 120 of
     * package a.b gives main.120.a.b.obb. If the package lookup fails the version stays 0, giving
     * main.0.a.b.obb.
     */
    public static String getOriginObbName(Context context) {
        int verCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "main." + verCode + "." + context.getPackageName() + ".obb";
    }

    /**
     * Builds a backup name that also carries the installed APK file's last-modified time in
     * milliseconds, so the name changes when the APK file is replaced even if versionCode does
     * not. Example: version 120, package a.b and time 12345 give origin.120.a.b.12345.obb; a
     * missing APK file gives time 0.
     */
    public static String getOriginObbBakName(Context context) {
        int verCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        File file = new File(context.getPackageCodePath());
        long time = file.lastModified();
        return "origin." + verCode + "." + context.getPackageName() + "." + time + ".obb";
    }

    /**
     * Joins the directory from getObbPath with the standard name; when that directory is the empty
     * string the result starts with a bare separator.
     */
    public static String getOriginObbPath(Context context) {
        return getObbPath(context) + File.separator + getOriginObbName(context);
    }

    /**
     * Deletes expansion-style entries in this package's OBB directory, except the one named by
     * filepathName, the standard name and the current backup name. Comparisons use bare file
     * names, so filepathName must be a name and not a full path. Entries go through deleteDir, so
     * a matching directory is removed with its contents.
     */
    public static void cleanOtherObb(Context context, String filepathName) {
        // The '.' separators are unescaped and match any character. The optional ".<digit>"
        // group does not match the millisecond timestamp used by getOriginObbBakName.
        String regex = "(main)?(origin)?.\\d+." + context.getPackageName() + "(.\\d)?.obb";
        String obbPath = getObbPath(context);
        String originFilepathName = getOriginObbName(context);
        String originBakFilePathName = getOriginObbBakName(context);
        File dir = new File(obbPath);
        // listFiles gives null when the directory is missing or unreadable, and then nothing is
        // deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.matches(regex) &&
                        !name.equals(filepathName) &&
                        !name.equals(originFilepathName) &&
                        !name.equals(originBakFilePathName)) {
                    deleteDir(file);
                }
            }
        }
    }

    /**
     * On API 11 and above uses Context.getObbDir; an exception there is logged and leaves the path
     * empty. When that gives nothing and external storage is mounted, it falls back to <external
     * storage>/Android/obb/<package>. With storage unmounted the result is an empty string, never
     * null.
     */
    public static String getObbPath(Context context) {
        String obbPath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                File file = context.getObbDir();
                obbPath = file.getPath();
            } catch (Exception e) {
                Xlog.i(TAG, "getObbDir null exception");
            }
        }
        if (obbPath == null || obbPath.length() <= 0) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                StringBuffer sb = new StringBuffer(Environment.getExternalStorageDirectory().getPath());
                sb.append("/Android/obb/")
                        .append(context.getPackageName());
                obbPath = sb.toString();
            }
        }

        return obbPath;
    }

    /**
     * Version code with both flags false: package data only.
     */
    public String getRunningVersionCode() {
        return getRunningVersionCode(false);
    }

    /**
     * Passes isVT on with isVZip false.
     */
    public String getRunningVersionCode(boolean isVT) {
        return getRunningVersionCode(isVT, false);
    }

    /**
     * Resolves which APK is in use: the savePath of the current extracted package parsed by
     * VersionManager from preferences, or the installed APK's resource path when there is none.
     * getVerCodeFromApk gives the number, returned as text, for example "0" when nothing could be
     * read.
     */
    public String getRunningVersionCode(boolean isVT, boolean isVZip) {
        VersionManager vm = VersionManager.getInstance();
        String json = PreferencesHelper.getString(mContext,
                "lebian_module_extractinfo", "current", null);
        GameDetail detail = vm.parseLocalConfig(json);
        int verCode = 0;
        if (detail != null && detail.savePath != null) {
            verCode = getVerCodeFromApk(detail.savePath, isVT, isVZip);
        } else {
            verCode = getVerCodeFromApk(mContext.getPackageResourcePath(), isVT, isVZip);
        }
        return String.valueOf(verCode);
    }

    /**
     * Copies src to dest in 8 KB chunks, creating dest's parent directories first and overwriting
     * any existing dest. Identical path strings make it return without touching either file. Both
     * streams are closed by try-with-resources, and I/O errors go to the caller.
     */
    public void copyFile(File src, File dest) throws Exception {
        Xlog.i(TAG, "copyFile " + src.getPath() + " to " + dest.getPath());
        if (src.getPath().equals(dest.getPath())) {
            return;
        }
        dest.getParentFile().mkdirs();
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
             InputStream is = new BufferedInputStream(new FileInputStream(src))) {
            byte[] buffer = new byte[8192];
            int i;
            while ((i = is.read(buffer)) != -1) {
                os.write(buffer, 0, i);
            }
        }
    }

    /**
     * Reads the version with both flags false: the metadata integer first, then versionCode.
     */
    public int getVerCodeFromApk(String savePath) {
        return getVerCodeFromApk(savePath, false);
    }

    public int getVerCodeFromApk(String savePath, boolean isVT) {
        return getVerCodeFromApk(savePath, isVT, false);
    }

    /**
     * Picks a version in up to two stages. With isVZip it first reads the first line of a version
     * manifest asset: from the app's own assets when savePath is the installed APK, otherwise from
     * the matching assets/ entry inside the zip at savePath. If that gives nothing positive, it
     * parses the archive with PackageManager and takes the metadata integer unless isVT, then
     * versionCode if the result is still not positive. Example: isVZip false, isVT false, metadata
     * 0 and versionCode 57 give 57.
     */
    public int getVerCodeFromApk(String savePath, boolean isVT, boolean isVZip) {
        int version = 0;
        if (isVZip) {
            InputStream manifestStream = null;
            ZipFile zFile = null;
            BufferedReader reader = null;
            try {
                if (savePath.equals(mContext.getPackageResourcePath())) {
                    manifestStream = mContext.getAssets().open("lebian/LEBIAN_VERCODE.MF");
                    reader = new BufferedReader(new InputStreamReader(manifestStream, "UTF-8"));
                    CharSequence charSeq = reader.readLine();
                    // A non-numeric or empty line makes Integer.valueOf throw
                    // NumberFormatException, which the IOException catch below does not handle, so
                    // it reaches the caller after finally closes the streams.
                    version = Integer.valueOf(String.valueOf(charSeq));
                } else {
                    zFile = new ZipFile(savePath);
                    ZipEntry entry = zFile.getEntry("assets/lebian/LEBIAN_VERCODE.MF");
                    if (entry != null) {
                        manifestStream = zFile.getInputStream(entry);
                        reader = new BufferedReader(new InputStreamReader(manifestStream, "UTF-8"));
                        CharSequence charSeq = reader.readLine();
                        version = Integer.valueOf(String.valueOf(charSeq));
                    }
                }
            } catch (IOException e) {
            } finally {
                // Closes in the reverse order of opening; close errors are ignored.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (manifestStream != null) {
                        manifestStream.close();
                    }
                    if (zFile != null) {
                        zFile.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        // Runs when the manifest was not consulted or gave zero or less.
        if (version <= 0) {
            try {
                // getPackageArchiveInfo gives null for a file it cannot parse; the exception that
                // follows, like any other here, is caught and leaves version unchanged.
                PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(savePath,
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
                // isVT skips the metadata integer so that only versionCode counts.
                if (!isVT) {
                    if (info.applicationInfo.metaData != null) {
                        version = info.applicationInfo.metaData.getInt("LEBIAN_VERCODE", 0);
                    }
                }
                if (version <= 0) {
                    version = info.versionCode;
                }
            } catch (Exception e) {
            }
        }
        return version;
    }

    /**
     * Reads an Android system property by reflection on the hidden SystemProperties.get(key,
     * default) with an empty default. A reflection failure and a null result both give the empty
     * string, so callers never get null.
     */
    public static String getString(String key) {
        String value = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method method = c.getDeclaredMethod("get", new Class[]{String.class, String.class});
            method.setAccessible(true);
            value = (String) (method.invoke(null, key, ""));
            if (value != null) {
                return value;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Treats an empty property as unset: getString(key, "x") gives "x" when the property is
     * missing or empty.
     */
    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value.equals("") ? defaultValue : value;
    }

    /**
     * Recursively deletes a file or directory tree, leaving any path in skipFiles and everything
     * under it. Matching uses File.equals, so skip entries need the same path form as dir. It
     * returns false as soon as one child cannot be deleted, leaving the remaining siblings in
     * place. A directory still holding a skipped entry is kept and counts as success.
     */
    public static boolean deleteDir(File dir, Set<File> skipFiles) {
        if (skipFiles.contains(dir)) {
            return true;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]), skipFiles);
                    if (!success) {
                        return false;
                    }
                }
            }
            // Lists the directory again after its children are handled; only an empty directory is
            // removed.
            String[] list = dir.list();
            if (list == null || list.length <= 0) {
                return dir.delete();
            }
            return true;
        } else {
            return dir.delete();
        }
    }

    /**
     * Deletes the whole tree with nothing skipped.
     */
    public static boolean deleteDir(File dir) {
        return deleteDir(dir, Collections.<File>emptySet());
    }

    /**
     * Deletes the direct children whose names contain the background-picture prefix that
     * resolveDrawable writes. Subdirectories are not searched, and a non-directory argument does
     * nothing.
     */
    public static void deletePicturesInDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].contains("lebian_main_background_normal")) {
                        new File(dir, children[i]).delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of a file's contents, reading it in 64 KB blocks. A null or
     * empty path, a missing file or any read error give null rather than a partial hash.
     */
    public static String computeFileMd5(String path) {
        String value = null;

        if (path == null || path.length() == 0)
            return value;

        File file = new File(path);
        if (!file.exists())
            return value;

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            int BUFF_SIZE = 65536;
            byte[] buffer = new byte[BUFF_SIZE];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            int length;
            while ((length = bis.read(buffer, 0, BUFF_SIZE)) != -1) {
                digest.update(buffer, 0, length);
            }
            // Closed here and again in finally; closing an already closed buffered stream has no
            // effect.
            bis.close();
            byte[] bytes = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a
                // leading zero: byte 0x0a becomes 0x10a, then "10a", then "0a".
                sb.append(Integer.toString(0x100 + (bytes[i] & 0xff), 16).substring(1));
            }
            value = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return value;
    }

    /**
     * Extracts every entry of the zip at src under dirPath, adding a trailing separator when
     * missing. An entry name containing ../ stops extraction with IOException, and the entries
     * already written stay. Each file is first streamed to <name>.tmp; then the existing file is
     * deleted and the temporary one renamed over it, so a target is only replaced after its new
     * content is fully written. I/O errors go to the caller.
     */
    public static void unZipFile(File src, String dirPath) throws IOException {
        ZipFile zf = new ZipFile(src);
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        int BUFF_SIZE = 1024;
        byte buffer[] = new byte[BUFF_SIZE];
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();

            String zipEntryName = entry.getName();
            if (zipEntryName.contains("../")) {
                throw new IOException("entry name contains illegal characters ../");
            }
            if (entry.isDirectory()) {
                String dirstr = dirPath + entry.getName();
                // mkdir makes one level only; file entries below call mkdirs on their own parents,
                // which fills in missing intermediate directories.
                new File(dirstr).mkdir();
                continue;
            }

            File file = new File(dirPath + entry.getName());
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            String tmpName = dirPath + entry.getName() + ".tmp";
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpName));
            InputStream is = new BufferedInputStream(zf.getInputStream(entry));
            int readLen = 0;
            while ((readLen = is.read(buffer, 0, BUFF_SIZE)) != -1) {
                os.write(buffer, 0, readLen);
            }
            os.flush();
            os.close();
            is.close();
            File oldFile = new File(dirPath + entry.getName());
            oldFile.delete();

            File tmpFile = new File(tmpName);
            tmpFile.renameTo(new File(dirPath + entry.getName()));
        }
        zf.close();
    }

    /**
     * Finds a running process with this app's uid by name, clears its activity stack through
     * TopActivityManager, then kills it. Returns true once a process is killed, and false when
     * nothing matched or when the process query threw.
     */
    public boolean killProcessByName(String processName, boolean matchSuffix) {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(
                    Context.ACTIVITY_SERVICE);
            int uid = android.os.Process.myUid();
            // getRunningAppProcesses can give null when no process is reported; the loop then
            // throws, the catch prints it, and the method returns false.
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo psi : processList) {
                if (psi.uid == uid) {
                    // With matchSuffix the name only has to end with the given string, so ":sub"
                    // suffixes match. Otherwise it must match exactly. Only the first match is
                    // killed.
                    if ((matchSuffix && psi.processName.endsWith(processName))
                            || (!matchSuffix && psi.processName.equals(processName))) {
                        Xlog.i(TAG, "alive " + psi.processName + ", pid=" + psi.pid);
                        TopActivityManager.clearActivityStack(mContext, psi.pid);
                        android.os.Process.killProcess(psi.pid);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reaches GameUtil in the main SDK module purely by reflection, loading the class through the
     * context's class loader without initialising it. In that order, it gets the singleton through
     * getIntance, hands it the context, then calls checkCache(restore). A missing class or method,
     * or an exception raised inside those calls, is printed and otherwise ignored.
     */
    public static void checkCache(Context context, boolean restore) {
        try {
            Xlog.i(TAG, "checkCache enter");
            Class<?> gameUtilClz = Class.forName("com.zaltatec.sdk.main.GameUtil", false,
                    context.getClassLoader());
            Method getGameUtilMethod = gameUtilClz
                    .getDeclaredMethod("getIntance", new Class[]{});
            getGameUtilMethod.setAccessible(true);
            Object gameUtilObj = getGameUtilMethod.invoke(null, new Object[]{});
            Method setContextMethod = gameUtilClz
                    .getDeclaredMethod("setContext", new Class[]{Context.class});
            setContextMethod.setAccessible(true);
            setContextMethod.invoke(gameUtilObj, new Object[]{context});
            Method checkCacheMethod = gameUtilClz
                    .getDeclaredMethod("checkCache", new Class[]{boolean.class});
            checkCacheMethod.setAccessible(true);
            checkCacheMethod.invoke(gameUtilObj, new Object[]{restore});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the package in use carries an assets/tryflag marker. When VersionManager
     * reports a downloaded new version, it opens that file as a zip and checks for the entry; a
     * missing file or an unreadable zip gives false. Otherwise it checks the installed app's own
     * assets, where a missing asset throws IOException and gives false.
     */
    public static boolean isSmallPkg(Context context) {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        if (vm.hasNewVersion()) {
            String filePath = vm.getNewVersionPath();
            Xlog.i(TAG, "isSmallPkg filePath:" + filePath);
            // A reported new version whose file is not on disk counts as not small.
            if (filePath != null && (new File(filePath)).exists()) {
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(filePath);
                    ZipEntry entry = zipFile.getEntry("assets/tryflag");
                    Xlog.i(TAG, "isSmallPkg entry:" + entry);
                    return entry != null;
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        if (zipFile != null) {
                            zipFile.close();
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                return false;
            }
        } else {
            InputStream is = null;
            try {
                is = context.getAssets().open("tryflag");
                // Opening the asset is the whole test; the stream is only closed in finally.
                if (is != null) {
                    return true;
                }
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        // Reached only if the asset open returned null without throwing.
        return true;
    }

    public static boolean isRecordPkg(Context context) {
        // Asks the Runtime service registered on the SDK application whether record mode is on.
        RuntimeModule runtime = (RuntimeModule) (LBSdkHelper.getApplication().getService("Runtime"));
        return runtime.isRecordMode();
    }

    /**
     * Gives the class name of the top activity in the most recent task. It gives null when the
     * privacy gate blocks task queries, when no task is reported, or when the task has no top
     * activity. On newer Android getRunningTasks reports only the caller's own tasks.
     */
    public static String getTopActivity(Context context) {
        String topActivity = null;
        if (haveTaskPermission(context)) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                ComponentName componentName = runningTaskInfos.get(0).topActivity;
                if (componentName != null) {
                    topActivity = componentName.getClassName();
                }
            }
        }
        return topActivity;
    }

    /**
     * Task queries are allowed exactly when isPrivacyChecked allows them.
     */
    public static boolean haveTaskPermission(Context context) {
        return isPrivacyChecked(context);
    }

    /**
     * Returns true unless the START_CHECK_PRIVACY_PERMISSION global flag is on and no privacy
     * marker file exists in the app's data directory, the parent of the cache directory. Even
     * then, a non-zero SELECTED_AREA global setting turns the answer back to true. Example: flag
     * on, no file and area 0 give false, while area 3 gives true.
     */
    protected static boolean isPrivacyChecked(Context context) {
        boolean havePermission = true;
        boolean checkPrivacy = GlobalSettingsHelper.getGlobalBoolean(context,
                "START_CHECK_PRIVACY_PERMISSION", false);
        if (checkPrivacy) {
            String path = context.getCacheDir().getParent();
            File privacyFile = new File(path, "lebian_privacy");
            if (!privacyFile.exists()) {
                havePermission = false;
            }
        }
        if (!havePermission) {
            int zone = GlobalSettingsHelper.getGlobalInt(
                    context, "SELECTED_AREA", 0);
            if (zone != 0) {
                havePermission = true;
            }
        }
        return havePermission;
    }

    /**
     * True when the top activity of the most recent task belongs to this package; a task without a
     * top activity counts as on top, and an empty task list counts as not. Unlike
     * getTopActivity(Context) it skips the privacy gate.
     */
    public static boolean isTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos == null || runningTaskInfos.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo ti = runningTaskInfos.get(0);
        if (ti.topActivity == null) {
            return true;
        }
        String runPackageName = ti.topActivity.getPackageName();
        Xlog.i(TAG, "runPackageName=" + runPackageName);
        return runPackageName.length() > 0 && runPackageName.equals(context.getPackageName());
    }

    /**
     * Reads the framework's private ActivityThread.mActivities map by reflection and returns the
     * activity of the first record whose paused flag is false. When several records are unpaused,
     * the map's iteration order picks one. Any reflection failure is logged and gives null.
     */
    public static Activity getTopActivity() {
        try {
            Class<?> activityThreadClz = Class.forName("android.app.ActivityThread");
            Method currentMethod = activityThreadClz.getMethod("currentActivityThread");
            Object acThread = currentMethod.invoke((Object[]) null);
            Field activitiesField = activityThreadClz.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(acThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            Xlog.i(TAG, "getTopActivity", e);
        }
        return null;
    }

    /**
     * Collects the activity of every record in this process's ActivityThread map, whatever its
     * pause state, so the list holds all activities of the process. A reflection failure part-way
     * returns those collected so far.
     */
    public static List<Activity> getTopActivitys() {
        List<Activity> list = new ArrayList<Activity>();
        try {
            Class<?> activityThreadClz = Class.forName("android.app.ActivityThread");
            Method currentMethod = activityThreadClz.getMethod("currentActivityThread");
            Object acThread = currentMethod.invoke((Object[]) null);
            Field activitiesField = activityThreadClz.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(acThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                list.add(activity);
            }
        } catch (Exception e) {
            Xlog.i(TAG, "getTopActivitys", e);
        }
        return list;
    }

    /**
     * Calls finish on each activity that getTopActivitys found; an empty list does nothing.
     */
    public static void finishActivitys() {
        List<Activity> activities = getTopActivitys();
        for (Activity act : activities) {
            Xlog.i(TAG, "gactivity:" + act);
            act.finish();
        }
    }

    /**
     * Stops this app's services first, then kills each process with this app's uid except those
     * named with the SDK's reserved process markers. The calling process is not excluded unless
     * its name matches one of those markers, so the caller may be killed as well.
     */
    public static void killGameProcesses(Context context) {
        try {
            stopGameServices(context);
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            int uid = android.os.Process.myUid();
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo psi : processList) {
                if (psi.uid == uid) {
                    Xlog.i(TAG, "alive " + psi.processName + ", pid=" + psi.pid);
                    // The same three name tests as in stopGameServices decide which processes
                    // survive.
                    if (psi.processName.contains(":lebian.") ||
                            psi.processName.endsWith(":lbcore") ||
                            psi.processName.endsWith(":lbmain")) {
                        continue;
                    }
                    TopActivityManager.clearActivityStack(context, psi.pid);
                    android.os.Process.killProcess(psi.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops each running service owned by this app's uid, except services hosted in the SDK's
     * reserved processes, by sending an explicit intent for its component. At most 3000 running
     * services are requested, and every exception is caught without logging.
     */
    public static void stopGameServices(Context context) {
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            int uid = android.os.Process.myUid();
            List<ActivityManager.RunningServiceInfo> runningServiceInfos = am
                    .getRunningServices(3000);
            for (ActivityManager.RunningServiceInfo psi : runningServiceInfos) {
                if (psi.uid == uid) {
                    if (psi.process.contains(":lebian.") ||
                            psi.process.endsWith(":lbcore") ||
                            psi.process.endsWith(":lbmain")) {
                        continue;
                    }
                    Intent intent = new Intent();
                    intent.setComponent(psi.service);
                    context.stopService(intent);
                    Xlog.i(TAG, "stop services in pid=" + psi.pid + ", pname=" + psi.process);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Defaults to type 1 and no extras.
     */
    public static void switchToDownloadFullRes(Context context) {
        switchToDownloadFullRes(context, 1);
    }

    /**
     * Passes type on with no extras.
     */
    public static void switchToDownloadFullRes(Context context, int type) {
        switchToDownloadFullRes(context, type, null);
    }

    /**
     * Forwards to the static GameUtil.switchToDownloadFullRes in the main module by reflection,
     * resolved through the loader from getClassLoader; failures are printed and ignored.
     */
    public static void switchToDownloadFullRes(Context context, int type, Bundle bundle) {
        Xlog.i(TAG, "switchToDownloadFullRes enter");
        try {
            Class<?> clazz = Class.forName("com.zaltatec.sdk.main.GameUtil",
                    false, getClassLoader(context));
            Method m = clazz.getDeclaredMethod("switchToDownloadFullRes",
                    new Class[]{Context.class, int.class, Bundle.class});
            m.setAccessible(true);
            m.invoke(null, new Object[]{context, type, bundle});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the USE_BWBX global flag, false when unset.
     */
    public static boolean isBwbx(Context context) {
        return GlobalSettingsHelper.getGlobalBoolean(context,
                "USE_BWBX", false);
    }

    /**
     * True when any value is stored under the hulistcurrent key of the extract-info preferences;
     * the value is not parsed.
     */
    public static boolean isResOnlyNewVer(Context context) {
        String json = PreferencesHelper.getString(context,
                "lebian_module_extractinfo", "hulistcurrent", null);
        return json != null;
    }

    /**
     * Prefers the application context's class loader, so every activity context resolves classes
     * the same way, and falls back to the given context's loader when there is no application
     * context.
     */
    public static ClassLoader getClassLoader(Context context) {
        if (context.getApplicationContext() != null) {
            return context.getApplicationContext().getClassLoader();
        }
        return context.getClassLoader();
    }

    /**
     * When the privacy gate blocks task queries, the app is assumed to be in the foreground. On
     * API 21 and above, each of this app's processes with foreground importance triggers a look at
     * the top task; on older versions only the top task is examined. The top task counts when its
     * package is this app or one of a fixed list of other packages, or when its class name
     * contains GrantPermissionsActivity. A null top activity returns true at once, and a
     * SecurityException leaves the answer reached so far.
     */
    public static boolean isForeground(Context context) {
        boolean isForeground = false;
        if (haveTaskPermission(context)) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int uid = android.os.Process.myUid();
                    List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo psi : processList) {
                        if (psi.uid == uid) {
                            if (psi.importance
                                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                // With several foreground processes of this uid the top task is
                                // examined once for each, and a later pass never turns true back
                                // into false.
                                List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
                                if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                                    ComponentName componentName = runningTaskInfos.get(0).topActivity;
                                    if (componentName == null) {
                                        return true;
                                    } else {
                                        String runPackageName = componentName.getPackageName();
                                        if (runPackageName.equals(context.getPackageName())
                                                || runPackageName.equals("com.gionee.gsp")
                                                || runPackageName.equals("com.xiaomi.gamecenter.sdk.service")
                                                || runPackageName.equals("com.huawei.gamebox")
                                                || runPackageName.equals("com.huawei.hwid")
                                                || componentName.getClassName().contains("GrantPermissionsActivity")) {
                                            isForeground = true;
                                            Xlog.i(TAG, "is forwardground pkg=" + runPackageName);
                                        }
                                        Xlog.i(TAG, "top=" + componentName.getClassName() + ", pkg="
                                                + runPackageName);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
                    if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                        ComponentName componentName = runningTaskInfos.get(0).topActivity;
                        if (componentName == null) {
                            return true;
                        } else {
                            // Assumed true here and reset below when the top package is not
                            // accepted.
                            isForeground = true;
                            String runPackageName = componentName.getPackageName();
                            if (runPackageName.equals(context.getPackageName())
                                    || runPackageName.equals("com.gionee.gsp")
                                    || runPackageName.equals("com.xiaomi.gamecenter.sdk.service")
                                    || runPackageName.equals("com.huawei.gamebox")
                                    || runPackageName.equals("com.huawei.hwid")
                                    || componentName.getClassName().contains("GrantPermissionsActivity")) {
                                Xlog.i(TAG, "is forwardground pkg=" + runPackageName);
                            } else {
                                isForeground = false;
                            }
                            Xlog.i(TAG, "top=" + componentName.getClassName() + ", pkg="
                                    + runPackageName);
                        }
                    }
                }
            } catch (SecurityException e) {
            }
        } else {
            isForeground = true;
        }
        Xlog.i(TAG, "isForeground : " + isForeground);
        return isForeground;
    }

    /**
     * Enables or disables this app's receivers, services and providers according to flag, but only
     * when flag differs from the value stored under comp_flag. The new flag is saved before any
     * work, so a later call with the same flag returns at once even if this run stopped part-way.
     * With flag 2 a component is disabled when it runs outside the main process or the extracted
     * package does not declare it; any other flag resets each handled component to its manifest
     * default. Example: with flag 2, a receiver in process ":remote" is disabled even if the
     * package lists it.
     */
    public void handleComponents(int flag) {
        int oldFlag = PreferencesHelper.getInt(mContext, "lebian_module_base",
                "comp_flag", -1);
        if (oldFlag == flag) {
            return;
        }
        PreferencesHelper.putInt(mContext, "lebian_module_base",
                "comp_flag", flag);
        boolean convertOtherProcess = (flag == 2);
        Xlog.i(TAG, "handleComponents flag=" + flag);
        String pkgName = mContext.getPackageName();
        String mainProcessName = mContext.getApplicationInfo().processName;
        PackageManager pm = mContext.getPackageManager();
        Set<String> skipComponents = new HashSet<String>();
        // When PackageManager is missing, the new flag is already stored but no component changes.
        if (pm == null) {
            return;
        }
        PackageInfo info = null;
        PackageInfo resPkgInfo = null;
        try {
            // GET_DISABLED_COMPONENTS lists components disabled by an earlier call too, so a later
            // call with another flag can restore them.
            info = pm.getPackageInfo(pkgName,
                    PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SERVICES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_PROVIDERS);
            VersionManager vm = VersionManager.getInstance();
            String resJson = PreferencesHelper.getString(
                    mContext, "lebian_module_extractinfo", "current",
                    null);
            if (resJson != null) {
                GameDetail detail = vm.parseLocalConfig(resJson);
                if (detail != null && detail.savePath != null) {
                    // The extracted package is parsed from its file, so these lists reflect that
                    // package and not the installed APK.
                    resPkgInfo = pm.getPackageArchiveInfo(detail.savePath,
                            PackageManager.GET_RECEIVERS |
                                    PackageManager.GET_SERVICES |
                                    PackageManager.GET_PROVIDERS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Names of the extracted package's components outside the SDK namespaces. They stay empty
        // when there is no extracted package, and then flag 2 disables every handled component.
        Set<String> resReceivers = new HashSet<String>();
        Set<String> resServices = new HashSet<String>();
        Set<String> resProviders = new HashSet<String>();
        if (resPkgInfo != null) {
            if (resPkgInfo.receivers != null) {
                for (android.content.pm.ActivityInfo ai : resPkgInfo.receivers) {
                    String name = ai.name;
                    if (!name.startsWith("com.galtenor") &&
                            !name.startsWith("com.zaltatec")) {
                        resReceivers.add(name);
                    }
                }
            }
            if (resPkgInfo.services != null) {
                for (ServiceInfo si : resPkgInfo.services) {
                    String name = si.name;
                    if (!name.startsWith("com.galtenor") &&
                            !name.startsWith("com.zaltatec")) {
                        resServices.add(name);
                    }
                }
            }
            if (resPkgInfo.providers != null) {
                for (ProviderInfo pi : resPkgInfo.providers) {
                    String name = pi.name;
                    if (!name.startsWith("com.galtenor") &&
                            !name.startsWith("com.zaltatec")) {
                        resProviders.add(name);
                    }
                }
            }
        }
        if (info != null) {
            try {
                if (info.receivers != null) {
                    for (android.content.pm.ActivityInfo ai : info.receivers) {
                        String name = ai.name;
                        // Components in the com.galtenor and com.zaltatec namespaces are never
                        // touched.
                        if (name.startsWith("com.galtenor") ||
                                name.startsWith("com.zaltatec") ||
                                skipComponents.contains(name)) {
                            continue;
                        }
                        // Components with this prefix that run in a ":pushservice" process are
                        // left untouched.
                        if (name.startsWith("com.igexin.") &&
                                ai.processName.endsWith(":pushservice")) {
                            continue;
                        }

                        ComponentName cn = new ComponentName(pkgName, name);
                        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                        // With flag 2, a component keeps DEFAULT only if it runs in the main
                        // process and the extracted package also declares it.
                        if (convertOtherProcess &&
                                (!mainProcessName.equals(ai.processName) ||
                                        !resReceivers.contains(name))) {
                            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                        }
                        // Writes only on a real change, and DONT_KILL_APP keeps the running
                        // process alive while the setting changes.
                        int oldState = pm.getComponentEnabledSetting(cn);
                        if (state != oldState) {
                            Xlog.i(TAG, "handle " + name + ", newState=" + state +
                                    ", oldState=" + oldState);
                            pm.setComponentEnabledSetting(cn, state,
                                    PackageManager.DONT_KILL_APP);
                        }
                    }
                }
                if (info.services != null) {
                    for (ServiceInfo si : info.services) {
                        String name = si.name;
                        if (name.startsWith("com.galtenor") ||
                                name.startsWith("com.zaltatec") ||
                                skipComponents.contains(name)) {
                            continue;
                        }
                        if (name.startsWith("com.igexin.") &&
                                si.processName.endsWith(":pushservice")) {
                            continue;
                        }
                        ComponentName cn = new ComponentName(pkgName, name);
                        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                        if (convertOtherProcess &&
                                (!mainProcessName.equals(si.processName) ||
                                        !resServices.contains(name))) {
                            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                        }
                        int oldState = pm.getComponentEnabledSetting(cn);
                        if (state != oldState) {
                            Xlog.i(TAG, "handle " + name + ", newState=" + state +
                                    ", oldState=" + oldState);
                            pm.setComponentEnabledSetting(cn, state,
                                    PackageManager.DONT_KILL_APP);
                        }
                    }
                }
                if (info.providers != null) {
                    for (ProviderInfo pi : info.providers) {
                        String name = pi.name;
                        if (name.startsWith("com.galtenor") || name.startsWith("com.zaltatec")) {
                            continue;
                        }
                        // The support FileProvider is left in its current state under every flag.
                        if (name.equals("android.support.v4.content.FileProvider")) {
                            continue;
                        }
                        if (name.startsWith("com.igexin.") &&
                                pi.processName.endsWith(":pushservice")) {
                            continue;
                        }
                        ComponentName cn = new ComponentName(pkgName, name);
                        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                        if (convertOtherProcess &&
                                (!mainProcessName.equals(pi.processName) ||
                                        !resProviders.contains(name))) {
                            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                        }
                        int oldState = pm.getComponentEnabledSetting(cn);
                        if (state != oldState) {
                            Xlog.i(TAG, "handle " + name + ", newState=" + state +
                                    ", oldState=" + oldState);
                            pm.setComponentEnabledSetting(cn, state,
                                    PackageManager.DONT_KILL_APP);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes each file in the OBB directory whose name ends with <package>.obb, such as
     * main.<version>.<package>.obb. Backup names from getOriginObbBakName end with a timestamp and
     * are not matched, and File.delete removes a directory only when it is empty.
     */
    public void delOldObb() {
        String pkgName = mContext.getPackageName();
        String path = getObbPath(mContext);
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(pkgName + ".obb")) {
                f.delete();
            }
        }
    }

    /**
     * Returns without starting anything when Utils.ignoreLBMainAndDNS says the intent should be
     * skipped. Otherwise ServiceStarter uses isForeground as its foreground check.
     */
    public static void startService(final Intent intent, final Context context) {
        // The privacy state is computed once here and handed to the skip check.
        boolean privacyChecked = isPrivacyChecked(context);
        if (Utils.ignoreLBMainAndDNS(context, intent, privacyChecked)) {
            return;
        }
        ServiceStarter serviceStarter = new ServiceStarter(
                new IForegroundApplication() {
                    @Override
                    public boolean isForeground(Context c) {
                        return BaseUtil.isForeground(c);
                    }

                });
        serviceStarter.startService(context, intent);
    }

    /**
     * Tries drawable-nodpi-v4 first, then drawable-nodpi only if no index-0 background picture
     * was produced locally.
     */
    public static void resolveDrawable(String sourcePath, String targetPath) {
        // A missing source APK does nothing.
        File file = new File(sourcePath);
        if (!file.exists()) {
            return;
        }
        String path = targetPath;
        // A trailing separator is needed because picture names are appended to this path by plain
        // string concatenation.
        if (!path.endsWith("/")) {
            path = path + File.separator;
        }
        try {
            unzipPictureInApkToLocal(file, "drawable-nodpi-v4", path);
        } catch (IOException e) {
            Xlog.e(TAG, "unzip", e);
        }
        // The index-0 picture decides the fallback; when the first pass left none, the plain
        // drawable-nodpi directory is tried.
        File bmpFile = new File(path + "lebian_main_background_normal_0.jpg");
        if (!bmpFile.exists()) {
            try {
                unzipPictureInApkToLocal(file, "drawable-nodpi", path);
            } catch (IOException e) {
                Xlog.e(TAG, "unzip_v4", e);
            }
        }
    }

    /**
     * Copies the numbered background pictures res/<drawableDir>/..._<i>.jpg into localPath under
     * the same names for i = 0, 1, 2 and so on, stopping at the first missing index above 0. At
     * that point the unnumbered picture, if present, is stored as one more numbered file: at that
     * index when _0.jpg exists locally, otherwise as _0.jpg. Example: entries _0, _1 and the
     * unnumbered one give _0, _1 and _2; the unnumbered one alone gives _0. Files of the same
     * names are replaced, and localPath must end with a separator.
     */
    private static void unzipPictureInApkToLocal(File srcFile, String drawableDir,
                                                 String localPath) throws IOException {
        File file = new File(localPath);
        if (!file.exists()) {
            new File(localPath).mkdirs();
        }
        ZipFile zipFile = new ZipFile(srcFile);
        int BUFF_SIZE = 1024;
        byte buffer[] = new byte[BUFF_SIZE];
        // extract numbered pictures until one is missing, then fall back to the unnumbered picture
        for (int i = 0; ; i++) {
            String pictureName = "lebian_main_background_normal_" + i + ".jpg";
            String zipEntryName = "res/" + drawableDir + "/" + pictureName;
            ZipEntry entry = zipFile.getEntry(zipEntryName);
            if (entry != null) {
                String picturePath = localPath + "lebian_main_background_normal_" + i
                        + ".jpg";
                File oldFile = new File(picturePath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                OutputStream os = new BufferedOutputStream(
                        new FileOutputStream(
                                localPath + "lebian_main_background_normal_" + i + ".jpg"));
                InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
                int readLen = 0;
                while ((readLen = is.read(buffer, 0, BUFF_SIZE)) != -1) {
                    os.write(buffer, 0, readLen);
                }
                os.flush();
                os.close();
                is.close();
            } else {
                // A missing index 0 does not stop the scan, so numbering may start at 1.
                if (i <= 0) {
                    continue;
                }
                pictureName = "lebian_main_background_normal.jpg";
                ZipEntry plainEntry = zipFile.getEntry("res/" + drawableDir + "/" + pictureName);
                if (plainEntry != null) {
                    // The local unnumbered file is removed, since its content is written under a
                    // numbered name below.
                    String picturePath = localPath + "lebian_main_background_normal.jpg";
                    File oldFile = new File(picturePath);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    int idx = 0;
                    if (new File(localPath + "lebian_main_background_normal_"
                            + idx + ".jpg").exists()) {
                        idx = i;
                    }
                    OutputStream os = new BufferedOutputStream(
                            new FileOutputStream(localPath + "lebian_main_background_normal_"
                                    + idx + ".jpg"));
                    InputStream is = new BufferedInputStream(zipFile.getInputStream(plainEntry));
                    int readLen = 0;
                    while ((readLen = is.read(buffer, 0, BUFF_SIZE)) != -1) {
                        os.write(buffer, 0, readLen);
                    }
                    os.flush();
                    os.close();
                    is.close();
                }
                // The scan ends at the first missing index above 0, whether or not an unnumbered
                // picture was found.
                zipFile.close();
                return;
            }
        }
    }

    /**
     * Returns the bytes available to this app on the file system holding path. A path that does
     * not exist is measured at its parent, which is created with mkdirs first, and 0 is returned
     * if that directory still does not exist. The result is available blocks times block size:
     * 1000 blocks of 4096 bytes give 4096000.
     */
    public long getFreeSpace(String path) {
        long freeSize = 0L;
        File f = new File(path);

        if (!f.exists()) {
            try {
                if (f.isDirectory()) {
                    f.mkdirs();
                } else {
                    path = f.getParent();
                    File parent = f.getParentFile();
                    parent.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Covers a directory that mkdirs could not create; nothing is measured and 0 is returned.
        if (!new File(path).exists()) {
            return freeSize;
        }

        android.os.StatFs statfs = new android.os.StatFs(path);
        long nBlockSize;
        long nAvailBlock;
        // The long getters exist from API 18; here they are used from API 19 on, and older levels
        // use the int getters.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            nBlockSize = statfs.getBlockSizeLong();
            nAvailBlock = statfs.getAvailableBlocksLong();
        } else {
            nBlockSize = statfs.getBlockSize();
            nAvailBlock = statfs.getAvailableBlocks();
        }

        // Both operands are long, so the product of two int getter results does not overflow here.
        freeSize = nAvailBlock * nBlockSize;

        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "getFree: " + freeSize);
        }

        return freeSize;
    }

    /**
     * Wraps one SharedPreferences file with a single reused editor, typed put and get chosen by
     * the runtime type of the value, and commits tried up to three times. retryCount and editor
     * are shared instance state, so one instance should not be used from several threads at once.
     */
    public static class SpHelper {

        /**
         * Preference file names used across the SDK; each one picks its own SharedPreferences file
         * when passed to the constructor.
         */
        public static final String SP_LB_BASE = "lebian_base";
        public static final String SP_LB_MAIN = "lebian_main";
        public static final String SP_LB_USERINFO = "excl_lb_userInfo";
        public static final String SP_LB_GAMEINFO = "excl_lb_gameInfo";
        public static final String SP_LB_EXTRACTINFO = "excl_lb_extractInfo";
        public static final String SP_LB_OVERLAYINFO = "excl_lb_overlayInfo";
        public static final String SP_LB_DOMAIN = "excl_lb_domain";
        public static final String SP_LB_CRASH = "excl_lb_crash";
        private SharedPreferences sp = null;
        private SharedPreferences.Editor editor = null;
        /**
         * Attempt counter for the commit loops, reset to zero after each write.
         */
        int retryCount = 0;

        public SpHelper(Context context, String name) {
            // MODE_MULTI_PROCESS, available from API 11, is used so that values written by other
            // processes are reloaded.
            sp = context.getSharedPreferences(name, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            // This one editor serves every write made through this instance.
            editor = sp.edit();
        }

        /**
         * Stages value under its runtime type and commits. A null or unsupported type such as
         * Double stages nothing, but the commit still runs and its result is returned.
         */
        public boolean put(String key, Object value) {
            boolean committed = false;
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
            // The pre-increment caps the loop at three commits: after failures the count reaches 1
            // and 2 and retries, and at 3 it stops. Two failures followed by a success return
            // true.
            do {
                committed = editor.commit();
            } while (!committed && ++retryCount < 3);
            retryCount = 0;
            return committed;
        }

        /**
         * keys and values are paired by index, and values must be at least as long as keys. Values
         * of any unsupported type are skipped silently.
         */
        public boolean puts(String[] keys, Object[] values) {
            boolean committed = false;
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof Boolean) {
                    editor.putBoolean(keys[i], (Boolean) values[i]);
                } else if (values[i] instanceof Float) {
                    editor.putFloat(keys[i], (Float) values[i]);
                } else if (values[i] instanceof Integer) {
                    editor.putInt(keys[i], (Integer) values[i]);
                } else if (values[i] instanceof Long) {
                    editor.putLong(keys[i], (Long) values[i]);
                } else if (values[i] instanceof String) {
                    editor.putString(keys[i], (String) values[i]);
                }
            }
            do {
                committed = editor.commit();
            } while (!committed && ++retryCount < 3);
            retryCount = 0;
            return committed;
        }

        /**
         * The type of defaultValue picks the getter, so the default must match how the value was
         * stored; a stored value of another type makes SharedPreferences throw ClassCastException.
         * A null default reads a String, and a default of any other type returns null without
         * reading.
         */
        public Object get(String key, Object defaultValue) {
            if (defaultValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Float) {
                return sp.getFloat(key, (Float) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Long) {
                return sp.getLong(key, (Long) defaultValue);
            } else if (defaultValue instanceof String || defaultValue == null) {
                return sp.getString(key, (String) defaultValue);
            } else {
                return null;
            }
        }

        public Map<String, ?> getAll() {
            return sp.getAll();
        }

        /**
         * Clears every key with up to three commit attempts; a final failure is not reported to
         * the caller.
         */
        public void clear() {
            do {
                if (editor.clear().commit()) {
                    break;
                }
            } while (++retryCount < 3);
            retryCount = 0;
        }

        /**
         * Removes key with the same three-attempt commit; a key that is not present still commits
         * normally.
         */
        public void remove(String key) {
            do {
                if (editor.remove(key).commit()) {
                    break;
                }
            } while (++retryCount < 3);
            retryCount = 0;
        }

        public boolean contains(String key) {
            return sp.contains(key);
        }
    }

}
