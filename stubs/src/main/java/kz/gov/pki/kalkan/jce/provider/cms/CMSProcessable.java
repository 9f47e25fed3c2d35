/* Stand-in for Kalkan's CMS content. */
package kz.gov.pki.kalkan.jce.provider.cms;

public interface CMSProcessable {
    Object getContent();
}
