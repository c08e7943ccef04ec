/*
 * Sends HTTP and HTTPS GET and JSON POST requests and returns the status code and body as an
 * HttpResult, and also answers questions about the device's current network. The two req entry
 * points derive a certificate name from the url and hand off to the plain or TLS variants by
 * scheme. A failed plain request whose error mentions cleartext is retried once over https with a
 * rewritten host. Other failures are retried against a url root fetched by reflection when the
 * caller passes oldUrl. The TLS mode and game area are read from the GlobalSettings service on
 * every call, so changes to those settings take effect on the next request.
 */
package com.zaltatec.sdk.common.http;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.zaltatec.sdk.common.app.ServiceModule;
import com.zaltatec.sdk.common.http.ssl.CaTLSSocketFactory;
import com.zaltatec.sdk.common.ini.GlobalSettings;
import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.common.reflect.Reflector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Runs as a ServiceModule, so getService and getContext come from the module framework and must be
 * available before any request method is called.
 */
public class NetworkDriver extends ServiceModule {

    public final static String SERVICE_NAME = "NetworkDriver";
    public final static String TAG = "NetworkUtil";

    /**
     * Values returned by GlobalSettings.getUseHttpOrHttps; only HTTPS_SELF changes behaviour here,
     * and HTTP and HTTPS_CA both take the platform-default TLS path.
     */
    public final static int HTTP = 0;
    public final static int HTTPS_SELF = 1;
    public final static int HTTPS_CA = 2;

    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";

    /**
     * Host suffixes swapped by convertToHttpsUrl and checked by returnConn; the OVS and
     * split-package constants are not read anywhere in this class.
     */
    public static final String DEFAULT_HTTP_DOMAIN = ".update-http.example";
    public static final String DEFAULT_HTTP_DOMAIN_OVS = ".update-ovs.example";
    public static final String DEFAULT_HTTPS_DOMAIN = ".update-https.example";
    public static final String DEFAULT_HTTPS_DOMAIN_FENBAO = ".split-package.example";
    public static final String DEFAULT_DOMAIN_TW = "tw-api.update-ovs.example";
    public static final String DEFAULT_HTTPS_DOMAIN_TW = "tw-secure.update-ovs.example";

    /**
     * Shorthand for a request with no fallback root, so a failure other than cleartext returns the
     * -1 result without retrying.
     */
    public HttpResult req(String url, Context context) {
        return req(null, null, url, context);
    }

    /**
     * @param oldUrl  url root that is replaced by a fresh one when the request fails
     * @param urlType type of the replacement url root, "r" when null
     * @param url     absolute request url
     * @param context
     */
    public HttpResult req(String oldUrl, String urlType, String url, Context context) {
        String certificateName = "";
        int index = url.indexOf(".") + 1;
        if (url.contains("aishengji")) {
            certificateName = "aishengji";
        } else {
            certificateName = url.substring(index, index + 4);
        }
        if (url.startsWith(HTTPS_PROTOCOL)) {
            return reqHttps(oldUrl, urlType, url, context, certificateName);
        } else {
            return reqHttp(oldUrl, urlType, url, context, certificateName);
        }
    }

    public HttpResult reqPost(String url, JSONObject params, Context context) {
        return reqPost(null, null, url, params, context);
    }

    /**
     * Same certificate-name rule and scheme dispatch as req, but sends params as a JSON body.
     */
    public HttpResult reqPost(String oldUrl, String urlType, String url, JSONObject params, Context context) {
        String certificateName = "";
        int index = url.indexOf(".") + 1;
        if (url.contains("aishengji")) {
            certificateName = "aishengji";
        } else {
            certificateName = url.substring(index, index + 4);
        }
        Xlog.i(TAG, "reqPost \uff0curl=%s", url);
        if (url.startsWith(HTTPS_PROTOCOL)) {
            return reqHttpsPost(oldUrl, urlType, url, context, params,certificateName);
        } else {
            return reqHttpPost(oldUrl, urlType, url, context, params,certificateName);
        }
    }

    public HttpResult reqHttp(String url, Context context, String certificateName) {
        return reqHttp(null, null, url, context, certificateName);
    }

