/*
 * Installs itself as the process-wide and calling-thread uncaught exception handler, and on a
 * crash logs the throwable, wraps it in an LBSdkCrashInfo and sends it by Intent to
 * LBSdkCrashReportService in the same package. init must run first: it records the context and
 * process name, may load the lbcrashhandler native library, and stops early when the report
 * service is not declared or runs in this same process. When loaded, the native side is given a
 * tombstone directory and can call reportNativeCrashInfo, which feeds native crashes into the same
 * reportCrash path. buildReportInfo is a separate static helper that turns system properties,
 * package details and crash fields into a text report.
 */
package com.zaltatec.sdk.debug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("ALL")
public class LBSdkCrashHandlerManager implements Thread.UncaughtExceptionHandler {
    public static final boolean DEBUG = false;
    public static final String TAG = "DEBUG   ";

    public static final String LBSDK_CRASH_REPORT_SERVICE_ACTION = "com.zaltatec.sdk.debug.action.CRASH_REPORT";
    public static final String HU_CRASH_REPORT_SERVICE_ACTION = "com.galtenor.kxqp.platform.action.CRASH_REPORT";
    public static final String LBSDK_CRASH_REPORT_ARG_REPORT = "extra.crashreport.arg.report";
    public static final String LBSDK_CRASH_REPORT_ARG_PROCESSNAME = "extra.crashreport.arg.processname";
    public static final String LBSDK_CRASH_REPORT_ARG_TOMBSTONE = "extra.crashreport.arg.tombstone";

    public static final String HU_CRASH_REPORT_ARG_REPORT = "extra.crashreport.arg.report";
    public static final String HU_CRASH_REPORT_ARG_TOMBSTONE = "extra.crashreport.arg.tombstone";
    public static final String HU_CRASH_REPORT_ARG_PKGNAME = "extra.crashreport.arg.pkgname";
    public static final String HU_CRASH_REPORT_ARG_PKGVERSION = "extra.crashreport.arg.pkgversion";

    /**
     * Built with the device's default locale and time zone, so CrashTime is local time such as
     * 2000-01-31 13:05:09.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Context mContext = null;
    private String mProcessName = null;

    /**
     * Static, so once one load succeeds it stays true for the whole process; it gates both native
     * initialization in init and log capture in reportCrash.
     */
    static private boolean sNativeLibraryInstalled = false;
    /**
     * Set by the first uncaught exception; a second one arriving while the first is still being
     * reported kills the process at once instead of reporting again.
     */
    private boolean mCrashing = false;

    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private Thread.UncaughtExceptionHandler mMainHandler = null;

