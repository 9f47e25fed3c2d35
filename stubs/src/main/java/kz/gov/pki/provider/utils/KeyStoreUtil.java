/*
 * Stand-in for the Kalkan key store utilities. A key file is a PKCS#12 file; the token devices are
 * stood in for by a folder (system property kalkan.tokens.dir) with a folder per token store, each
 * key file in it a slot that opens like a key file. With no such setting there are no tokens.
 */
package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyStoreUtil {
    public static final String TOKENS_DIR_PROPERTY = "kalkan.tokens.dir";

    /** Opens the container (a key file, or a token's slot) with the password. */
    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws Exception {
        return load(container, password, provider);
    }

    /**
     * The container's keys by key id (the alias), each with its certificate; only the key of that
     * id where keyId isn't null.
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, String keyId,
            char[] password, Provider provider) throws IOException, UnrecoverableKeyException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, ProviderUtilException {
        KeyStore keyStore = load(container, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias) && (keyId == null || keyId.equals(alias))) {
                entries.put(alias, new KeyStoreEntry(alias, (X509Certificate) keyStore.getCertificate(alias)));
            }
        }
        return entries;
    }

    /** The token's slots: the key files in its folder under the tokens folder, by path. */
    public static List<String> loadSlotList(Storage storage) throws CardException, ProviderUtilException,
            KalkanException {
        if (!storage.isToken()) {
            throw new KalkanException(storage.getStoreName() + " is not a token");
        }
        List<String> slots = new ArrayList<>();
        String tokensDir = System.getProperty(TOKENS_DIR_PROPERTY);
        File[] files = tokensDir == null ? null : new File(tokensDir, storage.getStoreName()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    slots.add(file.getPath());
                }
            }
        }
        return slots;
    }

    private static KeyStore load(String container, char[] password, Provider provider)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            ProviderUtilException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = new FileInputStream(container)) {
            keyStore.load(in, password);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // PKCS#12 tells a wrong password from a damaged file by its integrity check alone.
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
        }
        return keyStore;
    }
}