    /**
     * The code stays -1 when no response line was read, and the body is filled only for status
     * 200; other statuses return their code with the response left as new HttpResult holds it.
     */
    public HttpResult reqHttp(String oldUrl, String urlType, String url, Context context, String certificateName) {
        HttpResult result = new HttpResult();
        result.code = -1;
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(url);
            // For an https url the cast still succeeds, but no custom socket factory or verifier
            // is set on this path.
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);

            result.code = urlConnection.getResponseCode();
            Xlog.i(TAG, "responseCode=%d, url=%s", result.code, requestUrl);
            if (result.code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                // Decodes with the platform default charset, not the server's declared one.
                result.response = new String(byteArrayOutputStream.toByteArray());
                Xlog.i(TAG, "response=%s", result.response);
                inputStream.close();
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            Xlog.i(TAG, "url=%s, e=%s", url, e.toString());
            // Matching on the lowercased exception text catches platform errors that refuse
            // cleartext traffic, whatever their exact wording.
            String eMsg = e.toString().toLowerCase();
            if (eMsg.contains("cleartext")) {
                String httpsUrl = convertToHttpsUrl(context, url);
                Xlog.i(TAG, "reqHttp: change url to https");
                // Goes through the three-argument reqHttps, so oldUrl is dropped and the https
                // attempt gets no further root fallback.
                result = reqHttps(httpsUrl, context, certificateName);
            } else {
                Xlog.e(TAG, e);
                // The retry passes no oldUrl, so a second ordinary failure ends the chain instead
                // of looping; that retry can still take the cleartext branch once.
                if (null != oldUrl) {
                    String newHttpUrl = convertToNewUrl(oldUrl, urlType, url);
                    result = reqHttp(newHttpUrl, context, certificateName);
                }
            }
        } finally {
            // Runs after every path, including after a nested retry has already returned its own
            // result.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public HttpResult reqHttpPost(String url, Context context, JSONObject params, String certificateName) {
        return reqHttpPost(null, null, url, context, params, certificateName);
    }

