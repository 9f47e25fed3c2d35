/* Stand-in for the Kalkan TSA policies; the OID is an example arc, asked of the TSA stand-in. */
package kz.gov.pki.reference;

public enum TSAPolicy {
    TSA_RSA("2.999.1.1");

    private final String policyOid;

    TSAPolicy(String policyOid) {
        this.policyOid = policyOid;
    }

    public String getPolicyOid() {
        return policyOid;
    }
}
