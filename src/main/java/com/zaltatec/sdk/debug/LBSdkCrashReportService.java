/*
 * Turns a crash intent into a text report and uploads it on a background thread, over plain HTTP
 * or HTTPS. onHandleIntent reads channel and version metadata from the app's manifest and takes
 * the report text and tombstone path from one of two intent actions. It then drops the crash if
 * the last report is too recent, and builds a text header plus a map of query parameters for
 * LogUploadThread. The upload threads gzip the payload, build the URL from getCrashLog, the
 * parameters and device fields, and POST it as one multipart form part, with up to two attempts.
 * sLastReportTime and its stored preference copy are shared by all calls, and sSyncObj orders
 * access to the local crash-log directory between uploadSDLogsIfNeeded and saveToFile.
 */
package com.zaltatec.sdk.debug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This service is designed for SDK module to report crash log.
 */
public class LBSdkCrashReportService extends IntentService {
    /**
     * Minimum gap between uploads in milliseconds: 15 * 60 * 1000 = 900000. A crash that arrives
     * inside this window is dropped, not queued for later.
     */
    private static final int BLOCK_TIME = 15 * 60 * 1000; // 15 min
    private static final String LOCAL_LOG_PREFIX = "CRASHLOG_";
    private static final String LOCAL_LOG_SEPARATOR = "@@@@";

    /**
     * Lock shared by the renaming pass in uploadSDLogsIfNeeded and the writes in saveToFile, so a
     * file is never renamed while it is being created.
     */
    private static final Object sSyncObj = new Object();

    private static final String TAG = "DEBUG   ";
    private static final boolean DEBUG = false;
    /**
     * When true, upload compresses the payload and sends gzip=1. When false, the raw bytes go out
     * with gzip=0.
     */
    private static final boolean GZIP_UPLOAD = true;

    /**
     * In-memory copy of the last upload time. A value of 0 means it has not yet been loaded from
     * preferences, so the first intent in a process reads the stored value.
     */
    private static long sLastReportTime = 0L;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public LBSdkCrashReportService() {
        super("LBSdkCrashReportService");
    }

