package com.zaltatec.sdk;

import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Static singletons outlive a test in Robolectric's sandbox: tests that need a fresh start reset
 * them here.
 */
public final class SdkTestSupport {
    /**
     * Pairs of class name and static field name, each set to null by resetSingletons. If a class
     * or field here is renamed, Class.forName or getDeclaredField throws, and every test that
     * resets fails in setUp.
     */
    private static final String[][] SINGLETONS = {
            {"com.zaltatec.sdk.must.LBSdkHelper", "sHelper"},
            {"com.zaltatec.sdk.must.LBSdkHelper", "sMustModule"},
            {"com.zaltatec.sdk.must.PluginManagerWrapper", "sInstance"},
            {"com.zaltatec.sdk.must.base.SdkManager", "instance"},
            {"com.zaltatec.sdk.must.base.VersionManager", "instance"},
            {"com.zaltatec.sdk.must.base.OverlayManager", "instance"},
            {"com.zaltatec.sdk.must.base.BaseUtil", "instance"},
            {"com.zaltatec.sdk.must.base.Launcher", "sLauncher"},
            {"com.zaltatec.sdk.debug.LBSdkCrashHandlerManager", "instance"},
            {"com.zaltatec.sdk.must.utils.HackUtil", "sOurClassLoader"},
            {"com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef", "sActivityThread"},
    };

    private SdkTestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            setStatic(Class.forName(singleton[0]), singleton[1], null);
        }
        // The log level and the default uncaught handler are process-wide too. Without this, what
        // one test installs would stay in place for the next.
        Xlog.setDebugLevel(Xlog.DEFAULT_LOG_LEVEL);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * setAccessible lets this reach private fields. A static final field still cannot be set:
     * Field.set throws IllegalAccessException.
     */
    public static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A TLS context for a test server: a key pair made by the JDK's keytool into store, whose
     * certificate names san (e.g. "ip:127.0.0.1"), and trust in that certificate alone.
     */
    public static SSLContext tls(File store, String san) throws Exception {
        // The store file must not already hold the alias "server", or keytool fails. It writes the
        // store in its default type, which is read back below as PKCS12.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "server",
                "-dname", "CN=sdk test", "-ext", "san=" + san).redirectErrorStream(true).start();
        // Drain the merged output before waiting. A full pipe could block keytool, and then
        // waitFor would never return.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the same store, so this self-signed certificate is the only one
        // accepted.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }
}
