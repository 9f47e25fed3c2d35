/* Stand-in for the Kalkan provider utilities' exception, carrying an error code. */
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {
    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code.name(), cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
