/* Stand-in for Kalkan's CMS signed data, kept in its older API and backed by Bouncy Castle. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class CMSSignedData {
    private final org.bouncycastle.cms.CMSSignedData signedData;

    public CMSSignedData(byte[] encoded) throws CMSException {
        try {
            signedData = new org.bouncycastle.cms.CMSSignedData(encoded);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new CMSException("malformed CMS signed data", e);
        }
    }

    /** A detached signature paired with the content that it signs. */
    public CMSSignedData(CMSProcessable content, byte[] encoded) throws CMSException {
        try {
            signedData = new org.bouncycastle.cms.CMSSignedData(
                    new org.bouncycastle.cms.CMSProcessableByteArray((byte[]) content.getContent()), encoded);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new CMSException("malformed CMS signed data", e);
        }
    }

    public CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
        this.signedData = signedData;
    }

    /** The encapsulated content, or null for a detached signature. */
    public CMSProcessable getSignedContent() {
        if (signedData.getSignedContent() == null) {
            return null;
        }
        return new CMSProcessableByteArray((byte[]) signedData.getSignedContent().getContent());
    }

    public byte[] getEncoded() throws IOException {
        return signedData.getEncoded();
    }

    public SignerInformationStore getSignerInfos() {
        List<SignerInformation> signers = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            signers.add(new SignerInformation(signer));
        }
        return new SignerInformationStore(signers);
    }

    /** The embedded certificates as a certificate store of the given type from the named provider. */
    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        if (Security.getProvider(provider) == null) {
            throw new NoSuchProviderException(provider);
        }
        try {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
            // Only the certificates go into this store and any CRLs in the signed data are left
            // out, unlike Kalkan, whose store carries both.
            List<X509Certificate> certificates = new ArrayList<>();
            for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
                certificates.add(converter.getCertificate(holder));
            }
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certificates), provider);
        } catch (CertificateException | java.security.InvalidAlgorithmParameterException e) {
            throw new CMSException("can't read the embedded certificates", e);
        }
    }
}
