/* Stand-in for the host's module API: the service that the host passes each web page request to. */
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {

    /**
     * @param message the page's JSON request
     * @param messageFrom JSON with the page's "origin"
     * @return the JSON answer
     */
    String process(String message, String messageFrom);
}
