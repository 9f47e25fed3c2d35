/*
 * Holds one signing request: the request JSON, the data bytes, and the chosen certificate and
 * password. The signUtil overload of setBase64dataToSign also runs certificate selection.
 * Selection takes either the configured default certificate with the default password, or a
 * certificate the user picks through dialogs. It then records the choice in the recent-certificate
 * list.
 */
package kz.obmerex.k2.data;

import kz.obmerex.k2.cert.CertContainer;
import kz.obmerex.k2.cert.CertificateDetail;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.gui.SelectCertificateDialog;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.util.SignUtil;

import org.json.JSONObject;

public class SignDataItem {

    private JSONObject requestJson;
    private byte[] base64dataToSign;
    private CertificateDetail certificateDetail;
    private String password;

    public SignDataItem() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public byte[] getBase64dataToSign() {
        return base64dataToSign;
    }

    /**
     * Unlike the single-argument overload, this one may show dialogs, and it throws CANCEL if the
     * user backs out.
     */
    public void setBase64dataToSign(byte[] base64dataToSign, SignUtil signUtil) throws K2SignException {
        this.base64dataToSign = base64dataToSign;
        setCertificateAndOther(signUtil);
    }

    public void setBase64dataToSign(byte[] base64dataToSign) {
        this.base64dataToSign = base64dataToSign;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public CertificateDetail getCertificateDetail() {
        return certificateDetail;
    }

    /**
     * Also adds the certificate to CertContainer's recent list, so every caller of this setter
     * triggers that side effect.
     */
    public void setCertificateDetail(CertificateDetail certificateDetail) {
        this.certificateDetail = certificateDetail;
        CertContainer.saveCertInFileList(certificateDetail);
    }

    public void setCertificateAndOther(SignUtil signUtil) throws K2SignException {
        CertificateDetail certificateDetail = CertContainer.getDefaultCert();
        String password = null;
        // With no default certificate, the user picks an existing entry (OK), picks a token to
        // read a new certificate from (OTHER), or gives up (CANCEL).
        if (certificateDetail == null) {
            SelectCertificateDialog dialog = GUIFabric.getSelectCertificateDialog();
            dialog.setTokenList(signUtil.getActiveTokens());
            boolean flag;
            // The loop repeats only when the OTHER path yields a null certificate, which reopens
            // the dialog.
            do {
                flag = false;
                dialog.setVisible(true);
                SelectCertificateDialog.ResultSatus resultSatus = dialog.getStatus();
                switch (resultSatus) {
                    case OK:
                        // A listed certificate comes with no password here; the password is
                        // prompted for after the loop.
                        certificateDetail = dialog.getSelectedCertificate();
                        break;
                    case OTHER:
                        String tokenName = dialog.getSelectedToken();
                        BundleLog.LOG.debug("token name = " + tokenName);
                        try {
                            String container = signUtil.getContainer(tokenName);
                            System.out.println("contaner = " + container);
                            password = CertContainer.getPassword();
                            certificateDetail = signUtil.createCertificateDetail(tokenName, container, password);
                            if (certificateDetail == null) {
                                flag = true;
                            }
                        } catch (K2SignException e) {
                            // Cancelling the password prompt leaves certificateDetail null and
                            // ends the loop, which turns into CANCEL below. Other error types
                            // propagate unchanged.
                            if (e.getExceptionType().equals(K2SignException.ExceptionTypes.CANCEL)) {
                                flag = false;
                            } else {
                                throw e;
                            }
                        }

                        break;
                    case CANCEL:
                        certificateDetail = null;
                        break;
                }
            } while (flag);
        } else {
            password = CertContainer.getDefaultPass();
        }
        if (certificateDetail == null) {
            throw new K2SignException(K2SignException.ExceptionTypes.CANCEL);
        }
        // Covers the OK path, and also a default certificate when no cert_pass is configured.
        if(password == null){
            password = CertContainer.getPassword();
        }
        // The password is obtained before setCertificateDetail runs, so a cancelled prompt never
        // adds the certificate to the recent list.
        setPassword(password);
        setCertificateDetail(certificateDetail);
    }
}
