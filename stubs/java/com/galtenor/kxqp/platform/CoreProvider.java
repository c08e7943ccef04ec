package com.galtenor.kxqp.platform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * STAND-IN for the plugin engine's core provider (authority {@code <package>.platform.core}, in
 * ":lbcore"). The engine is a host program outside this project; this stand-in answers the calls
 * that PluginManagerWrapper makes, doing the work from its inputs: it installs a package archive
 * (keeps it per package and extracts its native libraries), answers package info, keeps the flags,
 * sandbox types, overlays and meta-data it is given, and starts activities in the host.
 * Register it under Robolectric with Robolectric.setupContentProvider(CoreProvider.class, authority).
 */
public class CoreProvider extends ContentProvider {
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;

    /** Installed package archives by package name. */
    public final Map<String, String> installed = new HashMap<>();
    public final Map<String, Long> capFlags = new HashMap<>();
    public final Map<String, Integer> sandboxTypes = new HashMap<>();
    public final Map<String, String> overlays = new HashMap<>();
    public final Map<String, Bundle> metadata = new HashMap<>();
    public int amsForeground;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        Bundle result = new Bundle();
        String pkg = extras.getString("pkg");
        switch (method) {
            case "getHostPackageInfo":
                try {
                    result.putParcelable("result", context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), extras.getInt("flags")));
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
                break;
            case "getPackageInfo":
                String apk = installed.get(pkg);
                PackageInfo info = apk == null ? null
                        : context.getPackageManager().getPackageArchiveInfo(apk, extras.getInt("flags"));
                if (info != null) {
                    info.applicationInfo.sourceDir = apk;
                    info.applicationInfo.nativeLibraryDir = libDir(pkg).getAbsolutePath();
                    result.putParcelable("result", info);
                }
                break;
            case "installPackage":
                result.putInt("result", install(extras.getString("apkPath")));
                break;
            case "updatePackageCapFlag":
                long flags = capFlags.containsKey(pkg) ? capFlags.get(pkg) : 0L;
                long flag = extras.getLong("flag");
                capFlags.put(pkg, extras.getBoolean("clear") ? flags & ~flag : flags | flag);
                result.putBoolean("result", true);
                break;
            case "setSandboxType":
                sandboxTypes.put(pkg, extras.getInt("type"));
                result.putBoolean("result", true);
                break;
            case "setAmsForeground":
                amsForeground = extras.getInt("flag");
                result.putBoolean("result", true);
                break;
            case "setOverlayResource":
                overlays.put(pkg, extras.getString("path"));
                result.putBoolean("result", true);
                break;
            case "setOverrideMetadata":
                metadata.put(pkg, extras.getBundle("metadata"));
                result.putBoolean("result", true);
                break;
            case "startActivity":
                Intent intent = extras.getParcelable("intent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result.putBoolean("result", true);
                break;
            default:
                return null;
        }
        return result;
    }

    private int install(String apkPath) {
        PackageInfo info = apkPath == null ? null
                : getContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return INSTALL_FAILED_INVALID_APK;
        }
        File libDir = libDir(info.packageName);
        try {
            extractLibraries(apkPath, libDir);
        } catch (Exception e) {
            return INSTALL_FAILED_INVALID_APK;
        }
        installed.put(info.packageName, apkPath);
        return INSTALL_SUCCEEDED;
    }

    private File libDir(String pkg) {
        return new File(getContext().getFilesDir(), "engine/" + pkg + "/lib");
    }

    /**
     * Extracts lib/<abi>/*.so of the first supported ABI that the archive holds, replacing the
     * libraries of an earlier install.
     */
    private static void extractLibraries(String apkPath, File libDir) throws Exception {
        File[] old = libDir.listFiles();
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        libDir.mkdirs();
        try (ZipFile zip = new ZipFile(apkPath)) {
            for (String abi : Build.SUPPORTED_ABIS) {
                boolean found = false;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (name.startsWith("lib/" + abi + "/") && name.endsWith(".so")) {
                        found = true;
                        File target = new File(libDir, name.substring(name.lastIndexOf('/') + 1));
                        try (InputStream in = zip.getInputStream(entry);
                             OutputStream out = new FileOutputStream(target)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                }
                if (found) {
                    return;
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
