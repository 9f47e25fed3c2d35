/* Stand-in for Kalkan's signer of a CMS signature, kept in its older API and backed by Bouncy Castle. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class SignerInformation {
    private final org.bouncycastle.cms.SignerInformation signer;

    public SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    /** A selector of the signer's certificate by its issuer and serial number. */
    public X509CertSelector getSID() {
        SignerId id = signer.getSID();
        X509CertSelector selector = new X509CertSelector();
        try {
            selector.setIssuer(id.getIssuer().getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException("unreadable signer issuer", e);
        }
        selector.setSerialNumber(id.getSerialNumber());
        return selector;
    }

    /**
     * Checks that the certificate is valid now, then the signature by it; false where the
     * signature or the digest of the content doesn't match.
     */
    public boolean verify(X509Certificate certificate, String provider) throws NoSuchAlgorithmException,
            NoSuchProviderException, CertificateExpiredException, CertificateNotYetValidException, CMSException {
        if (Security.getProvider(provider) == null) {
            throw new NoSuchProviderException(provider);
        }
        certificate.checkValidity();
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate));
        } catch (CMSSignerDigestMismatchException e) {
            return false;
        } catch (OperatorCreationException | org.bouncycastle.cms.CMSException e) {
            throw new CMSException("signature verification failed", e);
        }
    }
}
