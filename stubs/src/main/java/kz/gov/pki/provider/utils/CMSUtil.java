/*
 * Stand-in for the Kalkan CMS utilities, backed by Bouncy Castle. A signature time stamp comes over
 * HTTP (RFC 3161) from the TSA whose address the system property kalkan.tsa.url gives.
 */
package kz.gov.pki.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.verifier.VerifyCMSSignatureResult;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

public class CMSUtil {
    public static final String TSA_URL_PROPERTY = "kalkan.tsa.url";

    /**
     * A CAdES-BES signature of the data by the key of that id, its certificate embedded, the data
     * inside it where attached. With a hash algorithm, TSA policy and request method, the signature
     * gets a signature time stamp token from the TSA; with those null, none.
     */
    public static CMSSignedData createCAdES(KeyStore keyStore, String keyId, char[] password, byte[] data,
            boolean attached, KalkanHashAlgorithm tsaHash, TSAPolicy tsaPolicy, KNCAServiceRequestMethod method,
            Provider provider) throws Exception {
        PrivateKey key = (PrivateKey) keyStore.getKey(keyId, password);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyId);
        if (key == null || certificate == null) {
            throw new KeyStoreException("no key " + keyId);
        }
        String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
        byte[] certificateHash = MessageDigest.getInstance("SHA-256", provider).digest(certificate.getEncoded());
        AttributeTable signedAttributes = new AttributeTable(new Attribute(
                PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(certificateHash)))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                        .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
                        .build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(key), certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        org.bouncycastle.cms.CMSSignedData signedData =
                generator.generate(new org.bouncycastle.cms.CMSProcessableByteArray(data), attached);
        if (tsaHash != null && tsaPolicy != null && method != null) {
            signedData = addTimeStamps(signedData, tsaHash, tsaPolicy);
        }
        return new CMSSignedData(signedData);
    }

    private static org.bouncycastle.cms.CMSSignedData addTimeStamps(org.bouncycastle.cms.CMSSignedData signedData,
            KalkanHashAlgorithm hash, TSAPolicy policy) throws NoSuchAlgorithmException, IOException, TSPException {
        List<org.bouncycastle.cms.SignerInformation> signers = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            byte[] imprint = MessageDigest.getInstance(hash.getAlgorithmName()).digest(signer.getSignature());
            TimeStampToken token = requestTimeStamp(imprint, hash, policy);
            AttributeTable unsigned = new AttributeTable(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(token.toCMSSignedData().toASN1Structure())));
            signers.add(org.bouncycastle.cms.SignerInformation.replaceUnsignedAttributes(signer, unsigned));
        }
        return org.bouncycastle.cms.CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }

    private static TimeStampToken requestTimeStamp(byte[] imprint, KalkanHashAlgorithm hash, TSAPolicy policy)
            throws TSPException {
        String address = System.getProperty(TSA_URL_PROPERTY);
        if (address == null) {
            throw new TSPException("no TSA address: the system property " + TSA_URL_PROPERTY + " is not set", null);
        }
        try {
            TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
            requestGenerator.setCertReq(true);
            requestGenerator.setReqPolicy(new ASN1ObjectIdentifier(policy.getPolicyOid()));
            TimeStampRequest request = requestGenerator.generate(new ASN1ObjectIdentifier(hash.getOid()), imprint,
                    new BigInteger(64, new SecureRandom()));
            HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new TSPException("the TSA refused: " + response.getStatusString(), null);
            }
            return response.getTimeStampToken();
        } catch (IOException | org.bouncycastle.tsp.TSPException e) {
            throw new TSPException("time stamp request to " + address + " failed", e);
        }
    }

    /**
     * Verifies every signer of the signature against its embedded certificate, now; detached data
     * is given as data. This stand-in takes no signer certificate, trusted certificates or time:
     * those must be null.
     */
    public static Set<VerifyCMSSignatureResult> verifyCMS(byte[] signature, byte[] data,
            X509Certificate signerCertificate, Collection<byte[]> trustedCertificates, Date verificationTime,
            Provider provider) throws TSPException, CertPathBuilderException, NoSuchProviderException,
            CertificateEncodingException, ProviderUtilException, CertificateParsingException, CMSException,
            CertificateExpiredException, IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            CertificateNotYetValidException, CertStoreException, CertificateException {
        if (signerCertificate != null || trustedCertificates != null || verificationTime != null) {
            throw new IllegalArgumentException("this stand-in verifies against the embedded certificates, now");
        }
        CMSSignedData signedData = new CMSSignedData(signature);
        if (signedData.getSignedContent() == null && data != null) {
            signedData = new CMSSignedData(new CMSProcessableByteArray(data), signature);
        }
        CertStore certificates = signedData.getCertificatesAndCRLs("Collection", provider.getName());
        Set<VerifyCMSSignatureResult> results = new HashSet<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            Iterator<? extends java.security.cert.Certificate> found =
                    certificates.getCertificates(signer.getSID()).iterator();
            // Only the signature and the validity period of the first matching embedded
            // certificate are checked; no path to a trusted certificate is built, unlike Kalkan,
            // which checks the chain.
            boolean valid = found.hasNext() && signer.verify((X509Certificate) found.next(), provider.getName());
            results.add(new VerifyCMSSignatureResult(valid));
        }
        return results;
    }
}
