/* Stand-in for Kalkan's general exception. */
package kz.gov.pki.kalkan.exception;

public class KalkanException extends Exception {
    public KalkanException(String message) {
        super(message);
    }
}