    /**
     * IntentService delivers intents one at a time on its worker thread, so the read-check-write
     * of sLastReportTime below never interleaves with another intent in this service.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        // Loaded at most once per process while the cached value is 0. If the stored value is also
        // 0, the throttle check below always passes on the first report.
        if (sLastReportTime == 0) {
            sLastReportTime = PreferencesHelper.getLong(this, "lebian_module_crash", "last_report_time", 0);
        }
        Log.d(TAG, "onHandleIntent: intent " + intent);
        if (intent == null) {
            return;
        }

        // These defaults survive when the manifest has no metadata bundle. When the bundle exists
        // but a key is missing, getInt yields 0 instead of -1.
        int mainChId = -1;
        String subChId = null;
        int versionCode = 0;
        String versionName = null;

        String packageName = getPackageName();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = pkgInfo.applicationInfo.metaData;
            if (bundle != null) {
                mainChId = bundle.getInt("MainChId", 0);
                // String.valueOf on a missing key gives the text "null", so cpmeta is then sent as
                // that literal text and is not skipped like a real null.
                subChId = String.valueOf(bundle.get("ClientChId"));
                versionCode = bundle.getInt("LEBIAN_VERCODE", 0);
            }
            // A positive manifest LEBIAN_VERCODE takes priority over the package versionCode. With
            // 0 or no entry, the package's own versionCode is used.
            if (versionCode <= 0) {
                versionCode = pkgInfo.versionCode;
            }
            versionName = pkgInfo.versionName;
        } catch (Exception e) {
        }
        if (pkgInfo == null) {
            return;
        }

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // The process name is only read later on the non-VM branch, where it must be non-null for
        // the type calculation.
        String processName = intent.getStringExtra("extra.crashreport.arg.processname");

        String formattedInfo = null;
        String tombstone = null;
        boolean runningOnVm = false;
        // The first action carries a parcelable crash object that buildReportInfo formats. The
        // second carries an already formatted report string and marks the crash as coming from the
        // VM host. Any other action returns before the throttle check, so it does not use up the
        // 15-minute window.
        if (TextUtils.equals(action, "com.zaltatec.sdk.debug.action.CRASH_REPORT")) {
            LBSdkCrashInfo report = intent.getParcelableExtra("extra.crashreport.arg.report");
            tombstone = intent.getStringExtra("extra.crashreport.arg.tombstone");
            formattedInfo = LBSdkCrashHandlerManager.buildReportInfo(processName, pkgInfo, report);
            runningOnVm = false;
        } else if (TextUtils.equals(action, "com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
            String pkgName = intent.getStringExtra("extra.crashreport.arg.pkgname");
            String pkgVersion = intent.getStringExtra("extra.crashreport.arg.pkgversion");
            formattedInfo = intent.getStringExtra("extra.crashreport.arg.report");
            tombstone = intent.getStringExtra("extra.crashreport.arg.tombstone");
            runningOnVm = true;
        } else {
            return;
        }

        // Example: last report at time T and a new crash at T + 600000 ms (10 min). 600000 <
        // 900000, so it is blocked. At T + 900000 it goes through.
        if (System.currentTimeMillis() - sLastReportTime < BLOCK_TIME) {
            Log.w(TAG, "crash report is blocked due to block time");
            return;
        }
        // The window starts when the upload is queued, not when it succeeds. A failed upload still
        // blocks reports for the next 15 minutes, and the stored copy keeps this true across
        // restarts.
        sLastReportTime = System.currentTimeMillis();
        PreferencesHelper.putLong(this, "lebian_module_crash", "last_report_time", sLastReportTime);

        // The uid may be null. upload skips null parameter values, so no uid field is sent in that
        // case.
        String uid = PreferencesHelper.getString(this, "lebian_module_userinfo", "uid", null);

        // Header text that becomes the first part of the uploaded body, ahead of the report and
        // tombstone.
        final StringWriter header = new StringWriter();
        final PrintWriter out = new PrintWriter(header, false);
        out.println("---------------------------------------- HEADER ----------------------------------------");
        out.println("mainChId:" + mainChId);
        out.println("subChId:" + subChId);
        out.println("runningOnVm:" + runningOnVm);

        // Sent as URL query parameters. Because this is a HashMap, their order in the query string
        // is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("chid", String.valueOf(mainChId));
        params.put("cpmeta", subChId);
        params.put("vc", String.valueOf(versionCode));
        params.put("vn", versionName);
        params.put("uid", uid);
        // Type is 2 for the VM-host action. Otherwise it is 3 when the process name contains one
        // of the three suffixes, and 1 for any other process. For example "app:lbcore" gives 3 and
        // "app" gives 1.
        int type = runningOnVm ? 2 : (
                processName.contains(":lebian")
                        || processName.contains(":lbcore")
                        || processName.contains(":lbmain")
                        ? 3 : 1);
        // For VM-host crashes, uvc and uvn describe the extracted newer APK, using the same
        // LEBIAN_VERCODE-over-versionCode rule as above. They are omitted when getNewVersionInfo
        // returns null.
        if (runningOnVm) {
            PackageInfo newPkgInfo = getNewVersionInfo();
            if (newPkgInfo != null) {
                int uvc = 0;
                Bundle bundle = newPkgInfo.applicationInfo.metaData;
                if (bundle != null) {
                    uvc = bundle.getInt("LEBIAN_VERCODE", 0);
                }
                if (uvc <= 0) {
                    uvc = newPkgInfo.versionCode;
                }
                params.put("uvc", String.valueOf(uvc));
                params.put("uvn", newPkgInfo.versionName);
            }
        }
        params.put("type", String.valueOf(type));

        // Reads the static int SDK_VERSION by reflection. If the class or field is missing, or the
        // value is not an int, the header simply has no SDK_VERSION line.
        try {
            Class sdkBuildInfo = Class.forName("com.zaltatec.sdk.base.BuildInfo", false, getClassLoader());
            Field sdkVersionField = sdkBuildInfo.getDeclaredField("SDK_VERSION");
            sdkVersionField.setAccessible(true);
            out.println("SDK_VERSION:" + sdkVersionField.getInt(null));
        } catch (Exception e) {

        }

        // Four stored ints, each -1 when absent, copied into the header as is. Any exception in
        // this block only logs, so the lines printed before it are kept.
        try {
            int newmain = PreferencesHelper.getInt(this, "lebian_module_base", "newmain", -1);
            int newvm = PreferencesHelper.getInt(this, "lebian_module_base", "newvm", -1);
            int defmain = PreferencesHelper.getInt(this, "lebian_module_base", "defmain", -1);
            int defvm = PreferencesHelper.getInt(this, "lebian_module_base", "defvm", -1);
            out.println("newmain:" + newmain);
            out.println("newvm:" + newvm);
            out.println("defmain:" + defmain);
            out.println("defvm:" + defvm);

            // The last-modified time of the installed APK file stands in as the install time,
            // formatted to the second.
            File instApk = new File(getPackageResourcePath());
            long instApkTs = instApk.lastModified();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            out.println("inst:  " + df.format(new Date(instApkTs)));

            // On the VM branch a dot-prefixed directory is preferred when it exists. Otherwise the
            // plain directory under the app's data dir is used.
            String rootDir = getApplicationInfo().dataDir
                    + (runningOnVm && new File(getApplicationInfo().dataDir + "/.lebiansdk").exists() ? "/.lebiansdk/" : "/lebiansdk/");
            File mainFile = new File(rootDir, "zaltatec.jar");
            File vmFile = new File(rootDir, "lbvmrt.jar");
            // Timestamp lines are written only for files that exist, so the header may have
            // neither, one or both.
            if (mainFile.exists()) {
                out.println("maints:" + df.format(new Date(mainFile.lastModified())));
            }
            if (vmFile.exists()) {
                out.println("vmts:  " + df.format(new Date(vmFile.lastModified())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Blank lines that separate the header from the report text that follows in the same body.
        out.print("\n\n");
        final String headerInfo = header.toString();
        // Only the time of day is used, for example 14:05:09 gives "140509.log". It serves only as
        // the multipart filename, so repeats across days do not collide locally.
        final String logFileName
                = new SimpleDateFormat("HHmmss").format(new Date(System.currentTimeMillis())) + ".log";
        // The upload runs on its own thread, so onHandleIntent returns, and the service may stop,
        // before the network request finishes.
        new LogUploadThread(logFileName, headerInfo, formattedInfo, tombstone, params).start();
    }

    /**
     * Reads the current extract config and returns the package info of the saved new version.
     */
    private PackageInfo getNewVersionInfo() {
        // The stored "current" value is the path of an XML config. When it is unset, or the file
        // does not exist, no version info is returned.
        String localPath = PreferencesHelper.getString(this, "lebian_module_extractinfo", "current", null);
        if (localPath == null) {
            return null;
        }
        File current = new File(localPath);
        String savePath = "";
        PackageInfo info = null;
        if (current.exists()) {
            Log.d(TAG, "parseLocalConfig:" + localPath);
            XmlPullParser parser = Xml.newPullParser();
            StringBuilder sb = new StringBuilder();
            try {
                FileInputStream fis = new FileInputStream(current);
                byte[] buffer = new byte[1024];
                int length = 0;
                // Reads the whole file in 1024-byte chunks into one string before parsing.
                while ((length = fis.read(buffer)) > 0) {
                    sb.append(new String(buffer, 0, length, "UTF-8"));
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String xml = sb.toString();
            // A read failure or an empty file leaves the builder empty and returns null.
            if (xml == null || xml.length() == 0) {
                return null;
            }
            ByteArrayInputStream bais = null;
            try {
                if (xml != null && !xml.trim().equals("")) {
                    bais = new ByteArrayInputStream(xml.getBytes());
                }
            } catch (Exception ec) {
                ec.printStackTrace();
                return null;
            }
            try {
                parser.setInput(bais, "UTF-8");
                int eventType = parser.getEventType();
                // Walks every event to the end of the document. Each ginfo tag (matched
                // case-insensitively) whose savepath exists replaces info, so the last such tag
                // wins.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            String tagName = parser.getName();
                            if (tagName.equalsIgnoreCase("ginfo")) {
                                savePath = parser.getAttributeValue(null, "savepath");
                                if (savePath != null) {
                                    File pluginFile = new File(savePath);
                                    if (pluginFile.exists()) {
                                        info = getPackageManager().getPackageArchiveInfo(savePath,
                                                PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES
                                        );
                                    }

                                }
                            }
                        }
                        // This break closes the START_TAG case.
                        break;
                        case XmlPullParser.END_TAG: {
                            break;
                        }
                    }
                    eventType = parser.next();
                }
                // A parse error is only logged. info keeps whatever the tags before the error
                // produced.
                bais.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when the config is missing, has no usable ginfo tag, or the archive cannot be
        // parsed.
        return info;
    }

    /**
     * Reads a public static int field by reflection from the first settings class, falling back to
     * the second class name. The fallback is returned when neither class loads, or when the field
     * is missing or not an int. For example, with neither class present, getGlobalInt(this,
     * "SELECTED_AREA", AREA_CN) returns 0.
     */
    private int getGlobalInt(Context context, String key, int fallback) {
        int ret = fallback;
        Class settingsClass;
        try {
            settingsClass = Class.forName("com.zaltatec.open.GlobalSettings", false,
                    context.getApplicationContext().getClassLoader());
        } catch (Exception e) {
            try {
                settingsClass = Class.forName("com.lovelyfonts.open.GlobalSettings", false,
                        context.getApplicationContext().getClassLoader());
            } catch (Exception e2) {
                return ret;
            }
        }

        Field f;
        try {
            f = settingsClass.getField(key);
            ret = f.getInt(null);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Uses the app-specific external files directory. The result of mkdirs is not checked because
     * the exists and canWrite test decides. Returns null when external storage is unavailable or
     * the directory cannot be written.
     */
    private File getCrashlogsDir() {
        File dir = getExternalFilesDir("lbsdk_crash_logs");
        if (dir == null)
            return null;
        dir.mkdirs();
        if (dir.exists() && dir.canWrite())
            return dir;

        return null;
    }

    /**
     * Claims every saved crash log by renaming it under the lock. It records the new path against
     * the original name, then hands the map to FileUploadThread, which uploads and deletes the
     * files.
     */
    private void uploadSDLogsIfNeeded() {
        final File dir = getCrashlogsDir();
        if (dir == null || !dir.exists()) {
            return;
        }

        synchronized (sSyncObj) {
            File tempLogFile;
            HashMap<String, String> logs = new HashMap<>();
            File[] files = dir.listFiles();
            for (File f : files) {
                String name = f.getName();
                int prefixIndex = name.indexOf(LOCAL_LOG_SEPARATOR);
                if (name.startsWith(LOCAL_LOG_PREFIX) && prefixIndex > 0) {
                    String originName = name.substring(prefixIndex + LOCAL_LOG_SEPARATOR.length());
                    // String.replace swaps every occurrence of the prefix. For example
                    // "CRASHLOG_123@@@@a.log" becomes "processedlog_123@@@@a.log", and its
                    // original name is "a.log".
                    String targetName = name.replace(LOCAL_LOG_PREFIX, "processedlog_");
                    tempLogFile = new File(dir, targetName);
                    // A processed file left from an earlier pass is removed first so that renameTo
                    // can take its name.
                    if (tempLogFile.exists()) {
                        tempLogFile.delete();
                    }
                    // 重命名以标记上传文件
                    f.renameTo(tempLogFile);
                    logs.put(tempLogFile.getAbsolutePath(), originName);
                }
            }
            // The thread is started while the lock is held, but its uploads run after this block
            // releases the lock.
            new FileUploadThread(logs).start();
        }
    }

    /**
     * Scheme prefixes joined directly to a host constant in getCrashLog.
     */
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";

    /**
     * Protocol modes read from the USE_HTTP_OR_HTTPS setting. Any value other than these two
     * selects the CA-host table in getCrashLog.
     */
    public static final int HTTP = 0; // Use HTTP directly
    public static final int HTTPS_SELF = 1; // Use self HTTPS
    public static final int AREA_CN = 0; // 中国
    public static final int AREA_OVS = 1; // 香港
    public static final int AREA_TW = 2; // 台湾
    public static final int AREA_SG = 3; // 新加坡

    // 普通版本
    public static final String LOG_CN_HTTP = "logcn.reports.example";
    public static final String LOG_CN_HTTPS = "log.dscn.crashes.example";
    public static final String LOG_TW_HTTP = "logtw.reports.example";
    public static final String LOG_TW_HTTPS = "log.dstw.crashes.example";
    public static final String LOG_SG_HTTP = "logsg.reports.example";
    public static final String LOG_SG_HTTPS = "log.dssg.crashes.example";
    public static final String LOG_OVS_HTTP = "loghk.reports.example";
    public static final String LOG_OVS_HTTPS = "log.dshk.crashes.example";

    /**
     * Hosts used only in the third protocol branch. There the overseas host serves both AREA_OVS
     * and AREA_SG.
     */
    public static final String LOG_CN_CA_HTTPS = "logssl.reports.example";
    public static final String LOG_TW_CA_HTTPS = "logtwssl.reports.example";
    public static final String LOG_OVS_CA_HTTPS = "logovssl.reports.example";
    public static final String CRASHLOG_PHP = "lbsdklog.php";

    public String getCrashLog() {
        int area = getGlobalInt(this, "SELECTED_AREA", AREA_CN);
        int protocolMode = getGlobalInt(this, "USE_HTTP_OR_HTTPS", HTTP);
        String host = null;
        String scheme = null;
        if (protocolMode == HTTP) {
            scheme = HTTP_PROTOCOL;
            switch (area) {
                case AREA_CN:
                    host = LOG_CN_HTTP;
                    break;
                case AREA_OVS:
                    host = LOG_OVS_HTTP;
                    break;
                case AREA_TW:
                    host = LOG_TW_HTTP;
                    break;
                case AREA_SG:
                    host = LOG_SG_HTTP;
                    break;
                default:
                    host = LOG_CN_HTTP;
                    break;
            }
        } else if (protocolMode == HTTPS_SELF) {
            scheme = HTTPS_PROTOCOL;
            switch (area) {
                case AREA_CN:
                    host = LOG_CN_HTTPS;
                    break;
                case AREA_OVS:
                    host = LOG_OVS_HTTPS;
                    break;
                case AREA_TW:
                    host = LOG_TW_HTTPS;
                    break;
                case AREA_SG:
                    host = LOG_SG_HTTPS;
                    break;
                default:
                    host = LOG_CN_HTTPS;
                    break;
            }
        } else {
            scheme = HTTPS_PROTOCOL;
            switch (area) {
                case AREA_CN:
                    host = LOG_CN_CA_HTTPS;
                    break;
                case AREA_TW:
                    host = LOG_TW_CA_HTTPS;
                    break;
                case AREA_OVS:
                case AREA_SG:
                    host = LOG_OVS_CA_HTTPS;
                    break;

                default:
                    host = LOG_CN_CA_HTTPS;
                    break;
            }
        }

        return scheme + host + "/" + CRASHLOG_PHP;
    }

    /**
     * openConnection does not connect yet, so the HTTPS settings applied here take effect before
     * the request. Only https URLs are adjusted, and a custom socket factory is requested below
     * API 21.
     */
    public static HttpURLConnection returnConn(URL url, Context context) throws
            IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String protocol = url.getProtocol();
        if (protocol.startsWith("https")) {
            boolean needTLS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            conn = getConnection(context, conn, needTLS);
        }
        return conn;
    }

    public static HttpURLConnection getConnection(Context context,
                                                  HttpURLConnection conn, boolean needTLS) {
        // Any connection that is not an HttpsURLConnection is returned unchanged. HTTPS
        // connections always get a hostname verifier tied to the host in their own URL.
        if (conn instanceof HttpsURLConnection) {
            if (needTLS) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                https.setSSLSocketFactory(new CaTLSSocketFactory());
            }
            HttpsURLConnection https = (HttpsURLConnection) conn;
            String host = https.getURL().getHost();
            https.setHostnameVerifier(getTrustedVerifier(host));
            return https;
        }
        return conn;
    }

    private static SSLContext sslCcontextUnsafe = null;
    private static Certificate ca = null;

    /**
     * The returned verifier ignores the name given to verify. It checks the session against the
     * captured URL host using the platform default verifier, so a request to a.example is checked
     * against a.example.
     */
    private static HostnameVerifier getTrustedVerifier(final String requestHost) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String urlHostName, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(requestHost, session);
            }
        };
    }

    /**
     * Loads the asset lebian/crt/<crtName>.bin, XOR-decodes it and parses one X.509 certificate
     * into a fresh KeyStore. That store initializes both key and trust managers for a TLSv1
     * context from the AndroidOpenSSL provider. Any failure, including a missing asset or
     * provider, is logged and gives null. As a side effect, the static ca is set to the parsed
     * certificate.
     */
    private static SSLContext getSSL(Context context, String crtName) {
        SSLContext sslContext = null;
        try {
            Log.d(TAG, "getSSL:crtName= " + crtName);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            String path = "lebian" + File.separator + "crt";
            AssetManager am = context.getAssets();
            InputStream caInput = am.open(path + File.separator + crtName + ".bin");
            byte[] crtData = isToByteArray(caInput);
            crtData = xorEncode(crtData);
            caInput = byteArrayToIs(crtData);
            ca = cf.generateCertificate(caInput);
            caInput.close();
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory store. This is required before
            // setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance("X509");
            kmf.init(keyStore, null);
            KeyManager[] kms = kmf.getKeyManagers();
            // Create a TrustManager that trusts the CAs in our keyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keyStore);
            TrustManager[] tms = tmf.getTrustManagers();

            sslContext = SSLContext.getInstance("TLSv1", "AndroidOpenSSL");
            sslContext.init(kms, tms, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    // XORs the bundled certificate bytes with a repeating key
    private static byte[] xorEncode(byte[] original) {
        // Each byte i is XORed with key[i % 3], so for example index 4 uses key[1]. Applying the
        // same function twice gives back the input, so it both encodes and decodes. An empty array
        // returns an empty array.
        byte[] key = {'K', 'E', 'Y'};
        byte[] temp = new byte[original.length];
        for (int i = 0; i < original.length; i++) {
            temp[i] = (byte) (original[i] ^ key[i % key.length]);
        }
        return temp;
    }

    /**
     * Copies until read returns -1, in 4 KB chunks. The stream is not closed here.
     */
    private static byte[] isToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024 * 4];
        int n = 0;
        while ((n = is.read(b)) != -1) {
            bos.write(b, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * The returned stream reads straight from the given array.
     */
    private static InputStream byteArrayToIs(byte[] cert) {
        return new ByteArrayInputStream(cert);
    }

    /**
     * Shared upload logic for the two worker threads: the retrying POST, gzip handling and helpers
     * that copy strings or files into a buffer. Subclasses build the payload in run.
     */
    class UploadThread extends Thread {
        /**
         * Total number of attempts, not extra retries: the loop in tryUpload runs twice at most.
         */
        private static final int UPLOAD_RETRY_COUNT = 2;

        private static final String twoHyphens = "--";
        /**
         * Must match the boundary in the Content-Type header and the markers written into the
         * body.
         */
        private static final String boundary = "**UploadThread**";
        private static final String lineEnd = "\r\n";

        private Map<String, String> params = null;

        UploadThread(String name) {
            super(name);
        }

        UploadThread(String name, Map<String, String> params) {
            super(name);
            this.params = params;
        }

        /**
         * Empty or null content returns false without touching the network. Otherwise up to two
         * attempts are made, and each exception is swallowed and triggers the next attempt.
         */
        boolean tryUpload(String fileName, byte[] content, String threadName) {
            if (content == null || content.length <= 0) {
                return false;
            }
            int retry = 0;
            while (++retry <= UPLOAD_RETRY_COUNT) {
                try {
                    upload(fileName, content);
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * Compresses in memory first. If gzip fails, the raw bytes are sent and the gzip flag
         * becomes 0 so the server can tell which form it received.
         */
        private void upload(String fileName, byte[] data) throws IOException {
            GZIPOutputStream gos = null;
            byte[] source = data;
            boolean gzipUploaded = false;
            if (GZIP_UPLOAD) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    gos = new GZIPOutputStream(baos);
                    gos.write(data, 0, data.length);
                    gos.finish();
                    source = baos.toByteArray();
                    gzipUploaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    source = data;
                    gzipUploaded = false;
                } finally {
                    try {
                        if (gos != null) {
                            gos.close();
                        }
                    } catch (Exception e2) {
                    }
                }
            }
            StringBuilder urlBuilder = new StringBuilder(getCrashLog());
            Log.d(TAG, "upload: getCrashLog=" + urlBuilder.toString());
            try {
                // Brand and model joined with "_" and with spaces removed, for example "Acme" and
                // "Phone 5" give "Acme_Phone5".
                String model = (Build.BRAND + "_" + Build.MODEL).replace(" ", "");
                // URLEncoder turns spaces into "+". Replacing "+" with "%20" gives URI-style
                // percent encoding, and a literal "+" is already encoded as %2B.
                String modelParam = "model=" + URLEncoder.encode(model, "UTF-8").replaceAll("\\+", "%20");
                urlBuilder.append("?" + modelParam);
                if (params != null) {
                    String key;
                    String value;
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        key = param.getKey();
                        value = param.getValue();
                        // Null parameter values are left out of the query entirely.
                        if (value == null) {
                            continue;
                        }
                        urlBuilder.append("&");
                        urlBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20"));
                    }
                }
                urlBuilder.append("&").append("sdkint=").append(URLEncoder.encode(Integer.toString(Build.VERSION.SDK_INT), "UTF-8").replaceAll("\\+", "%20"));
                urlBuilder.append("&").append("release=").append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+", "%20"));
                urlBuilder.append("&").append("pkg=").append(URLEncoder.encode(getPackageName(), "UTF-8").replaceAll("\\+", "%20"));
                urlBuilder.append("&").append("gzip=").append(URLEncoder.encode(gzipUploaded ? "1" : "0", "UTF-8").replaceAll("\\+", "%20"));
            } catch (Exception e) {
            }

            URL url = new URL(urlBuilder.toString());
            HttpURLConnection conn = returnConn(url, LBSdkCrashReportService.this);
            // Only a 6-second connect timeout is set. Reads use the connection's default timeout.
            conn.setConnectTimeout(6000);
            // Chunked streaming sends the body without a Content-Length and without buffering it
            // in the connection.
            conn.setChunkedStreamingMode(4096);
            /** Allow Inputs */
            conn.setDoInput(true);
            /** Allow Outputs */
            conn.setDoOutput(true);
            /** Don't use a cached copy. */
            conn.setUseCaches(false);
            /** Use a post method. */
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;"
                            + "boundary=" + boundary);

            // getOutputStream opens the connection, so all request properties must be set before
            // this line.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            // The body is "--boundary", a Content-Disposition line naming the form field and
            // filename, a blank line, the payload bytes, CRLF, then "--boundary--". The part
            // carries no Content-Type of its own.
            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; ")
                    .append("name=\"uploadedfile\";")
                    .append("filename=\"").append(fileName).append("\"")
                    .append(lineEnd);
            sb.append(lineEnd);
            dos.writeBytes(sb.toString());
            dos.write(source, 0, source.length);
            dos.writeBytes(lineEnd);

            sb = new StringBuilder();
            sb.append(twoHyphens).append(boundary)
                    .append(twoHyphens).append(lineEnd);
            dos.writeBytes(sb.toString());

            dos.flush();
            // Reading the response code finishes the request. The status is not checked, so any
            // HTTP response counts as success in tryUpload and only exceptions lead to another
            // attempt.
            conn.getResponseCode();
            conn.getResponseMessage();
            try {
                conn.disconnect();
                dos.close();
            } catch (Exception e) {
            }
        }

        /**
         * Writes the UTF-8 bytes of data in 4 KB chunks and returns the byte count. Null or empty
         * text writes nothing and returns 0.
         */
        int appendString(OutputStream out, String data) throws IOException {
            if (TextUtils.isEmpty(data)) {
                return 0;
            }
            int total = 0;
            byte[] buffer = new byte[4096];
            int length = 0;
            InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
            length = in.read(buffer, 0, 4096);
            while (length > 0) {
                out.write(buffer, 0, length);
                total += length;
                length = in.read(buffer, 0, 4096);
            }
            in.close();
            return total;
        }

        /**
         * Copies a file's bytes in 4 KB chunks and returns the count. An empty name or a missing
         * file returns 0 without throwing.
         */
        int appendFile(OutputStream out, String fileName) throws IOException {
            if (TextUtils.isEmpty(fileName)) {
                return 0;
            }
            File file = new File(fileName);
            if (!file.exists()) {
                return 0;
            }
            int total = 0;
            byte[] buffer = new byte[4096];
            int length = 0;
            FileInputStream fis = new FileInputStream(file);
            length = fis.read(buffer, 0, 4096);
            while (length > 0) {
                out.write(buffer, 0, length);
                total += length;
                length = fis.read(buffer, 0, 4096);
            }
            fis.close();
            return total;
        }
    }

    /**
     * Holds one crash's header, report and tombstone path, joins them into a single payload and
     * uploads it under the time-of-day filename.
     */
    class LogUploadThread extends UploadThread {
        private final String filename;
        private final String header;
        private final String report;
        private final String tombstone;

        LogUploadThread(String filename, String header, String report, String tombstone, Map<String, String> params) {
            super("LogUploadThread**" + filename, params);
            this.filename = filename;
            this.header = header;
            this.report = report;
            this.tombstone = tombstone;
        }

        @Override
        public void run() {
            // Order in the body is header, then report text, then the contents of the tombstone
            // file. Any part that is null is skipped, and the tombstone is read from disk by path.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (header != null) {
                    appendString(out, header);
                }
                if (report != null) {
                    appendString(out, report);
                }
                if (tombstone != null) {
                    appendFile(out, tombstone);
                }
                out.flush();
            } catch (Exception e) {
                // Any I/O error while assembling abandons this crash. Nothing is uploaded.
                e.printStackTrace();
                return;
            } finally {
                try {
                    out.close();
                } catch (Exception e) {

                }
            }

            final byte[] data = out.toByteArray();
            if (data == null) {
                return;
            }
            // If every part was null or empty, data is empty and tryUpload returns false without a
            // request.
            tryUpload(filename, data, "thread " + getName());
        }

        /**
         * Writes data to the crash-log directory under the lock, named prefix + current millis +
         * separator + name, which is the format uploadSDLogsIfNeeded parses. An existing file of
         * that name is left alone. A failed write deletes the partial file.
         */
        private void saveToFile(String name, byte[] data) {
            if (TextUtils.isEmpty(name) || data == null) {
                return;
            }
            File dir = getCrashlogsDir();
            if (dir == null)
                return;
            synchronized (sSyncObj) {
                File file = new File(dir, String.format("%s%s%s%s", LOCAL_LOG_PREFIX, System.currentTimeMillis(), LOCAL_LOG_SEPARATOR, name));
                if (file.exists()) {
                    return;
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(data, 0, data.length);
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Uploads the files claimed by uploadSDLogsIfNeeded. Each map key is a renamed file path and
     * each value is the original name, which becomes the multipart filename.
     */
    class FileUploadThread extends UploadThread {
        final HashMap<String, String> fileMap;

        FileUploadThread(HashMap<String, String> fileMap) {
            super("FileUploadThread**");
            this.fileMap = fileMap;
        }

        /**
         * Works through files one after another and skips any that have vanished since they were
         * claimed.
         */
        @Override
        public void run() {
            if (fileMap == null || fileMap.size() <= 0) {
                return;
            }
            File file = null;
            String tag = null;
            for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                file = new File(entry.getKey());
                tag = entry.getValue();
                if (!file.exists()) {
                    continue;
                }
                try {
                    // Waits 2 seconds before each existing file, so n files take at least 2n
                    // seconds.
                    sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] data = null;
                try {
                    appendFile(out, file.getAbsolutePath());
                    out.flush();
                    data = out.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {

                    }
                }

                if (data != null) {
                    tryUpload(tag, data, getName() + file.getAbsolutePath());
                }
                // The file is deleted after one pass whether the upload or the read succeeded or
                // not, so each saved log gets a single chance.
                file.delete();
            }
        }
    }
}
