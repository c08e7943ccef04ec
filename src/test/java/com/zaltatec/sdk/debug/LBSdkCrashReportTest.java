package com.zaltatec.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.EngineFixture;
import com.zaltatec.stubs.CrashLogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Crash reporting: LBSdkCrashHandlerManager in the crashing process, LBSdkCrashReportService in
 * its own process (BUGREPORT), the upload received by the crash-log server stand-in, which the JVM reaches
 * through its HTTP proxy setting. Each process is played by a real process whose cmdline carries
 * its name (as the platform sets it), made the current one with ShadowProcess.setPid.
 */
@RunWith(RobolectricTestRunner.class)
public class LBSdkCrashReportTest {
    private static final String MAIN = "com.zaltatec.example";
    private static final String BUGREPORT = MAIN + ":lebian.bugreport";
    private static final long MINUTE = 60 * 1000L;
    /**
     * Bounds every wait: for uploads, for process names and for the crashing thread.
     */
    private static final long WAIT = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> mProcesses = new ArrayList<>();
    private Application app;
    private CrashLogServer server;
    /**
     * Static because crash() is static and runs on the worker thread. It is set before the throw
     * and read after the join.
     */
    private static int sCrashLine;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        // Zeroing the in-process last-report time makes each test a fresh report process; only the
        // crash preferences can then carry an earlier report.
        SdkTestSupport.setStatic(LBSdkCrashReportService.class, "sLastReportTime", 0L);
        app = RuntimeEnvironment.getApplication();
        // These values come back in the upload: versionCode 31 as vc, and the meta-data as
        // mainChId:1007 and subChId:12 in the text.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(MAIN);
        host.versionCode = 31;
        host.versionName = "3.1";
        Bundle meta = new Bundle();
        meta.putInt("MainChId", 1007);
        meta.putInt("ClientChId", 12);
        host.applicationInfo.metaData = meta;
        PreferencesHelper.putString(app, PreferencesHelper.MODULE_USERINFO, "uid", "u-42");
        // Port 0 lets the system pick a free port; the proxy port is read from the server after it
        // starts.
        server = CrashLogServer.start(0, tmp.newFolder("crashlogs"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so later tests connect directly, not through a server that is about to stop.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        // Ends the sleeping processes that playProcess started.
        for (Process process : mProcesses) {
            process.destroy();
        }
        // Drops any per-thread handler left on the test thread.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void uncaughtExceptionIsReportedFromTheReportProcess() throws Exception {
        int mainPid = playProcess(MAIN);
        LBSdkCrashHandlerManager.getInstance().init(app);
        assertSame(LBSdkCrashHandlerManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // The handler must ask to exit with 10 and must kill the main pid.
        assertEquals(10, crashRefusingExit(new Thread(LBSdkCrashReportTest::crash, "worker")));
        assertTrue(ShadowProcess.wasKilled(mainPid));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, LBSdkCrashReportService.class), started.getComponent());
        // A round trip through a Parcel keeps only what survives crossing processes, so the
        // service sees the intent as it would arrive.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(MAIN, delivered.getStringExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_PROCESSNAME));

        playProcess(BUGREPORT);
        ServiceController<LBSdkCrashReportService> service =
                Robolectric.buildService(LBSdkCrashReportService.class, delivered).create().startCommand(0, 1);
        // The upload happens off the calling thread, so the test waits for the server to receive
        // it.
        List<CrashLogServer.Upload> uploads = server.awaitUploads(1, WAIT);
        service.destroy();
        assertEquals(1, uploads.size());
        CrashLogServer.Upload upload = uploads.get(0);
        assertEquals(MAIN, upload.query.get("pkg"));
        assertEquals("31", upload.query.get("vc"));
        assertEquals("1", upload.query.get("type"));
        assertEquals("1", upload.query.get("gzip"));
        assertEquals("u-42", upload.query.get("uid"));
        String text = upload.text();
        assertContains(text, "mainChId:1007\nsubChId:12\nrunningOnVm:false\n");
        assertContains(text, "SYSTEM INFO");
        assertContains(text, "ro.build.version.sdk:35\n");
        assertContains(text, "processName:" + MAIN + "\n");
        assertContains(text, "exceptionClassName:java.lang.IllegalStateException\nexceptionMessage:boom\n");
        assertContains(text, "throwClassName:" + LBSdkCrashReportTest.class.getName() + "\nthrowMethodName:crash\n");
        // The expected line is taken from the exception itself, so this check does not depend on
        // the file's layout.
        assertContains(text, "throwLineNumber:" + sCrashLine + "\n");
    }

