/* Stand-in for the Kalkan key storages: a key file (PKCS12) and the token stores, which open like key files. */
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12("PKCS12", false),
    KAZTOKEN("AKKaztokenStore", true),
    KZIDCARD("AKKZIDCardStore", true),
    ETOKEN72K("AKEToken72KStore", true),
    ETOKEN5110("AKEToken5110Store", true),
    JACARTA("AKJaCartaStore", true);

    private final String storeName;
    private final boolean token;

    Storage(String storeName, boolean token) {
        this.storeName = storeName;
        this.token = token;
    }

    /** The storage of that name, or null for an unknown name. */
    public static Storage get(String name) {
        for (Storage storage : values()) {
            if (storage.storeName.equals(name)) {
                return storage;
            }
        }
        return null;
    }

    public String getStoreName() {
        return storeName;
    }

    public boolean isToken() {
        return token;
    }
}
