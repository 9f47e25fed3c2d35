/*
 * Process-wide static holder for the recent-certificate list, the default password read from
 * properties, and the password prompt. The signing code uses it to choose a certificate. init must
 * run before any other method, because it creates the CertificatesFile that the other methods
 * delegate to.
 */
package kz.obmerex.k2.cert;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.gui.PasswordDialog;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.util.PropertyUtil;

public class CertContainer {

    private static File file;
    private static final String FILE_NAME = "certlocation1.clf";
    private static CertificatesFile certificatesFile;
    private static String defaultPass;
    private static Map<String, String> passwords = new HashMap<>();
    private static CertificateDetail defaultCert;

    /**
     * GUIFabric is initialised here so that the password dialog is available to getPassword.
     */
    public static void init() {
        GUIFabric.init();
        log("INIT certContainer ");
        defaultPass = PropertyUtil.get("cert_pass");
        certificatesFile = new CertificatesFile();
    }

    public static List<CertificateDetail> getCertificateList() {
        return certificatesFile.getCertificateDetailList();
    }

    /**
     * Returns index 0, the earliest-added entry still kept, but only when properties ask for the
     * first certificate and the list is non-empty. Otherwise it returns null, which makes callers
     * show the selection dialog.
     */
    public static CertificateDetail getDefaultCert() {
        if (PropertyUtil.useFirstCertificate() && certificatesFile.getCertificateDetailList().size() > 0) {
            defaultCert = certificatesFile.getCertificateDetailList().get(0);
            if (defaultCert != null) {
                return defaultCert;
            }
        }
        return null;
    }

    public static String getDefaultPass() {
        return defaultPass;
    }

    public static void deleteCertificate(CertificateDetail certificate) {
        passwords.remove(certificate.getSerialNumber());
        certificatesFile.deleteCertificateDetail(certificate);
    }

    public static void saveCertInFileList(CertificateDetail certificateDetail) {
        certificatesFile.addCertificateDetail(certificateDetail);
    }

    /**
     * Shows the password dialog and reads the typed value only when OK was pressed. Closing the
     * dialog and submitting an empty password both raise CANCEL.
     */
    public static String getPassword() throws K2SignException {
        String password = null;

        PasswordDialog dialog = GUIFabric.getPasswordDialog();
        dialog.setVisible(true);
        if (dialog.isOkPressed()) {
            password = dialog.getPassword();
        }

        if (password == null || password.isEmpty()) {
            throw new K2SignException(K2SignException.ExceptionTypes.CANCEL);
        }
        return password;
    }

    private static void log(String value) {
        BundleLog.LOG.info(value);
    }
}
