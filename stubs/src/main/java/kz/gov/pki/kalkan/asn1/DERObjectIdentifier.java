/* Stand-in for Kalkan's ASN.1 object identifier. */
package kz.gov.pki.kalkan.asn1;

public class DERObjectIdentifier {
    private final String id;

    /**
     * Any string is accepted; Kalkan rejects malformed identifiers.
     */
    public DERObjectIdentifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DERObjectIdentifier && id.equals(((DERObjectIdentifier) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
