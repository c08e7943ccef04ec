/*
 * Static helpers for copying files and streams, reading the current process name from
 * /proc/self/cmdline, and telling whether the app runs inside a VM. The VM check uses the
 * lb.vm.version and lb.vm.launchMode system properties, and it also decides which directory
 * segment getLebianSdkDir returns.
 */
package com.zaltatec.sdk.must.utils;

import android.content.Context;

import com.zaltatec.sdk.common.log.Xlog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    public static void copyFile(File src, File dst) throws Exception {
        if (!src.exists()) {
            return;
        }
        // Two paths that differ only in text, such as relative and absolute forms of the same
        // file, would still be copied onto each other. The destination is opened before the
        // source, and both are closed on every path.
        if (!src.getPath().equals(dst.getPath())) {
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
                 BufferedInputStream in = new BufferedInputStream(new FileInputStream(src))) {
                copyFile(in, out);
            }
        }
    }

    /**
     * Closes both streams, also when a read or write throws.
     */
    public static void copyFile(InputStream in, OutputStream out) throws Exception {
        // Copies in 8 KB chunks until read returns -1, and flushes the output before the finally
        // block closes both streams. Callers can't use either stream after this returns.
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    public static final String getProcessName() {
        return getProcessNameByCmdline();
    }

    private static String getProcessNameByCmdline() {
        // Any failure, including an unreadable /proc file, leaves the empty string as the result.
        String processName = "";
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");

            int len = 0;
            int c;
            byte[] buffer = new byte[256];
            // read() returns 0 at the NUL byte that ends the first argument and -1 at end of file,
            // and either one stops the loop. At most 256 bytes are kept, so a longer name is cut
            // off, possibly inside a multi-byte character.
            while ((c = in.read()) > 0 && len < buffer.length) {
                buffer[len] = (byte)c;
                len++;
            }
            if (len > 0) {
                processName = new String(buffer, 0, len, "UTF-8");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return processName;
    }

    /**
     * With a positive lb.vm.version, only the launch mode matters: HU or unset gives true.
     * Otherwise the result is true when a specific proxy application class can be found through
     * the context's loader. forName with false does not run that class's static initializer, and
     * any exception, such as ClassNotFoundException, gives false.
     */
    public static boolean runningOnVm(Context context) {
        String vmVersion = System.getProperty("lb.vm.version");
        int version = -1;
        if (vmVersion != null) {
            version = Integer.parseInt(vmVersion);
        }
        String launchMode = getVmLaunchMode();
        if (version > 0) {
            return "HU".equals(launchMode) || launchMode == null;
        } else {
            try {
                Class gameProxyAppClass = Class
                        .forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy", false,
                                context.getClassLoader());
                if (gameProxyAppClass != null) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    public static boolean runningOnOP() {
        String vmVersion = System.getProperty("lb.vm.version");
        int version = vmVersion != null ? Integer.parseInt(vmVersion) : -1;
        String launchMode = getVmLaunchMode();
        Xlog.i(TAG, "lb.vm.version %d, launchMode: %s", version, launchMode);
        // True only when lb.vm.version is positive and the launch mode is exactly MA. An unset
        // version counts as -1.
        return version > 0 && "MA".equals(launchMode);
    }

    public static String getVmLaunchMode() {
        return System.getProperty("lb.vm.launchMode");
    }

    /**
     * Returns only a directory segment, not a full path. The dotted form is returned only when
     * running on a VM and that folder already exists under the app's data directory.
     */
    public static String getLebianSdkDir(Context context) {
        if (Utils.runningOnVm(context)) {
            String hideDir = context.getApplicationInfo().dataDir + "/.lebiansdk";
            File hideDirFile = new File(hideDir);
            if (hideDirFile.exists()) {
                return "/.lebiansdk/";
            } else {
                return "/lebiansdk/";
            }
        } else {
            return "/lebiansdk/";
        }
    }
}
