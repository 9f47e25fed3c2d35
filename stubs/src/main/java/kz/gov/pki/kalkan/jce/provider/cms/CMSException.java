/* Stand-in for Kalkan's CMS exception. */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSException extends Exception {
    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
