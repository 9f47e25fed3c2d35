/* Stand-in for a Kalkan key store entry: a key's id and its certificate. */
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

public class KeyStoreEntry {
    private final String keyId;
    private final X509Certificate certificate;

    public KeyStoreEntry(String keyId, X509Certificate certificate) {
        this.keyId = keyId;
        this.certificate = certificate;
    }

    public String getKeyId() {
        return keyId;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }
}