    @Test
    public void aReportWithinFifteenMinutesOfTheLastIsNotUploaded() throws Exception {
        playProcess(BUGREPORT);
        ServiceController<LBSdkCrashReportService> service = Robolectric.buildService(LBSdkCrashReportService.class).create();
        // The last report was sent 14 minutes ago by an earlier report process: only the crash
        // preferences know it.
        long last = System.currentTimeMillis() - 14 * MINUTE;
        PreferencesHelper.putLong(app, PreferencesHelper.MODULE_CRASH, "last_report_time", last);
        service.get().onHandleIntent(crashIntent());
        assertEquals(last, PreferencesHelper.getLong(app, PreferencesHelper.MODULE_CRASH, "last_report_time", 0));

        // 16 minutes: a fresh report process sends it and keeps the new time.
        long before = System.currentTimeMillis();
        // Sixteen minutes is outside the window. The static time is zeroed again, so only the
        // preference decides.
        PreferencesHelper.putLong(app, PreferencesHelper.MODULE_CRASH, "last_report_time", before - 16 * MINUTE);
        SdkTestSupport.setStatic(LBSdkCrashReportService.class, "sLastReportTime", 0L);
        service.get().onHandleIntent(crashIntent());
        assertEquals(1, server.awaitUploads(1, WAIT).size());
        // The stored time is the time of sending, not the earlier value.
        assertTrue(PreferencesHelper.getLong(app, PreferencesHelper.MODULE_CRASH, "last_report_time", 0) >= before);

        // A second crash right after, in the same report process.
        service.get().onHandleIntent(crashIntent());
        // The short wait is expected to time out: the time just recorded blocks the second report.
        assertEquals(1, server.awaitUploads(2, 2000).size());
        service.destroy();
    }

    @Test
    public void aReportWithoutUidStillCarriesPackageAndGzip() throws Exception {
        PreferencesHelper.remove(app, PreferencesHelper.MODULE_USERINFO, "uid");
        playProcess(BUGREPORT);
        ServiceController<LBSdkCrashReportService> service = Robolectric.buildService(LBSdkCrashReportService.class).create();
        service.get().onHandleIntent(crashIntent());
        CrashLogServer.Upload upload = server.awaitUploads(1, WAIT).get(0);
        service.destroy();
        // Without a uid the parameter is left out, not sent empty.
        assertFalse(upload.query.containsKey("uid"));
        assertEquals(MAIN, upload.query.get("pkg"));
        assertEquals("1", upload.query.get("gzip"));
        assertContains(upload.text(), "exceptionMessage:boom\n");
    }

