/* Stand-in for the Kalkan certificate purposes. */
package kz.gov.pki.reference;

public enum KNCACertificateType {
    SIGNATURE, AUTHENTICATION
}
