package com.zaltatec.sdk.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaltatec.example.ExampleApplication;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.common.http.ssl.CaTLSSocketFactory;
import com.zaltatec.sdk.must.LBSdkHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * NetworkDriver as a service module of the host's module system, against an HTTP server on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class NetworkDriverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String root;
    private NetworkDriver driver;
    private String postedType;

    // "/200" answers with the request body (or "hello"), "/404" with "not here"
    private final HttpHandler handler = exchange -> {
        byte[] body = exchange.getRequestBody().readAllBytes();
        postedType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The path after the slash is the status to send: "/404" answers 404. A path that is not a
        // number makes the handler throw.
        int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
        // The body is echoed only for 200. An empty body answers "hello"; other codes answer "not
        // here".
        byte[] answer = (code != 200 ? "not here" : body.length > 0 ? new String(body) : "hello").getBytes();
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; root is built from the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();

        // Registered on the module system that ExampleApplication already started, and attached to
        // it on registration.
        LBSdkHelper.getApplication().registerServiceModule(NetworkDriver.SERVICE_NAME, new NetworkDriver());
        driver = (NetworkDriver) LBSdkHelper.getApplication().getService(NetworkDriver.SERVICE_NAME);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // ExampleApplication started the SDK in this test's app, so its singletons are reset for
        // the next test.
        SdkTestSupport.resetSingletons();
    }

    @Test
    public void getAndPostGiveCodeAndBody() throws Exception {
        // the late-registered module is attached to the running module system
        assertEquals(context.getPackageName(), driver.getContext().getPackageName());

        HttpResult get = driver.req(root + "/200", context);
        assertEquals(200, get.code);
        assertEquals("hello", get.response);

        JSONObject params = new JSONObject().put("pkg", "com.zaltatec.example").put("ver", 3);
        HttpResult post = driver.reqPost(root + "/200", params, context);
        assertEquals(200, post.code);
        assertEquals(params.toString(), post.response);
        // Over plain HTTP the post carries a charset. The HTTPS post below sends
        // "application/json" without one.
        assertEquals("application/json; charset=UTF-8", postedType);
    }

    @Test
    public void httpsGetAndPostWithThePlatformsTrustSendJson() throws Exception {
        // a key pair for 127.0.0.1, trusted as the platform's default for this test
        SSLContext tls = SdkTestSupport.tls(new File(context.getCacheDir(), "tls.p12"), "ip:127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The driver's HTTPS connections use the default factory, so it now trusts the test
        // certificate. The finally block puts the platform's factory back for other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String secure = "https://127.0.0.1:" + https.getAddress().getPort();
            assertEquals("hello", driver.req(secure + "/200", context).response);
            JSONObject params = new JSONObject().put("pkg", "com.zaltatec.example");
            assertEquals(params.toString(), driver.reqPost(secure + "/200", params, context).response);
            assertEquals("application/json", postedType);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            https.stop(0);
        }
    }

    @Test
    public void caTlsSocketsEnableTlsOneTwoAndLaterOnly() throws Exception {
        // the JDK's own TLS as the platform's: like older devices, it still supports SSLv3, TLSv1
        // and TLSv1.1 (Conscrypt, which Robolectric puts first, is set aside meanwhile)
        Provider conscrypt = Security.getProvider("Conscrypt");
        // indexOf is 0-based and insertProviderAt is 1-based, hence the +1. If Conscrypt is
        // absent, conscrypt is null and nothing is reinserted.
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        Security.removeProvider("Conscrypt");
        // Backlog 1 is enough. The connection is only queued, and no handshake happens, so the
        // protocols are read from a socket that never negotiates.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(jdk.getSocketFactory());
            try (SSLSocket socket = (SSLSocket) new CaTLSSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                // The provider still supports TLSv1. So its absence from the enabled list is the
                // factory's doing.
                assertTrue(Arrays.asList(socket.getSupportedProtocols()).contains("TLSv1"));
                List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
                assertTrue(enabled.toString(), enabled.contains("TLSv1.2"));
                assertFalse(enabled.toString(), enabled.contains("TLSv1") || enabled.contains("TLSv1.1") || enabled.contains("SSLv3"));
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
    }

    @Test
    public void otherStatusGivesCodeOnlyAndFailedConnectionMinusOne() throws Exception {
        HttpResult get = driver.req(root + "/404", context);
        assertEquals(404, get.code);
        assertNull(get.response);
        HttpResult post = driver.reqPost(root + "/404", new JSONObject().put("a", 1), context);
        assertEquals(404, post.code);
        assertNull(post.response);

        server.stop(0);
        // Null so tearDown does not stop the server a second time.
        server = null;
        HttpResult down = driver.req(root + "/200", context);
        // A refused connection gives code -1 with no response, for both GET and POST.
        assertEquals(-1, down.code);
        assertNull(down.response);
        assertEquals(-1, driver.reqPost(root + "/200", new JSONObject(), context).code);
    }

    @Test
    public void networkStateFromThePlatform() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE", true));
        assertTrue(driver.isConnected(context));
        assertFalse(driver.isWifi(context));
        // Type name followed by subtype name: "MOBILE" + "LTE".
        assertEquals("MOBILELTE", driver.getNetType(context));

        // ethernet counts as wifi
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, 0, "ETHERNET", "", true));
        assertTrue(driver.isWifi(context));

        // a wifi network that is not connected is neither connected nor wifi
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "", false));
        assertFalse(driver.isConnected(context));
        assertFalse(driver.isWifi(context));
        // The type is still reported while disconnected. Only the subtype name is empty here.
        assertEquals("WIFI", driver.getNetType(context));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(driver.isConnected(context));
        // No active network gives an empty string, not null.
        assertEquals("", driver.getNetType(context));
    }

    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName, boolean up) {
        // The network is always available; whether it is connected follows up.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, up);
        // the shadow leaves the names unset
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }
}