    @Test
    public void engineReportIsTypeTwoWithTheNewVersionCodesWhenOneIsCurrent() throws Exception {
        File apk = newVersionApk();
        File config = tmp.newFile("current.xml");
        // The current config names the new-version apk. The upload gets its codes as uvc and uvn,
        // while vc stays the host's 31.
        EngineFixture.write(config, "<config><ginfo id=\"1\" version=\"2.0\" savepath=\"" + apk + "\"/></config>");
        PreferencesHelper.putString(app, PreferencesHelper.MODULE_EXTRACTINFO, "current", config.getPath());
        File tombstone = tmp.newFile("tombstone");
        EngineFixture.write(tombstone, "signal 11 (SIGSEGV) in libgame.so\n");
        Intent intent = new Intent(LBSdkCrashHandlerManager.HU_CRASH_REPORT_SERVICE_ACTION)
                .putExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_PKGNAME, MAIN)
                .putExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_PKGVERSION, "2.0")
                .putExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_REPORT, "engine report: game crashed\n")
                .putExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_TOMBSTONE, tombstone.getPath());
        playProcess(BUGREPORT);
        ServiceController<LBSdkCrashReportService> service =
                Robolectric.buildService(LBSdkCrashReportService.class, intent).create().startCommand(0, 1);
        CrashLogServer.Upload upload = server.awaitUploads(1, WAIT).get(0);
        assertEquals("2", upload.query.get("type"));
        assertEquals("31", upload.query.get("vc"));
        // 201 comes from LEBIAN_VERCODE, not from the apk's versionCode 200.
        assertEquals("201", upload.query.get("uvc"));
        assertEquals("2.0", upload.query.get("uvn"));
        assertContains(upload.text(), "runningOnVm:true\n");
        // The tombstone file's content follows the report text directly.
        assertContains(upload.text(), "engine report: game crashed\nsignal 11 (SIGSEGV) in libgame.so\n");

        // No current version: still uploaded, without new-version codes.
        PreferencesHelper.remove(app, PreferencesHelper.MODULE_EXTRACTINFO, "current");
        // Both stored times are cleared so the second report passes the fifteen-minute window.
        PreferencesHelper.remove(app, PreferencesHelper.MODULE_CRASH, "last_report_time");
        SdkTestSupport.setStatic(LBSdkCrashReportService.class, "sLastReportTime", 0L);
        // startId 2 is a second start of the same service instance.
        service.startCommand(0, 2);
        List<CrashLogServer.Upload> uploads = server.awaitUploads(2, WAIT);
        service.destroy();
        assertEquals(2, uploads.size());
        assertEquals("2", uploads.get(1).query.get("type"));
        assertFalse(uploads.get(1).query.containsKey("uvc"));
    }

    @Test
    public void uploadConnectionsTakeOnlyACertificateThatNamesTheirHost() throws Exception {
        SSLContext tls = SdkTestSupport.tls(new File(tmp.getRoot(), "tls.p12"), "dns:localhost");
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // With the test's context as default, the certificate chain is accepted, leaving only the
        // host name check to fail. The finally block restores the previous factory for other
        // tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            int port = https.getAddress().getPort();
            URL named = new URL("https://localhost:" + port + "/");
            assertEquals(200, LBSdkCrashReportService.returnConn(named, app).getResponseCode());
            // the same server by its address, which its certificate does not name
            HttpURLConnection other = LBSdkCrashReportService.returnConn(new URL("https://127.0.0.1:" + port + "/"), app);
            assertThrows(IOException.class, other::getResponseCode);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            https.stop(0);
        }
    }

    @Test
    public void noHandlerWithoutTheReportServiceOrInItsProcess() throws Exception {
        playProcess(BUGREPORT);
        LBSdkCrashHandlerManager.getInstance().init(app);
        // In the report process, init installs no handler at all.
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(Thread.currentThread().getUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);

        playProcess(MAIN);
        // With the report service gone from the package, init installs nothing in the main process
        // either.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, LBSdkCrashReportService.class));
        LBSdkCrashHandlerManager.getInstance().init(app);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(Thread.currentThread().getUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);
    }

    /**
     * Runs on the worker thread. It records its own line before throwing so that throwLineNumber
     * can be checked.
     */
    private static void crash() {
        IllegalStateException e = new IllegalStateException("boom");
        sCrashLine = e.getStackTrace()[0].getLineNumber();
        throw e;
    }

    /** A report as the handler sends it from the main process. */
    private static Intent crashIntent() {
        return new Intent(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_SERVICE_ACTION)
                .putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_PROCESSNAME, MAIN)
                .putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_REPORT,
                        new LBSdkCrashInfo(new IllegalStateException("boom")));
    }

    /**
     * Runs the thread to its uncaught exception. The handler ends the process with System.exit,
     * which the test JVM refuses meanwhile (the exit code is returned, -1 when none was asked).
     */
    private static int crashRefusingExit(Thread thread) throws InterruptedException {
        // A one-element array lets the anonymous SecurityManager pass the status back.
        final int[] exit = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Every permission is allowed except exit. The thrown SecurityException ends the handler's
        // exit instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status + " refused");
            }
        });
        try {
            thread.start();
            // The join is bounded so a handler that hangs fails the test instead of hanging it.
            thread.join(WAIT);
        } finally {
            System.setSecurityManager(previous);
        }
        return exit[0];
    }

    /**
     * Starts a process named as the platform names an app process (argv[0], read back through
     * /proc/<pid>/cmdline) and makes it the current one.
     */
    private int playProcess(String name) throws Exception {
        // exec -a sets argv[0] to the name, which /proc/<pid>/cmdline then shows; sleep keeps the
        // process alive. The name must hold no single quote.
        Process process = new ProcessBuilder("bash", "-c", "exec -a '" + name + "' sleep 300").start();
        mProcesses.add(process);
        int pid = (int) process.pid();
        long end = System.currentTimeMillis() + WAIT;
        // Right after start the cmdline may still show bash's arguments, so this polls until the
        // name appears. After WAIT it gives up and uses the pid anyway.
        while (!name.equals(LBSdkCrashHandlerManager.getProcessName(pid)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // From here the SDK takes this pid, and so this name, as its own process.
        ShadowProcess.setPid(pid);
        return pid;
    }

    /** The new version's archive: versionCode 200, LEBIAN_VERCODE 201, versionName 2.0. */
    private File newVersionApk() throws Exception {
        return EngineFixture.apk(app, new File(tmp.newFolder("newversion"), "base.apk"),
                "android:versionCode=\"200\" android:versionName=\"2.0\"",
                "<meta-data android:name=\"LEBIAN_VERCODE\" android:value=\"201\"/>");
    }

    private static void assertContains(String text, String part) {
        assertTrue("missing \"" + part + "\" in:\n" + text, text.contains(part));
    }
}
