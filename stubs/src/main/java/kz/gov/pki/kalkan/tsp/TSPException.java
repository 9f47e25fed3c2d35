/* Stand-in for Kalkan's time-stamp protocol exception. */
package kz.gov.pki.kalkan.tsp;

public class TSPException extends Exception {
    public TSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