    /**
     * Same flow and fallbacks as reqHttp, but writes params as a UTF-8-labelled JSON body before
     * reading the status.
     */
    public HttpResult reqHttpPost(String oldUrl, String urlType, String url, Context context, JSONObject params, String certificateName) {
        HttpResult result = new HttpResult();
        result.code = -1;
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // getBytes uses the platform default charset while the header declares UTF-8; a null
            // params throws here and is handled by the catch below.
            byte[] bytes = params.toString().getBytes();
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("accept", "application/json");
            OutputStream os = urlConnection.getOutputStream();
            os.write(bytes, 0, bytes.length);
            os.flush();

            // Reading the status sends the body written above; the output stream must be written
            // before this call.
            result.code = urlConnection.getResponseCode();
            Xlog.i(TAG, "responseCode=%d, url=%s", result.code, requestUrl);
            if (result.code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                result.response = new String(byteArrayOutputStream.toByteArray());
                Xlog.i(TAG, "response=%s", result.response);
                inputStream.close();
                byteArrayOutputStream.close();
                os.close();
            }
        } catch (Exception e) {
            Xlog.i(TAG, "url=%s", url);
            String eMsg = e.toString().toLowerCase();
            if (eMsg.contains("cleartext")) {
                String httpsUrl = convertToHttpsUrl(context, url);
                Xlog.i(TAG, "reqHttp: change url to https");
                result = reqHttpsPost(httpsUrl, context, params, certificateName);
            } else {
                Xlog.e(TAG, e);
                if (null != oldUrl) {
                    String newHttpUrl = convertToNewUrl(oldUrl, urlType, url);
                    result = reqHttpPost(newHttpUrl, context, params, certificateName);
                }
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    private String convertToHttpsUrl(Context context, String url) {
        // Hosts matching neither suffix keep their name and only switch scheme.
        int gameArea = ((GlobalSettings) this.getService("GlobalSettings")).getGameArea();
        if (gameArea == 2) {
            return url.replace(HTTP_PROTOCOL, HTTPS_PROTOCOL).replace(DEFAULT_DOMAIN_TW, DEFAULT_HTTPS_DOMAIN_TW);
        } else {
            return url.replace(HTTP_PROTOCOL, HTTPS_PROTOCOL).replace(DEFAULT_HTTP_DOMAIN, DEFAULT_HTTPS_DOMAIN);
        }
    }

    public HttpResult reqHttps(String url, Context context, String certificateName) {
        return reqHttps(null, null, url, context, certificateName);
    }

    /**
     * The code stays -1 until a status is read, and certificate setup failures land in the same
     * catch as network errors, so they also trigger the oldUrl fallback.
     */
    public HttpResult reqHttps(String oldUrl, String urlType, String url, Context context, String certificateName) {
        HttpResult result = new HttpResult();
        result.code = -1;
        HttpsURLConnection urlConnection = null;

        try {
            URL requestUrl;
            // Mode 1 uses the certificate bundled for certificateName and the request-host
            // verifier. Any other value uses the platform defaults.
            if (getUseHttpOrHttps() == HTTPS_SELF) {
                // getSSL returns null on any failure, and the exception thrown here routes that
                // case into the retry logic below.
                SSLContext sslContext = getSSL(context, certificateName);
                if (sslContext == null)
                    throw new RuntimeException("Self Certificate Error");
                requestUrl = new URL(url);
                urlConnection = (HttpsURLConnection) requestUrl.openConnection();
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                // The verifier is bound to the host parsed from this url, so a retry with a new
                // root gets its own verifier.
                urlConnection.setHostnameVerifier(getTrustedVerifier(requestUrl.getHost()));
            } else {
                requestUrl = new URL(url);
                urlConnection = (HttpsURLConnection) requestUrl.openConnection();
                // Below Lollipop the default path still swaps in CaTLSSocketFactory, whose
                // behaviour is defined outside this class.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    urlConnection.setSSLSocketFactory(new CaTLSSocketFactory());
                }
            }

            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);

            result.code = urlConnection.getResponseCode();
            Xlog.i(TAG, "responseCode=%d, url=%s", result.code, requestUrl);

            if (result.code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                int len = -1;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                result.response = new String(byteArrayOutputStream.toByteArray());
                Xlog.i(TAG, "response=%s", result.response);
                inputStream.close();
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            Xlog.i(TAG, "url=%s", url);
            Xlog.e(TAG, e);
            // As in reqHttp, the retry runs with a null oldUrl, so at most one alternate root is
            // tried.
            if (null != oldUrl) {
                String newHttpsUrl = convertToNewUrl(oldUrl, urlType, url);
                result = reqHttps(newHttpsUrl, context, certificateName);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public HttpResult reqHttpsPost(String url, Context context, JSONObject params, String certificateName) {
        return reqHttpsPost(null, null, url, context, params, certificateName);
    }

    /**
     * Mirrors reqHttps for POST; on the default TLS path no socket factory is set, whatever the
     * SDK level.
     */
    public HttpResult reqHttpsPost(String oldUrl, String urlType, String url, Context context, JSONObject params, String certificateName) {
        HttpResult result = new HttpResult();
        result.code = -1;
        HttpsURLConnection urlConnection = null;
        try {
            URL requestUrl;
            if (getUseHttpOrHttps() == HTTPS_SELF) {
                SSLContext sslContext = getSSL(context, certificateName);
                if (sslContext == null)
                    throw new RuntimeException("Self Certificate Error");
                requestUrl = new URL(url);
                urlConnection = (HttpsURLConnection) requestUrl.openConnection();
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.setHostnameVerifier(getTrustedVerifier(requestUrl.getHost()));
            } else {
                requestUrl = new URL(url);
                urlConnection = (HttpsURLConnection) requestUrl.openConnection();
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Charset", "UTF-8");
            byte[] bytes = params.toString().getBytes();
            // Content-Length is the encoded byte count, not the character count, so multi-byte
            // characters in params are counted correctly.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = urlConnection.getOutputStream();
            os.write(bytes, 0, bytes.length);
            os.flush();

            result.code = urlConnection.getResponseCode();
            Xlog.i(TAG, "responseCode=%d, url=%s", result.code, requestUrl);
            if (result.code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                result.response = new String(byteArrayOutputStream.toByteArray());
                Xlog.i(TAG, "response=%s", result.response);
                inputStream.close();
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            Xlog.i(TAG, "url=%s", url);
            Xlog.e(TAG, e);
            if (null != oldUrl) {
                String newHttpsUrl = convertToNewUrl(oldUrl, urlType, url);
                result = reqHttpsPost(newHttpsUrl, context, params, certificateName);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    private String convertToNewUrl(String oldUrl, String urlType, String url) {
        Context context = this.getContext();
        Reflector baseUtil = new Reflector("com.zaltatec.sdk.base.BaseUtil", context);
        Object baseUtilInstance = baseUtil.invoke("getInstance", new Class[]{Context.class}, new Object[]{context});
        baseUtil.invoke(baseUtilInstance, "checkDomain");
        // A null urlType becomes "r", matching the documented default of req.
        String realType = urlType == null ? "r" : urlType;
        return url.replace(oldUrl, (String) baseUtil.invoke(baseUtilInstance, "getUrlRoot", new Class[]{String.class}, new Object[]{realType}));
    }

    @Override
    public void postInitialize() {
        super.postInitialize();
    }

    /**
     * The returned verifier accepts a session only when the platform's verifier finds the request
     * host in the server's certificate.
     */
    private static HostnameVerifier getTrustedVerifier(final String reqhost) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(reqhost, session);
            }
        };
    }

    /**
     * Below Lollipop, the first https url whose host lacks ".update-https.example" replaces the
     * process-wide default SSL socket factory, which affects every HttpsURLConnection opened
     * later. The instanceof check stops repeated replacement.
     */
    public HttpURLConnection returnConn(URL url, Context context) throws IOException {
        if (url.getProtocol().startsWith("https") && !url.getHost().contains(".update-https.example") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof CaTLSSocketFactory)) {
            Xlog.d(TAG, HttpsURLConnection.getDefaultSSLSocketFactory().getClass().toString());
            HttpsURLConnection.setDefaultSSLSocketFactory(new CaTLSSocketFactory());
        }
        // The connection is only opened, not connected, so the caller can still set the method,
        // timeouts and headers.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (url.getProtocol().startsWith("https")) {
            return getConnection(conn, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        }
        return conn;
    }

    /**
     * Configures an https connection with the platform default hostname verifier and, when
     * preLollipop is true, its own CaTLSSocketFactory; plain http connections are returned
     * unchanged.
     */
    private HttpURLConnection getConnection(HttpURLConnection conn, boolean preLollipop) {
        if (conn instanceof HttpsURLConnection) {
            if (preLollipop) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new CaTLSSocketFactory());
            }
            ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        return conn;
    }

    // Builds a TLS context that trusts only the XOR-obfuscated certificate bundled in the assets.
    private static SSLContext getSSL(Context context, String certificateName) {
        // Any failure (missing asset, unparsable certificate, missing provider) is logged, and
        // null is returned.
        SSLContext sslContext = null;
        try {
            CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
            AssetManager assetManager = context
                    .getAssets();
            // The asset path is "lebian/crt/<certificateName>.bin". Its bytes are passed through
            // xorEncode before being parsed as X.509.
            InputStream inputstream = byteArrayToInputStream(xorEncode(inputStreamToByteArray(assetManager.open("lebian/crt" + File.separator
                    + certificateName + ".bin"))));

            // Parses one certificate from the transformed bytes; extra certificates in the asset
            // are ignored.
            Certificate ca = cerFactory.generateCertificate(inputstream);
            inputstream.close();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory store instead of reading one from a
            // file.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // The store holds only a certificate entry, so these key managers have no private key
            // to present as a client certificate.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, null);
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            // The trust managers built from this store accept only server chains that lead to the
            // single "ca" entry.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Requires the "AndroidOpenSSL" provider by name; if it is absent, getInstance throws
            // and the method returns null.
            sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");

            sslContext.init(keyManagers, trustManagers, null);
        } catch (Exception e) {
            Xlog.e(TAG, e);
        }
        return sslContext;
    }

    /**
     * Wraps req in a map with "code" (boxed int) and "response" for callers that want plain keys;
     * it has the same certificate-name and fallback-free behaviour as req.
     */
    public HashMap<String, Object> reqUrl(String urlStr, Context context) {
        HashMap<String, Object> hashmap = new HashMap<String, Object>();
        HttpResult result = req(urlStr, context);
        hashmap.put("code", result.code);
        hashmap.put("response", result.response);
        return hashmap;
    }

    /**
     * Returns null when there is no active network or the lookup throws; a null
     * ConnectivityManager also ends here, because the resulting NullPointerException is caught.
     */
    private static NetworkInfo getCurrentNetworkInfo(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        try {
            info = connMgr.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Ethernet counts as wifi here, so a wired connection returns true.
     */
    public boolean isWifi(Context context) {
        NetworkInfo info = getCurrentNetworkInfo(context);
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isConnected(Context context) {
        NetworkInfo info = getCurrentNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Concatenates type and subtype names, e.g. "MOBILE" and "LTE" give "MOBILELTE", while wifi
     * usually has an empty subtype and gives "WIFI"; it returns "" when there is no network.
     */
    public String getNetType(Context context) {
        String netType = "";
        try {
            NetworkInfo info = getCurrentNetworkInfo(context);
            if (info != null) {
                netType = info.getTypeName() + info.getSubtypeName();
            }
        } catch (Exception e) {
            Xlog.v(TAG, e);
        }

        return netType;
    }

    /**
     * Returns the ConnectivityManager type constant, or -1 when there is no active network or the
     * lookup fails.
     */
    public int getCurrNetType(Context context) {
        int currNetType = -1;
        try {
            NetworkInfo info = getCurrentNetworkInfo(context);
            if (info != null) {
                currNetType = info.getType();
            }
        } catch (Exception e) {
            Xlog.v(TAG, e);
        }
        return currNetType;
    }

    /**
     * Same rule as isWifi(Context) for an already fetched NetworkInfo.
     */
    public boolean isWifi(NetworkInfo info) {
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * No subtype is checked, so any mobile connection, whatever its generation, returns true.
     */
    public boolean is4G(NetworkInfo info) {
        return isMobile(info);
    }

    /**
     * Connection state is not checked, and every non-null type other than wifi and ethernet counts
     * as mobile, e.g. Bluetooth or VPN.
     */
    public boolean isMobile(NetworkInfo info) {
        return info != null && !(info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Calls WifiInfo.getMeteredHint by reflection because it is not public API; below Jelly Bean,
     * or when the reflective call fails, it returns false.
     */
    public boolean getMeteredHint(WifiInfo wifiInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method getMeteredHintMethod = WifiInfo.class.getMethod("getMeteredHint");
                getMeteredHintMethod.setAccessible(true);
                return (Boolean) getMeteredHintMethod.invoke(wifiInfo);
            } catch (NoSuchMethodException e) {
                Xlog.e(TAG, e);
            } catch (InvocationTargetException e) {
                Xlog.e(TAG, e);
            } catch (IllegalAccessException e) {
                Xlog.e(TAG, e);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Read on every call, so a change in GlobalSettings affects the next request without
     * reinitialising this module.
     */
    private int getUseHttpOrHttps() {
        return ((GlobalSettings) this.getService("GlobalSettings")).getUseHttpOrHttps();
    }

    /**
     * Each byte is XORed with the key byte at i modulo the key length, so output length equals
     * input length, and applying it twice restores the input.
     */
    private static byte[] xorEncode(byte[] org) {
        byte[] secret = new byte[]{(byte) 'K', (byte) 'E', (byte) 'Y'};
        byte[] b = new byte[org.length];
        for (int i = 0; i < org.length; ++i) {
            b[i] = (byte) (org[i] ^ secret[i % secret.length]);
        }
        return b;
    }

    /**
     * Reads until end of stream in 4 KB chunks and returns exactly the bytes read; an empty stream
     * gives an empty array.
     */
    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = is.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Lets getSSL feed the transformed bytes to CertificateFactory, which reads certificates from
     * a stream.
     */
    private static InputStream byteArrayToInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
