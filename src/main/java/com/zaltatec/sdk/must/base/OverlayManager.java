/*
 * Manages an installed overlay's state, kept in the "lebian_module_overlayinfo" preferences: id,
 * resource file path, metadata and signature flags, and a metadata key list. It applies or undoes
 * that state through PluginManagerWrapper calls, each with 0 as the first argument. enableOverlay
 * applies the stored settings, and clearOverlay reverses each of them and then wipes the
 * preferences. Other methods override unity.build-id from a zip, override or reset chosen metadata
 * keys, and move or delete a resource file stored under Android/data.
 */
package com.zaltatec.sdk.must.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaltatec.sdk.must.PluginManagerWrapper;
import com.zaltatec.sdk.must.PreferencesHelper;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OverlayManager {
    /**
     * Created once by the synchronized getInstance, so the first caller's context is kept.
     */
    private static OverlayManager instance;
    private Context mContext;
    private VersionManager mVersionManager;
    private static final String TAG = "OverlayManager";

    private OverlayManager(Context context) {
        this.mContext = context;
        // VersionManager is a shared instance, so building this manager also sets that instance's
        // context.
        mVersionManager = VersionManager.getInstance();
        mVersionManager.setContext(this.mContext);
    }

    public static synchronized OverlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new OverlayManager(context);
        }
        return instance;
    }

    /**
     * 获取覆盖信息
     */
    public String getOverlayId() {
        // An id of "-1" means no overlay. If a resource path is stored but the file is gone, the
        // whole overlay is cleared and "-1" is returned. With no stored path, the stored id is
        // returned as is.
        String oldId = PreferencesHelper.getString(mContext,
                "lebian_module_overlayinfo", "id", "-1");
        String file = PreferencesHelper.getString(mContext,
                "lebian_module_overlayinfo", "overlay_res",
                null);
        if (file != null && !new File(file).exists()) {
            clearOverlay();
            oldId = "-1";
        }
        return oldId;
    }

    /**
     * 卸载覆盖，参考enableOverlay
     */
    public void clearOverlay() {
        // Each step reads its preference before the preferences are cleared at the end, which is
        // why clearing comes last.
        Xlog.i(TAG, "clearOverlay");
        String packageName = mContext.getPackageName();
        boolean overlayMetaData = PreferencesHelper.getBoolean(mContext,
                "lebian_module_overlayinfo",
                "overlay_md", false);
        String metaDataKeys = PreferencesHelper.getString(mContext,
                "lebian_module_overlayinfo",
                "overlay_md_s", null);
        if (metaDataKeys != null && metaDataKeys.length() > 0) {
            clearSomeMetaData();
        }
        // The metadata flag value is sent with true, the same value enableOverlay sends when
        // overlay_md is false.
        if (overlayMetaData) {
            PluginManagerWrapper.getInstance(mContext).updatePackageCapFlag(0,
                    packageName, 2097152L, true);
        }

        boolean overlaySign = PreferencesHelper.getBoolean(mContext,
                "lebian_module_overlayinfo",
                "overlay_sign", false);
        if (overlaySign) {
            PluginManagerWrapper.getInstance(mContext).updatePackageCapFlag(0,
                    packageName, 16777216L, true);
        }

        String file = PreferencesHelper.getString(mContext,
                "lebian_module_overlayinfo",
                "overlay_res", null);
        // The resource is unset in the plugin manager before its file is deleted.
        if (file != null) {
            PluginManagerWrapper.getInstance(mContext).setOverlayResource(
                    0, packageName, null);
            new File(file).delete();
        }
        PreferencesHelper.clear(mContext,
                "lebian_module_overlayinfo");
    }

    /**
     * 启用之前设置的覆盖，参考clearOverlay
     */
    public void enableOverlay() {
        String installed = PreferencesHelper.getString(mContext,
                "lebian_module_extractinfo", "installed",
                null);
        // Runs only when an "installed" extract marker exists or VersionManager reports a current
        // detail.
        if (installed != null || mVersionManager.getCurrentDetail() != null) {
            String oldId = PreferencesHelper.getString(mContext,
                    "lebian_module_overlayinfo", "id", "-1");
            // "-1" is the no-overlay marker, so nothing is applied.
            if (!oldId.equals("-1")) {
                Xlog.i(TAG, "enable overlay " + oldId);
                String packageName = mContext.getPackageName();
                boolean overlayMetaData = PreferencesHelper.getBoolean(mContext,
                        "lebian_module_overlayinfo",
                        "overlay_md", false);
                String metaDataKeys = PreferencesHelper.getString(mContext,
                        "lebian_module_overlayinfo",
                        "overlay_md_s",
                        null);
                // Partial metadata keys and the whole-metadata flag exclude each other. With a
                // non-empty key list, the 2097152L flag is not touched. Without one, it gets the
                // negated setting, so overlay_md true sends false.
                if (metaDataKeys != null && metaDataKeys.length() > 0) {
                    overlaySomeMetaData(metaDataKeys);
                } else {
                    PluginManagerWrapper.getInstance(mContext)
                            .updatePackageCapFlag(0, packageName,
                                    2097152L, !overlayMetaData);
                }
                boolean overlaySign = PreferencesHelper.getBoolean(mContext,
                        "lebian_module_overlayinfo",
                        "overlay_sign", false);
                // The signature flag is always applied, as the negation of overlay_sign, so true
                // is sent when the preference is unset.
                PluginManagerWrapper.getInstance(mContext)
                        .updatePackageCapFlag(0, packageName,
                                16777216L, !overlaySign);
                String file = PreferencesHelper.getString(mContext,
                        "lebian_module_overlayinfo",
                        "overlay_res", null);
                if (file != null) {
                    if (new File(file).exists()) {
                        PluginManagerWrapper.getInstance(mContext)
                                .setOverlayResource(0, packageName, file);
                    } else {
                        // A missing resource file triggers clearOverlay, which undoes the flags
                        // set just above and wipes the preferences.
                        clearOverlay();
                    }
                }
            }
        }
    }

    /**
     * 覆盖unity.build-id
     */
    public void overlayUnityBuildId(String zipFilename) {
        // Reads metadata from the new version archive at VersionManager.getNewVersionPath(). It
        // goes on only if that archive declares unity.build-id and zipFilename is not null.
        Bundle metaData = null;
        try {
            // PackageManager.GET_META_DATA requests metadata. Any failure leaves metaData null, and
            // then nothing is overridden.
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageArchiveInfo(mVersionManager.getNewVersionPath(),
                            PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                metaData = packageInfo.applicationInfo.metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (metaData != null && metaData.getString("unity.build-id") != null
                && zipFilename != null) {

            // 取压缩包中第一个文件的名称(去掉assets目录)作为unity.build-id
            File zip = new File(zipFilename);
            ZipFile zipFile = null;
            String buildId = null;
            try {
                zipFile = new ZipFile(zip);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // Takes the first non-directory entry in the zip's own order. "assets/abc" gives
                // "abc", and "assetsX/a/b" gives "a/b" because the cut is at the first slash. A
                // name starting with "assets" that has no slash stays whole, because indexOf
                // returns -1 and substring(0) is used.
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        buildId = entry.getName();
                        if (buildId.startsWith("assets")) {
                            buildId = buildId.substring(buildId.indexOf("/") + 1);
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (Throwable ignored) {
                }
            }
            // An empty zip or a read error leaves buildId null, and then no override is set.
            if (buildId != null) {
                Bundle metaDataOverride = new Bundle();
                metaDataOverride.putString("unity.build-id", buildId);
                PluginManagerWrapper.getInstance(mContext).setOverrideMetadata(
                        0, mContext.getPackageName(), metaDataOverride);
            }
        }
    }

    /**
     * 元数据部分覆盖
     *
     * @param metaDataKeys 以;分隔的元数据名
     */
    public void overlaySomeMetaData(String metaDataKeys) {
        // Note that "".split(";") gives one empty key, so keys.length is never 0.
        String[] keys = metaDataKeys
                .split(";");

        Xlog.i(TAG, "overlaySomeMetaData arr len:" + keys.length);
        if (keys.length > 0) {
            Bundle metaData = null;
            try {
                PackageInfo packageInfo = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    metaData = packageInfo.applicationInfo.metaData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The values come from the installed package's own metadata. Keys absent from it are
            // skipped. An unsupported value type throws before setOverrideMetadata, so then no key
            // is overridden at all.
            Bundle metaDataOverride = new Bundle();
            for (String key : keys) {
                Object value = metaData != null ? metaData.get(key) : null;
                if (metaData != null && value != null) {
                    if (value instanceof Boolean) {
                        metaDataOverride.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        metaDataOverride.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        metaDataOverride.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        metaDataOverride.putFloat(key, (Float) value);
                    } else if (value instanceof Double) {
                        metaDataOverride.putDouble(key, (Double) value);
                    } else if (value instanceof String) {
                        metaDataOverride.putString(key, (String) value);
                    } else if (value instanceof boolean[]) {
                        metaDataOverride.putBooleanArray(key, (boolean[]) value);
                    } else if (value instanceof int[]) {
                        metaDataOverride.putIntArray(key, (int[]) value);
                    } else if (value instanceof long[]) {
                        metaDataOverride.putLongArray(key, (long[]) value);
                    } else if (value instanceof double[]) {
                        metaDataOverride.putDoubleArray(key, (double[]) value);
                    } else if (value instanceof String[]) {
                        metaDataOverride.putStringArray(key, (String[]) value);
                    } else {
                        throw new IllegalArgumentException("Unsupported type "
                                + value.getClass());
                    }
                }
            }
            PluginManagerWrapper.getInstance(mContext).setOverrideMetadata(0,
                    mContext.getPackageName(), metaDataOverride);
        }
    }

    /**
     * 清除元数据部分覆盖
     */
    public void clearSomeMetaData() {
        // An empty Bundle replaces any earlier partial override.
        PluginManagerWrapper.getInstance(mContext).setOverrideMetadata(0,
                mContext.getPackageName(), new Bundle());
    }

    /**
     * 检测覆盖包在sdcard/android/data目录的,需要做安装后操作
     */
    public void checkOverlayFolder(){
        try{
            String overlayRes = PreferencesHelper.getString(mContext,
                    "lebian_module_overlayinfo",
                    "overlay_res", null);
            // Only paths containing "Android/data" are moved. The file is copied to
            // ".../lebian/overlay/overlay_res.zip" in the app data dir, the original is deleted
            // and the new path is stored. If copyFile throws, the steps after it are skipped and
            // the stored path keeps its old value.
            if (!TextUtils.isEmpty(overlayRes)){
                if (overlayRes.contains("Android/data")){
                    // If free space is short, overlayDir is null and newFile becomes
                    // "nulloverlay_res.zip".
                    String overlayDir = getOverlayPath(1024 * 1024);
                    String newFile = overlayDir + "overlay_res.zip";
                    File overlayFile = new File(overlayRes);
                    BaseUtil.getInstance(mContext).copyFile(overlayFile,new File(newFile));
                    overlayFile.delete();
                    PreferencesHelper.putString(mContext,
                            "lebian_module_overlayinfo",
                            "overlay_res",newFile);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取覆盖文件存放路径,
     * @param requiredSize 需要的覆盖文件大小
     */
    public String getOverlayPath(long requiredSize){
        // For example, a requiredSize of 1048576 needs free > 1048576 + 20971520 = 22020096 bytes.
        // The returned path ends with a slash so a file name can be appended directly.
        String path = mContext.getApplicationInfo().dataDir + "/lebian/";
        long free = BaseUtil.getInstance(mContext).getFreeSpace(path);
        if (free > requiredSize + 20 * 1024 * 1024){
            return path + "overlay/";
        }
        return null;
    }

    /**
     * 下次安装覆盖包之前需要清除之前的覆盖包
     */
    public void clearOverlayForInstall(){
        try{
            String overlayRes = PreferencesHelper.getString(mContext,
                    "lebian_module_overlayinfo",
                    "overlay_res", null);
            // Only a file under Android/data is deleted; the stored path is left unchanged.
            if (!TextUtils.isEmpty(overlayRes)){
                if (overlayRes.contains("Android/data")){
                    new File(overlayRes).delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