    static private Method sSystemPropertiesGet;
    static {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            sSystemPropertiesGet = clazz.getDeclaredMethod("get", String.class, String.class);
            sSystemPropertiesGet.setAccessible(true);
        } catch (Exception e) {
            sSystemPropertiesGet = null;
        }
    }

    private static LBSdkCrashHandlerManager instance;

    public static LBSdkCrashHandlerManager getInstance() {
        // The class lock makes concurrent first calls agree on a single instance.
        synchronized (LBSdkCrashHandlerManager.class) {
            if (instance == null) {
                instance = new LBSdkCrashHandlerManager();
            }
            return instance;
        }
    }

    public void init(Context context) {
        // Only null is rejected; the message then reads "Invalid context null".
        if (context == null) {
            throw new IllegalArgumentException(String.format("Invalid context %s", context));
        }

        mContext = context;
        // Comes from /proc rather than from the context, so it is null when that file cannot be
        // read, which also keeps the native library from loading.
        mProcessName = LBSdkCrashHandlerManager.getProcessName(android.os.Process.myPid());
        // The native library is skipped when the process name is null or ends with ":lbcore",
        // ":lbmain" or ":lebian.base".
        if(!(mProcessName==null || (mProcessName.endsWith(":lbcore") || mProcessName.endsWith(":lbmain") || mProcessName.endsWith(":lebian.base")))){
            // Any Throwable, including UnsatisfiedLinkError, is swallowed and leaves the flag
            // false, so init continues with Java-only reporting.
            try {
                System.loadLibrary("lbcrashhandler");
                sNativeLibraryInstalled = true;
            } catch (Throwable throwable) {
            }
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(LBSDK_CRASH_REPORT_SERVICE_ACTION);
        intent.setPackage(mContext.getPackageName());

        // The intent is limited to this app's own package, so only a service declared by this app
        // can resolve.
        ResolveInfo resolveInfo = packageManager.resolveService(intent, 0);
        // With no declared service there is nothing to receive reports, so no handler is installed
        // at all.
        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
            return;
        }
        // In the process that hosts the report service, init returns here, leaving the existing
        // handlers and an uninitialized native client.
        if (TextUtils.equals(resolveInfo.serviceInfo.processName, mProcessName)) {
            return;
        }

        // Initialize native
        if (sNativeLibraryInstalled) {
            File tmpDir = getTmpDir(context, "lbsdk_tombstones");
            if (tmpDir != null) {
                // The tombstone directory is the only argument passed; the other two are null.
                // With no writable directory the native client is not initialized.
                nativeDbgClientInit(null, tmpDir.getAbsolutePath(), null);
            }
        }

        // Initialize exception handler(s)
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops a repeated init from installing this object again; the
        // handler found is kept in mDefaultHandler either way.
        if (!(mDefaultHandler instanceof LBSdkCrashHandlerManager)) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        // Only the thread that calls init gets the per-thread handler, which Java consults before
        // the default handler for that thread.
        mMainHandler = Thread.currentThread().getUncaughtExceptionHandler();
        if (!(mMainHandler instanceof LBSdkCrashHandlerManager)) {
            Thread.currentThread().setUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if (mCrashing) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
                return;
            }
            mCrashing = true;

            int pid = android.os.Process.myPid();
            StringBuilder stringBuilder = new StringBuilder();
            // Example header: "FATAL EXCEPTION: main\nProcess: com.example.app, PID: 1234"; the
            // Process part is dropped when /proc gives no name.
            stringBuilder.append("FATAL EXCEPTION: ").append(t.getName()).append("\n");
            String processName = getProcessName(pid);
            if (processName != null) {
                stringBuilder.append("Process: ").append(processName);
                stringBuilder.append(", ");
            }
            stringBuilder.append("PID: ").append(pid);
            logError(TAG, stringBuilder.toString(), e);

            LBSdkCrashInfo crashInfo = new LBSdkCrashInfo(e);
            reportCrash(crashInfo);

        } catch (Throwable ex) {
            // Logging the failure is guarded as well, so nothing escapes before the kill below.
            try {
                logError(TAG, "Error reporting crash", ex);
            } catch (Throwable tr) {
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Tries the app's external files subdirectory first and falls back to the private internal
     * directory from getDir when external storage is missing or not writable; returns null if
     * neither exists and is writable.
     */
    static public File getTmpDir(Context context, String dir) {
        File tmpDir = context.getExternalFilesDir(dir);
        if (tmpDir != null) {
            tmpDir.mkdirs();
        }

        if (!(tmpDir != null && tmpDir.exists() && tmpDir.canWrite())) {
            tmpDir = context.getDir(dir, Context.MODE_PRIVATE);
            if (tmpDir != null) {
                tmpDir.mkdirs();
            }
        }
        if (tmpDir != null && tmpDir.exists() && tmpDir.canWrite()) {
            return tmpDir;
        }

        return null;
    }

    public static String getProcessName(int pid) {
        return getProcessNameByCmdline(pid);
    }

    private static String getProcessNameByCmdline(int pid) {
        String cmdlinePath = "/proc/" + pid + "/cmdline";
        FileInputStream in = null;

        try {
            in = new FileInputStream(cmdlinePath);
            // cmdline holds NUL-separated arguments; the loop stops at the first NUL (read returns
            // 0), at end of file (-1) or after 256 bytes, so only the first argument, the process
            // name, is kept.
            byte[] buffer = new byte[256];
            int len = 0;
            int b;
            while ((b = in.read()) > 0 && len < buffer.length) {
                buffer[len++] = (byte) b;
            }
            // An empty or unreadable file gives a null result instead of an empty string.
            if (len > 0) {
                return new String(buffer, 0, len, "UTF-8");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String getSystemProperties(String key, String def) {
        // If the reflective lookup failed, invoke on the null field throws NullPointerException,
        // which is caught here, so def is returned.
        try {
            return (String) sSystemPropertiesGet.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * packageInfo and its applicationInfo must be non-null. Each property falls back to "unknown",
     * and flags print in hex, e.g. flags 2 becomes "AppFlags:0x2".
     */
    public static String buildReportInfo(String processName, PackageInfo packageInfo, LBSdkCrashInfo crashInfo) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter, false);
        Date date = new Date();

        printWriter.println("---------------------------------------- SYSTEM INFO -----------------------------------");
        printWriter.print("\n\n");
        printWriter.println("CrashTime:" + SIMPLE_DATE_FORMAT.format(date));
        printWriter.println("dalvik.vm.checkjni:" + getSystemProperties("dalvik.vm.checkjni", "unknown"));
        printWriter.println("debug.checkjni:" + getSystemProperties("debug.checkjni", "unknown"));
        printWriter.println("debug.assert:" + getSystemProperties("debug.assert", "unknown"));
        printWriter.println("debug.jni.logging:" + getSystemProperties("debug.jni.logging", "unknown"));
        printWriter.println("gsm.version.baseband:" + getSystemProperties("gsm.version.baseband", "unknown"));
        printWriter.println("ro.bootloader:" + getSystemProperties("ro.bootloader", "unknown"));
        printWriter.println("ro.board.platform:" + getSystemProperties("ro.board.platform", "unknown"));
        printWriter.println("ro.boot.hardware:" + getSystemProperties("ro.boot.hardware", "unknown"));
        printWriter.println("ro.build.display.id:" + getSystemProperties("ro.build.display.id", "unknown"));
        printWriter.println("ro.build.description:" + getSystemProperties("ro.build.description", "unknown"));
        printWriter.println("ro.build.fingerprint:" + getSystemProperties("ro.build.fingerprint", "unknown"));
        printWriter.println("ro.build.host:" + getSystemProperties("ro.build.host", "unknown"));
        printWriter.println("ro.build.id:" + getSystemProperties("ro.build.id", "unknown"));
        printWriter.println("ro.build.tags:" + getSystemProperties("ro.build.tags", "unknown"));
        printWriter.println("ro.build.type:" + getSystemProperties("ro.build.type", "unknown"));
        printWriter.println("ro.build.user:" + getSystemProperties("ro.build.user", "unknown"));
        printWriter.println("ro.build.date:" + getSystemProperties("ro.build.date", "unknown"));
        printWriter.println("ro.build.flavor:" + getSystemProperties("ro.build.flavor", "unknown"));
        printWriter.println("ro.build.version.codename:" + getSystemProperties("ro.build.version.codename", "unknown"));
        printWriter.println("ro.build.version.incremental:" + getSystemProperties("ro.build.version.incremental", "unknown"));
        printWriter.println("ro.build.version.release:" + getSystemProperties("ro.build.version.release", "unknown"));
        printWriter.println("ro.build.version.sdk:" + getSystemProperties("ro.build.version.sdk", "unknown"));
        printWriter.println("ro.debuggable:" + getSystemProperties("ro.debuggable", "unknown"));
        printWriter.println("ro.hardware:" + getSystemProperties("ro.hardware", "unknown"));
        printWriter.println("ro.kernel.android.checkjni:" + getSystemProperties("ro.kernel.android.checkjni", "unknown"));
        printWriter.println("ro.product.board:" + getSystemProperties("ro.product.board", "unknown"));
        printWriter.println("ro.product.brand:" + getSystemProperties("ro.product.brand", "unknown"));
        printWriter.println("ro.product.cpu.abi:" + getSystemProperties("ro.product.cpu.abi", "unknown"));
        printWriter.println("ro.product.cpu.abi2:" + getSystemProperties("ro.product.cpu.abi2", "unknown"));
        printWriter.println("ro.product.cpu.abilist32:" + getSystemProperties("ro.product.cpu.abilist32", "unknown"));
        printWriter.println("ro.product.cpu.abilist64:" + getSystemProperties("ro.product.cpu.abilist64", "unknown"));
        printWriter.println("ro.product.device:" + getSystemProperties("ro.product.device", "unknown"));
        printWriter.println("ro.product.manufacturer:" + getSystemProperties("ro.product.manufacturer", "unknown"));
        printWriter.println("ro.product.model:" + getSystemProperties("ro.product.model", "unknown"));
        printWriter.println("ro.product.name:" + getSystemProperties("ro.product.name", "unknown"));
        printWriter.println("ro.cm.version:" + getSystemProperties("ro.cm.version", "unknown"));
        printWriter.println("ro.cm.display.version:" + getSystemProperties("ro.cm.display.version", "unknown"));
        printWriter.println("ro.cm.releasetype:" + getSystemProperties("ro.cm.releasetype", "unknown"));
        printWriter.print("\n\n");

        printWriter.println("---------------------------------------- EXCEPTION -----------------------------------");
        printWriter.print("\n\n");
        printWriter.println("packageName:" + packageInfo.packageName);
        printWriter.println("processName:" + processName);
        printWriter.println("VersionCode:" + packageInfo.versionCode);
        printWriter.println("VersionName:" + packageInfo.versionName);
        printWriter.println("AppFlags:0x" + Integer.toHexString(packageInfo.applicationInfo.flags));
        printWriter.println("exceptionClassName:" + crashInfo.exceptionClassName);
        printWriter.println("exceptionMessage:" + crashInfo.exceptionMessage);
        printWriter.println("throwFileName:" + crashInfo.throwFileName);
        printWriter.println("throwClassName:" + crashInfo.throwClassName);
        printWriter.println("throwMethodName:" + crashInfo.throwMethodName);
        printWriter.println("throwMethodName:" + crashInfo.throwMethodName);
        printWriter.println("throwLineNumber:" + crashInfo.throwLineNumber);
        printWriter.println("stackTrace:" + "\n" + crashInfo.stackTrace);

        printWriter.print("\n");
        return stringWriter.toString();
    }

    private void reportCrash(LBSdkCrashInfo crashInfo) {
        // The tombstone extra is the path carried in throwFileName for native crashes, the file
        // returned by capturing the main log into lbsdk_logs for Java crashes when the native
        // library is loaded, and otherwise null.
        String tombstone = null;
        if (crashInfo.type==LBSdkCrashInfo.TYPE_NATIVE_EXCEPTION) {
            tombstone = crashInfo.throwFileName;
        } else if (crashInfo.type==LBSdkCrashInfo.TYPE_JAVA_EXCEPTION) {
            if (sNativeLibraryInstalled) {
                File tmpDir = getTmpDir(mContext, "lbsdk_logs");
                if (tmpDir != null) {
                    tombstone = nativeDbgCaptureLog(android.os.Process.myPid(), "system:main", tmpDir.getAbsolutePath());
                }
            }
        }

        Intent intent = new Intent(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_SERVICE_ACTION);
        intent.setPackage(mContext.getPackageName());
        // The explicit component sends the intent straight to LBSdkCrashReportService; the process
        // name comes from init, not from the lookup in uncaughtException.
        intent.setComponent(new ComponentName(mContext, LBSdkCrashReportService.class.getName()));
        intent.putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_PROCESSNAME, mProcessName);
        intent.putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_REPORT, crashInfo);
        intent.putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_TOMBSTONE, tombstone);
        mContext.startService(intent);
    }

    private static int logError(String tag, String msg, Throwable tr) {
        // The stack trace text goes in the message body, and Log.e's return value, the number of
        // bytes written, is passed back.
        return Log.e(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    @SuppressWarnings("unused")
    private void reportNativeCrashInfo(int pid, int signal, String tombstone, String stackTrace) {
        LBSdkCrashInfo crashInfo = new LBSdkCrashInfo();
        crashInfo.type=LBSdkCrashInfo.TYPE_NATIVE_EXCEPTION;
        crashInfo.exceptionClassName = "Native crash";
        crashInfo.exceptionMessage = String.format("Signal %d", signal);
        crashInfo.throwFileName = tombstone;
        crashInfo.throwClassName = "unknown";
        crashInfo.throwMethodName = "unknown";
        crashInfo.stackTrace = stackTrace;

        reportCrash(crashInfo);
    }

    /**
     * Implemented in lbcrashhandler; both call sites check sNativeLibraryInstalled first because
     * calling these before the library loads throws UnsatisfiedLinkError.
     */
    native private void nativeDbgClientInit(String path, String crashlogDir, String args);
    native private String nativeDbgCaptureLog(int pid, String type, String tombstoneDir);
}
