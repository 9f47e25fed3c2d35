/* Stand-in for Kalkan's CMS content held in a byte array. */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSProcessableByteArray implements CMSProcessable {
    private final byte[] bytes;

    public CMSProcessableByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public Object getContent() {
        return bytes.clone();
    }
}
