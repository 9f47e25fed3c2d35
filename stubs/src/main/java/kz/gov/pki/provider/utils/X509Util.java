/* Stand-in for the Kalkan X.509 utilities, backed by Bouncy Castle. */
package kz.gov.pki.provider.utils;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.reference.KNCACertificateType;

public class X509Util {

    public static X500Principal getSubjectDN(X509Certificate certificate) {
        return certificate.getSubjectX500Principal();
    }

    /** The value of the index-th attribute of that type in the name; throws where there is none. */
    public static String getRdn(X500Principal dn, DERObjectIdentifier oid, int index) {
        ASN1Encodable value = X500Name.getInstance(dn.getEncoded())
                .getRDNs(new ASN1ObjectIdentifier(oid.getId()))[index].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }

    /**
     * The certificate's purposes by a stand-in rule on its key usage: nonRepudiation makes it a
     * signature certificate, keyEncipherment an authentication one.
     */
    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate certificate)
            throws ProviderUtilException, CertificateParsingException, IOException {
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage != null && keyUsage[1]) {
            types.add(KNCACertificateType.SIGNATURE);
        }
        if (keyUsage != null && keyUsage[2]) {
            types.add(KNCACertificateType.AUTHENTICATION);
        }
        return types;
    }
}
