/* Stand-in for the Kalkan provider utilities' error codes. */
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD
}
