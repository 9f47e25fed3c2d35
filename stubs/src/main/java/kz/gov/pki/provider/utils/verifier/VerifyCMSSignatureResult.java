/* Stand-in for the Kalkan verifier's result for one signer of a CMS signature. */
package kz.gov.pki.provider.utils.verifier;

public class VerifyCMSSignatureResult {
    private final boolean valid;

    public VerifyCMSSignatureResult(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
