/* Stand-in for the Kalkan service request methods. The TSA stand-in takes RFC 3161 requests over HTTP POST whichever is named. */
package kz.gov.pki.reference;

public enum KNCAServiceRequestMethod {
    GET
}
