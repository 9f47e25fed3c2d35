/* Stand-in for the Kalkan hash algorithms, by JCA name and OID. */
package kz.gov.pki.reference;

public enum KalkanHashAlgorithm {
    HASH_SHA256("SHA-256", "2.16.840.1.101.3.4.2.1");

    private final String algorithmName;
    private final String oid;

    KalkanHashAlgorithm(String algorithmName, String oid) {
        this.algorithmName = algorithmName;
        this.oid = oid;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public String getOid() {
        return oid;
    }
}
