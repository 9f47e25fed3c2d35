/*
 * Checked exception that carries one of a fixed set of error types and an optional message. The
 * type name becomes the errorCode returned to the caller. getErrorMessage supplies the key that
 * K2SignModule looks up in the GUI message bundle, and falls back to the type name when no
 * explicit text was given.
 */
package kz.obmerex.k2.exceptions;

public class K2SignException extends Exception {

    /**
     * These names are part of the response format: renaming a constant changes both the errorCode
     * string clients receive and the default bundle key.
     */
    public enum ExceptionTypes {
        CANCEL,
        MAX_FILE_SIZE_EXCEEDED,
        UPLOAD_FILE_EXCEPTION,
        UPLOAD_FILE_NOT_FOUND,
        CHECK_FILE_EXIST_ERROR,
        OTHER,
        GET_SIGNATURE_FAILED,
        SELECT_CERT_ERROR,
        SIGN_XML_FAILED,
        SIGN_PLAIN_DATA_FAILED,
        GET_FILE_FAILED,
        GET_HASH_FAILED,
        CREATE_CMS_ERROR,
        NOT_VALID_URL,
        FILE_NOT_FOUND,
        TYPE_NOT_SUPPORTED,
        WRONG_PASSWORD,
        DOWNLOAD_FILE_EXCEPTION,
        EMPTY_STORAGE_NAME,
        UNKNOW_STORAGE,
        CERTIFICATE_PARSING_ERROR,
        CREATE_REQUEST_ERROR,
        REVOKED,
        VALIDITY_EXPIRED,
        NOT_YET_VALID,
        IIN_ABSENCE,
        IIN_VALIDATION,
        BIN_VALIDATION,
        BIN_ABSENCE,
        RNN_VALIDATION,
        GU_DOES_NOT_EXISTS,
        GU_NOT_IN_LIST,
        BIN_GU_CODE_NOT_CORRESPONDS,
        RNN_GU_CODE_NOT_CORRESPONDS,
        ROLE_DOES_NOT_EXISTS,
        ROLE_NOT_IN_LIST,
        MISSING_BIN,
        AUTH_DS_IIN_MISMATCH,
        AUTH_DS_GU_MISMATCH,
        AUTH_DS_ROLE_MISMATCH,
        AUTH_DS_BIN_MISMATCH,
        FIRST_LAST_NAME_ABSENCE,
        FIRST_LAST_NAME_VALIDATION,
        SN_NOT_MATCHES_TO_CN,
        CRL_FILE_NOT_FOUND,
        CRL_GENERATE_EXCEPTION,
        CRL_URL_IS_EMPTY,
        CRL_URL_IS_MALFORMED,
        CRL_DOWNLOAD_EXCEPTION,
        CRL_VERIFICATION_EXCEPTION,
        NO_CERT_FOR_CRL_VERIFICATION_EXCEPTION,
        BASE_CRL_NUMBER_IS_LESS_THEN_DELTA_CRL_BASE_NUMBER,
        CERT_PATH_VALIDATION_EXCEPTION,
        TC_OID_NOT_PRESENTED,
        TRUSTED_ANCHOR_LIST_IS_EMPTY,
        OCSP_REQUEST_ERROR,
        OCSP_REVOKE_ERROR,
        OCSP_UNKNOWN_STATUS_ERROR,
        OCSP_RESP_SIGN_CHECK_FAILED,
        OCSP_RESP_SIGN_CERT_NOT_FOUND,
        KEY_USAGE_NOT_PRESENTED,
        DIGITAL_SIGNATURE_KEY_USAGE_NOT_PRESENTED,
        NON_REPUDIATION_KEY_USAGE_NOT_PRESENTED,
        KEY_ENCIPHERMENT_KEY_USAGE_NOT_PRESENTED,
        DATA_ENCIPHERMENT_KEY_USAGE_NOT_PRESENTED,
        KEY_AGREEMENT_KEY_USAGE_NOT_PRESENTED,
        KEY_CERT_SIGN_KEY_USAGE_NOT_PRESENTED,
        CRL_SIGN_KEY_USAGE_NOT_PRESENTED,
        ENCIPHER_ONLY_KEY_USAGE_NOT_PRESENTED,
        DECIPHER_ONLY_KEY_USAGE_NOT_PRESENTED,
        BUNDLED_EXCEPTION,
        SIGN_VERIFICATION_FAILED,
        SIGNINVALIDERROR
    }

    private ExceptionTypes exceptionType;
    private String errorMessage;

    /**
     * Calls Exception's no-argument constructor, so getMessage() returns null and the text lives
     * only in errorMessage.
     */
    public K2SignException(ExceptionTypes exceptionType, String errorMessage) {
        this.exceptionType = exceptionType;
        this.errorMessage = errorMessage;
    }

    /**
     * super(e) makes getMessage() return the cause's toString(). errorMessage stays null, so
     * getErrorMessage yields the type name.
     */
    public K2SignException(ExceptionTypes exceptionType, Exception e) {
        super(e);
        this.exceptionType = exceptionType;
    }

    public K2SignException(ExceptionTypes exceptionType) {
        this.exceptionType = exceptionType;
    }

    /**
     * When a type name contains a comma, only the part before the first comma is looked up with
     * valueOf and returned. Otherwise the stored constant is returned as it is.
     */
    public ExceptionTypes getExceptionType() {
        if (exceptionType.name().indexOf(',') < 0) {
            return exceptionType;
        }
        return ExceptionTypes.valueOf(exceptionType.name().substring(0, exceptionType.name().indexOf(',')));
    }

    public String getErrorMessage() {
        // An explicit message takes precedence; without one, the name of the resolved type serves
        // as the message.
        if (errorMessage != null) {
            return errorMessage;
        }
        return getExceptionType().name();
    }
}
