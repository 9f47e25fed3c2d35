/*
 * Keeps the application settings in one static Properties object backed by k2sign.properties under
 * the user's home directory. init loads the file or, when loading fails, fills defaults and tries
 * to save them; init, reLoadProperty and a save that does not throw also recompute the maximum
 * file size in bytes. One lock guards file reads and writes, but callers never wait for it: a busy
 * lock makes load or save report false. Getters read the in-memory values, turning Y flags into
 * booleans and unparsable numbers into fixed defaults.
 */
package kz.obmerex.k2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kz.obmerex.k2.osgi.BundleLog;

public class PropertyUtil {
    /**
     * Taken with tryLock only, so a concurrent load or save skips instead of blocking.
     */
    private static Lock lock = new ReentrantLock();
    private static Properties properties = new Properties();

    private static final String PROPERTY_FILE_NAME = "k2sign.properties";
    private static final String YES = "Y";
    /**
     * In bytes; stays -1 until init, reLoadProperty or saveProperty has run.
     */
    private static long maxFileSize = -1;
    private static String DIR_NAME = "config";

    public static void init() {
        // Any failure, including a busy lock, leads to defaults being set and a save being
        // attempted.
        if (!loadProperty()) {
            setDefaultProperty();
        }
        setMaxFileSize();
    }

    public static void reLoadProperty() {
        // Properties.load adds to the current map, so keys removed from the file keep their old
        // in-memory values; the load result is ignored.
        loadProperty();
        setMaxFileSize();
    }

    public static boolean loadProperty() {
        log("Load property");
        InputStream is = null;
        if (lock.tryLock()) {
            try {
                File file = new File(getUserDataDirectory(), PROPERTY_FILE_NAME);
                is = new FileInputStream(file);
                if (is == null) {
                    return false;
                }
                properties.load(is);
                return true;
            } catch (IOException e) {
                logError("property file not found : " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logError("File close error : " + e.getMessage());
                    }
                }
                lock.unlock();
            }
        }
        // Reached after an I/O error or when another thread holds the lock.
        return false;
    }

    public static boolean saveProperty() {
        OutputStream os = null;
        boolean locked = false;
        try {
            if (lock.tryLock()) {
                locked = true;
                File dir = new File(getUserDataDirectory());
                // Creates the whole directory chain on first save.
                if (!dir.exists())
                    dir.mkdirs();
                File file = new File(getUserDataDirectory(), PROPERTY_FILE_NAME);
                os = new FileOutputStream(file);
                properties.store(os, null);
            }
        } catch (Exception e) {
            logError("File save error : " + e.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    logError("output stream close error : " + e.getMessage());
                }
            }
            if (locked) {
                lock.unlock();
            }
        }
        setMaxFileSize();
        // False when the lock was busy, even though nothing failed; the size is recomputed on that
        // path too.
        return locked;
    }

    private static void setDefaultProperty() {
        log("property file not found? set default parameters");
        properties.setProperty("auth_login", "");
        properties.setProperty("allow_adresses", "https://dev.signvendor.example,http://127.0.0.1:8000");
        properties.setProperty("use_ntlm", "N");
        properties.setProperty("use_auth", "N");
        properties.setProperty("auth_pass", "");
        properties.setProperty("max_file_size", "20");
        properties.setProperty("proxy_host", "");
        properties.setProperty("use_proxy", "N");
        properties.setProperty("proxy_port", "");
        // cert_count and max_file_size here match the fallbacks used below when parsing fails.
        properties.setProperty("cert_count", "5");
        properties.setProperty("useHttp", "N");
        properties.setProperty("lang", "ru");
        properties.setProperty("tsa_URL", "http://tsp.pki.gov.kz");
        saveProperty();
    }

    /**
     * -1, as for a URL without a port, when no port is set.
     */
    public static int getPort() {
        try {
            // Integer.parseInt throws NumberFormatException for null too, so a missing key also
            // gives -1.
            return Integer.parseInt(getProperties().getProperty("port"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getCertCount() {
        int count = 5;
        try {
            count = Integer.parseInt(getProperties().getProperty("cert_count"));
        } catch (NumberFormatException e) {
            count = 5;
        }
        return count;
    }

    public static String getProxyPort() {
        return getProperties().getProperty("proxy_port");
    }

    public static String getProxyHost() {
        return getProperties().getProperty("proxy_host");
    }

    public static Boolean useProxy() {
        String useProxy = getProperties().getProperty("use_proxy");
        // Case is ignored, so y and Y both count; any other value, or none, gives false.
        if (useProxy != null && PropertyUtil.YES.equalsIgnoreCase(useProxy)) {
            return true;
        }
        return false;
    }

    public static Boolean useAuth() {
        String useAuth = getProperties().getProperty("use_auth");
        if (useAuth != null && PropertyUtil.YES.equalsIgnoreCase(useAuth)) {
            return true;
        }
        return false;
    }

    public static Boolean useNTLM() {
        String useNTLM = getProperties().getProperty("use_ntlm");
        if (useNTLM != null && PropertyUtil.YES.equalsIgnoreCase(useNTLM)) {
            return true;
        }
        return false;
    }

    public static String getAuthLogin() {
        return getProperties().getProperty("auth_login");
    }

    public static String getAuthPassword() {
        return getProperties().getProperty("auth_pass");
    }

    public static boolean useHttp() {
        String useHttp = getProperties().getProperty("useHttp");
        if (useHttp != null && PropertyUtil.YES.equalsIgnoreCase(useHttp))
            return true;
        return false;
    }

    public static String getAllowAddresses() {
        return getProperties().getProperty("allow_adresses");
    }

    private static void setMaxFileSize() {
        try {
            // Long.parseLong throws NumberFormatException on null, so a missing key falls back to
            // 20 like a bad value.
            maxFileSize = Long.parseLong((String) getProperties().get("max_file_size"));
        } catch (NumberFormatException e) {
            maxFileSize = 20;
        }
        // The setting is in megabytes: 20 becomes 20 × 1048576 = 20971520 bytes.
        maxFileSize *= 1048576L;
    }

    public static long getMaxFileSize() {
        return maxFileSize;
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String get(String name) {
        return properties.getProperty(name);
    }

    public static String getUserDataDirectory() {
        // For a home of /home/u this gives /home/u/.NURSign/config, using the platform separator.
        return System.getProperty("user.home") + File.separator + ".NURSign" + File.separator + PropertyUtil.DIR_NAME;
    }

    private static void log(String message) {
        BundleLog.LOG.info(message);
    }

    private static void logError(String message) {
        BundleLog.LOG.error(message, null);
    }

    public static Boolean useFirstCertificate() {
        String useFirstCertificate = properties.getProperty("use_first_certificate");
        // Unlike the other flags this one is case-sensitive: only an exact Y enables it.
        if ("Y".equals(useFirstCertificate))
            return true;
        return false;
    }
}
