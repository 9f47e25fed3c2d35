/*
 * Handles one host request at a time: it takes a JSON request and a JSON sender description,
 * copies the sender's origin into the request, picks a signer by the request's type and hands it
 * to SignProcessor. The processor's JSON comes back as a string. The constructor loads properties
 * before the certificate store, the GUI and the connection helpers. Failures inside the signing
 * path become a JSON object whose errorCode is an exception type name.
 */
package kz.obmerex.k2;

import kz.obmerex.k2.cert.CertContainer;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.signHelpers.FileSigner;
import kz.obmerex.k2.signHelpers.LoginSigner;
import kz.obmerex.k2.signHelpers.MultyVerifySign;
import kz.obmerex.k2.signHelpers.SignProcessor;
import kz.obmerex.k2.signHelpers.Signer;
import kz.obmerex.k2.signHelpers.VerifySign;
import kz.obmerex.k2.util.ConnectionUtil;
import kz.obmerex.k2.util.PropertyUtil;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONObject;

public class K2SignModule implements ModuleService {

    private static final String version = "1.0.0";

    /**
     * PropertyUtil.init has to run first, because CertContainer.init reads the cert_pass property
     * from it.
     */
    public K2SignModule() {
        System.setProperty("file.encoding", "UTF-8");
        PropertyUtil.init();
        CertContainer.init();
        ConnectionUtil.init();
    }

    @Override
    public String process(String message, String messageFrom) {
        log("Message " + message);
        log("Message from " + messageFrom);
        // messageFrom must itself be JSON with an origin key. This parse sits outside the try, so
        // a malformed value is thrown out of process instead of producing an errorCode.
        JSONObject origin = new JSONObject(messageFrom);
        messageFrom = origin.getString("origin");
        JSONObject result = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            jsonObject.put("origin", messageFrom);
            // optString returns an empty string when type is absent, which falls to the default
            // branch and raises TYPE_NOT_SUPPORTED.
            String type = jsonObject.optString("type");
            log("type : " + type);
            Signer signer = null;
            switch (type) {
                case "login":
                    signer = new LoginSigner(jsonObject);
                    break;
                case "file":
                    signer = new FileSigner(jsonObject);
                    break;
                case "verify":
                    signer = new VerifySign(jsonObject);
                    break;
                case "verifyAll":
                    signer = new MultyVerifySign(jsonObject);
                    break;
                // This type is answered directly without a signer, e.g.
                // {"result":{"version":"1.0.0"},"errorCode":"NONE"}.
                case "version":
                    JSONObject vers = new JSONObject();
                    vers.put("version", version);
                    result = new JSONObject();
                    result.put("result", vers);
                    result.put("errorCode", "NONE");
                    return result.toString();
                default:
                    throw new K2SignException(K2SignException.ExceptionTypes.TYPE_NOT_SUPPORTED);
            }
            SignProcessor signProcessor = new SignProcessor(signer);
            result = signProcessor.processSign();
        } catch (K2SignException e) {
            BundleLog.LOG.info(e.getExceptionType().name());
            // The error message, which is either explicit text or the type name, is used as a key
            // into the GUI message bundle, and the translated text is shown to the user before the
            // error JSON is built.
            String messageError = GUIFabric.getMessageFromBundle(e.getErrorMessage());
            GUIFabric.showErrorMessage(messageError);
            result = new JSONObject();
            log("Have error:" + e.getExceptionType().name() + " : " + e.getMessage());
            result.put("errorCode", e.getExceptionType().name());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            log("! " + e.getMessage());
            result = new JSONObject();
            result.put("errorCode", K2SignException.ExceptionTypes.OTHER.name());
        }
        return result.toString();
    }

    private void log(String value) {
        BundleLog.LOG.info(value);
    }

}
