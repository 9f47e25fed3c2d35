/* Stand-in for Kalkan's X.509 name: the attribute type identifiers of a distinguished name. */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public class X509Name {
    public static final DERObjectIdentifier CN = new DERObjectIdentifier("2.5.4.3");
    public static final DERObjectIdentifier SERIALNUMBER = new DERObjectIdentifier("2.5.4.5");
    public static final DERObjectIdentifier O = new DERObjectIdentifier("2.5.4.10");
    public static final DERObjectIdentifier OU = new DERObjectIdentifier("2.5.4.11");
    public static final DERObjectIdentifier E = new DERObjectIdentifier("1.2.840.113549.1.9.1");
}
