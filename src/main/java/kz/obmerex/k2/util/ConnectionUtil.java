/*
 * Opens HTTP and HTTPS connections to addresses on an allow list, applying proxy and login
 * settings copied from PropertyUtil into static fields. init must run after PropertyUtil has
 * loaded and before any connection is requested; otherwise the connection getters throw
 * IllegalStateException. getUrlConnection first checks the URL against the allow_adresses setting,
 * then picks the HTTPS or plain HTTP path by protocol. Proxy settings are applied as JVM-wide
 * system properties and, on the HTTPS path, the login as the default Authenticator, so they affect
 * every later connection in the process.
 */
package kz.obmerex.k2.util;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.osgi.BundleLog;

public class ConnectionUtil {
    /**
     * Snapshot of the proxy and login settings taken by reInit; later property changes reach these
     * fields only after init is called again.
     */
    private static String host, port, userName, userPassword;
    private static boolean isNTLM = false;
    /**
     * Set by reInit; both connection getters refuse to work while it is false.
     */
    private static boolean isConfigured = false;
    private static boolean useProxy = false;

    public static void init() {
        reInit();
    }

    private static void reInit() {
        host = PropertyUtil.getProxyHost();
        port = PropertyUtil.getProxyPort();
        userName = PropertyUtil.getAuthLogin();
        userPassword = PropertyUtil.getAuthPassword();
        isNTLM = PropertyUtil.useNTLM();
        isConfigured = true;
        useProxy = PropertyUtil.useProxy();
        // The proxy is logged here, and applied later, only when use_proxy is Y and a non-empty
        // host is set.
        if (useProxy && host != null && !host.isEmpty()) {
            BundleLog.LOG.info("Используем прокси" + "\nhost = " + host + "\nport = " + port);
        }
        if (isNTLM) {
            BundleLog.LOG.info("Используется NTLM");
        }
    }

    private static HttpURLConnection getHttpUrlConnection(URL url) throws IOException {
        if (!isConfigured) {
            throw new IllegalStateException("ConnectionUtil is not configured");
        }
        HttpURLConnection connection = null;
        // In NTLM mode no proxy properties are set here, and the connection is prepared for a GET
        // that both sends and reads.
        if (isNTLM) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
        } else {
            if (useProxy && host != null && !host.isEmpty()) {
                setWebProxy(host, port);
            }
            connection = (HttpURLConnection) url.openConnection();
        }
        return connection;
    }

    public static HttpURLConnection getUrlConnection(URL url) throws NoSuchAlgorithmException, KeyManagementException, IOException, K2SignException {
        HttpURLConnection urlConnect = null;
        // Throws K2SignException before any connection is opened if the URL is not on the allow
        // list.
        checkUrl(url);
        String protocol = url.getProtocol();
        // Any protocol other than https, case ignored, takes the plain HTTP path.
        if (protocol.equalsIgnoreCase("https")) {
            urlConnect = getHttpsUrlConnection(url);
        } else {
            urlConnect = getHttpUrlConnection(url);
        }
        return urlConnect;
    }

    /**
     * Only the sites in the allow_adresses setting (comma-separated base addresses) may be reached:
     * the same protocol, host and port.
     */
    private static Boolean checkUrl(URL url) throws K2SignException {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        // A missing setting becomes an empty string, so the loop still runs once. Entries are
        // trimmed, so spaces after commas are allowed, and a malformed entry is logged and skipped
        // rather than ending the check.
        for (String address : Objects.toString(PropertyUtil.getAllowAddresses(), "").split(",")) {
            try {
                URL allowed = new URL(address.trim());
                if (allowed.getProtocol().equalsIgnoreCase(url.getProtocol())
                        && allowed.getHost().equalsIgnoreCase(url.getHost())
                        && (allowed.getPort() == -1 ? allowed.getDefaultPort() : allowed.getPort()) == port) {
                    return true;
                }
            } catch (MalformedURLException e) {
                BundleLog.LOG.error("Wrong address in allow_adresses: " + address, e);
            }
        }
        // Reached only when no entry matched; this method never returns false.
        throw new K2SignException(K2SignException.ExceptionTypes.NOT_VALID_URL);
    }

    public static Boolean checkUrl(String url) {
        List<String> validHosts = Arrays.asList(".gov.kz", ".signvendor.example");
        for (String s : validHosts) {
            if (url.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    public static HttpsURLConnection getHttpsUrlConnection(URL url)
            throws NoSuchAlgorithmException, KeyManagementException, IOException {
        if (!isConfigured) {
            throw new IllegalStateException("ConnectionUtil not configured");
        }
        // Null key and trust managers select the defaults; the context becomes the default socket
        // factory for every later HttpsURLConnection in the JVM.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection connection = null;
        // Installed before the connection is opened so the default Authenticator is in place when
        // a server or proxy asks for credentials.
        setAuth();
        if (isNTLM) {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
        } else {
            if (useProxy && host != null && !host.isEmpty()) {
                setWebProxy(host, port);
            }
            connection = (HttpsURLConnection) url.openConnection();
        }
        return connection;
    }

    /**
     * Sets system properties for both http and https, so the proxy applies to all later
     * connections in the JVM; a null port leaves any earlier port value in place.
     */
    private static void setWebProxy(String hostName, String port) {
        if (hostName != null) {
            System.setProperty("http.proxyHost", hostName);
            System.setProperty("https.proxyHost", hostName);
            if (port != null) {
                System.setProperty("http.proxyPort", port);
                System.setProperty("https.proxyPort", port);
            }
        }
    }

    /**
     * With no login set, any previously installed default Authenticator stays in effect.
     */
    private static void setAuth() {
        if (userName != null && !userName.isEmpty()) {
            Authenticator.setDefault(new MyAuthenticator());
        }
    }

    /**
     * Answers every authentication request, for any host or proxy, with the stored login and
     * password, read from the static fields at request time.
     */
    static class MyAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, userPassword.toCharArray());
        }
    }

}
