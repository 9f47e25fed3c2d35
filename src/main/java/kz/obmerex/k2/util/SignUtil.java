/*
 * Wraps the Kalkan provider utilities to pick keys, build CMS signatures and check them, and turns
 * most provider errors into a K2SignException whose type the caller can act on. A storage name is
 * resolved to a Storage first. getContainer then picks a token slot or a P12 file path, and
 * getKeyStoreEntry or createCertificateDetail opens that container with a password and fills a
 * CertificateDetail from the entry's subject DN and validity dates. createCAdES later reopens the
 * same store from that detail, so its storage name, path and serial number must stay as
 * createCertificateDetail set them. Several steps open Swing dialogs and read the user's choice
 * from them.
 */
package kz.obmerex.k2.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;
import javax.swing.JFrame;

import kz.obmerex.k2.cert.CertificateDetail;
import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.exceptions.K2SignException.ExceptionTypes;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.gui.SelectContainerDialog;
import kz.obmerex.k2.gui.filechooser.FileChooserDialog;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.osgi.BundleProvider;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.verifier.VerifyCMSSignatureResult;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.gov.pki.reference.TSAPolicy;

public class SignUtil {
    public static final String NONE = "NONE";
    public static final String WRONG_PASSWORD = "WRONG_PASSWORD";

    /**
     * Storage names handed to Storage.get through getStorageByName. The five token names below are
     * exactly the set getActiveTokens probes, in this order.
     */
    public static String PKCS12 = "PKCS12";
    public static String KAZTOKEN = "AKKaztokenStore";
    public static String CERTIFICATION = "AKKZIDCardStore";
    public static String ETOKEN = "AKEToken72KStore";
    public static String JACARTA = "AKJaCartaStore";
    public static String ETOKEN5110 = "AKEToken5110Store";


    /**
     * Reads the whole file into memory and returns the Base64 text as ASCII bytes rather than a
     * String. Every IOException, not only a missing file, is reported as FILE_NOT_FOUND.
     */
    public byte[] getBase64FromFile(String filePath) throws K2SignException {
        try {
            Path path = Paths.get(filePath);
            byte[] fileBytes = Files.readAllBytes(path);

            return Base64.getEncoder().encode(fileBytes);
        } catch (IOException ex) {
            throw new K2SignException(ExceptionTypes.FILE_NOT_FOUND, ex);
        }
    }

    /**
     * Opens the container at the detail's path with the password and returns the map entry stored
     * under the detail's serial number. It returns null, without throwing, when no entry has that
     * key.
     */
    public KeyStoreEntry getKeyStoreEntry(CertificateDetail detail, String password) throws K2SignException {
        try {
            Storage storage = getStorageByName(detail.getStorageName());
            Map<String, KeyStoreEntry> entryMap = KeyStoreUtil.getKeyStoreEntries(
                    storage, detail.getPath(),
                    null,
                    password.toCharArray(),
                    BundleProvider.KALKAN.getProvider());

            return entryMap.get(detail.getSerialNumber());
        } catch (ProviderUtilException ex) {
            BundleLog.LOG.info(ex.getCode().name());
            // Only the wrong-password code maps to WRONG_PASSWORD, and it drops the cause. Every
            // other provider code becomes CERTIFICATE_PARSING_ERROR with the cause kept.
            if (ex.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                throw new K2SignException(ExceptionTypes.WRONG_PASSWORD);
            }
            throw new K2SignException(ExceptionTypes.CERTIFICATE_PARSING_ERROR, ex);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | NoSuchProviderException | IOException ex) {
            throw new K2SignException(ExceptionTypes.CERTIFICATE_PARSING_ERROR, ex);
        } catch (UnrecoverableKeyException ex) {
            throw new K2SignException(ExceptionTypes.WRONG_PASSWORD);
        }
    }

    /**
     * Zero entries throw CERTIFICATE_PARSING_ERROR, and a single entry is returned without any
     * dialog. With several entries, a key dialog lists the ones that can be turned into a
     * CertificateDetail, and the picked entry is returned.
     */
    public KeyStoreEntry getKeyStoreEntry(String storageName, String container, String password) throws K2SignException {
        try {
            Storage storage = getStorageByName(storageName);
            Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(
                    storage,
                    container,
                    null,
                    password.toCharArray(),
                    BundleProvider.KALKAN.getProvider());
            // The values are copied into a list only to count them and to index the single-entry
            // case.
            List<KeyStoreEntry> entryList = new ArrayList<>(entries.size());
            entryList.addAll(entries.values());
            if (entryList.isEmpty()) {
                throw new K2SignException(ExceptionTypes.CERTIFICATE_PARSING_ERROR);
            }
            if (entryList.size() > 1) {
                List<CertificateDetail> values = new ArrayList<>();
                // An entry whose detail cannot be built is printed and left out, so the dialog can
                // list fewer items than the container holds.
                entries.forEach((k, v) -> {
                    try {
                        if (v.getX509Certificate() != null &&
                                getDNs(v) != null &&
                                v.getX509Certificate().getNotAfter() != null &&
                                v.getX509Certificate().getNotBefore() != null) {
                            CertificateDetail certificateDetail = createCertificateDetail(v, storageName, container);
                            values.add(certificateDetail);
                        }
                    } catch (K2SignException ex) {
                        ex.printStackTrace();
                    }

                });

                SelectContainerDialog dialog = GUIFabric.getSelectContainerDialog();
                dialog.setDialogTitle("form.keyselect.title");
                dialog.setValues(values);
                dialog.setVisible(true);
                // The chosen detail's serial number is the entry's key id, which is how it is
                // mapped back to the entry. A dialog closed without a choice gives null.
                CertificateDetail certificateDetail = (CertificateDetail) dialog.getSelectedValue();
                return certificateDetail == null ? null : entries.get(certificateDetail.getSerialNumber());
            }
            return entryList.get(0);

        } catch (IOException | UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException ex) {
            throw new K2SignException(ExceptionTypes.CERTIFICATE_PARSING_ERROR, ex);
        } catch (ProviderUtilException ex) {
            if (ex.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                throw new K2SignException(ExceptionTypes.WRONG_PASSWORD);
            }
            throw new K2SignException(ExceptionTypes.CERTIFICATE_PARSING_ERROR, ex);
        }

    }

    /**
     * Throws CANCEL whenever getKeyStoreEntry gives null, for instance when the key dialog is
     * closed without a choice. Password and parsing errors pass through from getKeyStoreEntry
     * unchanged.
     */
    public CertificateDetail createCertificateDetail(String storageName, String container, String password) throws K2SignException {
        KeyStoreEntry entry = getKeyStoreEntry(storageName, container, password);
        if (entry == null) {
            throw new K2SignException(ExceptionTypes.CANCEL);
        }
        System.out.println(entry.getKeyId());

        return createCertificateDetail(entry, storageName, container);
    }

    /**
     * Maps subject RDNs into the detail: CN to user name, SERIALNUMBER to Iin, OU to Bin, O to
     * organisation name and E to email. An RDN that getDNs could not read leaves its field null.
     */
    private CertificateDetail createCertificateDetail(
            KeyStoreEntry entry, String storageName, String container) throws K2SignException {

        CertificateDetail certificateDetail = new CertificateDetail();
        Map<String, String> rdnValues = getDNs(entry);
        certificateDetail.setUserName(rdnValues.get("CN"));
        certificateDetail.setIin(rdnValues.get("SERIALNUMBER"));
        certificateDetail.setBin(rdnValues.get("OU"));
        certificateDetail.setOrgName(rdnValues.get("O"));
        certificateDetail.setEmail(rdnValues.get("E"));

        // A new formatter on each call, with the day first and a 24-hour clock, formats in the
        // JVM's default time zone. The same pattern is used for both validity dates.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        certificateDetail.setDateTo(sdf.format(entry.getX509Certificate().getNotAfter()));
        certificateDetail.setDateFrom(sdf.format(entry.getX509Certificate().getNotBefore()));
        // This stores the key id, not the certificate serial number. The lookups in
        // both getKeyStoreEntry methods rely on it.
        certificateDetail.setSerialNumber(entry.getKeyId());
        // For a token the path is the slot name, and for a file store it is the chosen file path,
        // as produced by getContainer.
        certificateDetail.setPath(container);
        try {
            // Type-reading failures are wrapped as CERTIFICATE_PARSING_ERROR, so callers see one
            // error type for any unreadable certificate.
            certificateDetail.setType(getCertType(entry.getX509Certificate()));
        } catch (ProviderUtilException | CertificateParsingException | IOException ex) {
            throw new K2SignException(
                    K2SignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR, ex);
        }
        // The storage name is stored last. Together with the path and serial number it is all that
        // getKeyStoreEntry and createCAdES need to reopen the key.
        certificateDetail.setStorageName(storageName);

        return certificateDetail;
    }

    /**
     * Reads up to five subject RDNs by OID and keeps the first value (index 0) of each under its
     * short name. An RDN that throws is only logged at debug level and left out, so the map can
     * have fewer than five keys, but it is never null.
     */
    public Map<String, String> getDNs(KeyStoreEntry entry) {
        Map<DERObjectIdentifier, String> oidMap = new HashMap<>();
        oidMap.put(X509Name.CN, "CN");
        oidMap.put(X509Name.SERIALNUMBER, "SERIALNUMBER");
        oidMap.put(X509Name.OU, "OU");
        oidMap.put(X509Name.O, "O");
        oidMap.put(X509Name.E, "E");

        Set<DERObjectIdentifier> oidKeys = oidMap.keySet();
        String oidValue = null;
        Map<String, String> rdnValues = new HashMap<>();
        for (DERObjectIdentifier oid : oidKeys) {
            try {
                // The subject DN is extracted again for each OID. A missing or unreadable
                // certificate therefore fails each lookup separately, and each failure is logged.
                oidValue = X509Util.getRdn(X509Util.getSubjectDN(entry.getX509Certificate()), oid, 0);
                rdnValues.put(oidMap.get(oid), oidValue);
            } catch (Exception ex) {
                BundleLog.LOG.debug("CREATE_REQUEST_ERROR" + entry.getKeyId() + ex.getMessage());

            }

        }
        return rdnValues;
    }

    /**
     * Builds a type code from the KNCA certificate types: "S" for signature, "A" for
     * authentication, "SA" for both and an empty string for neither. Other types are ignored.
     */
    private String getCertType(X509Certificate certificate)
            throws ProviderUtilException, CertificateParsingException, IOException {
        Set<KNCACertificateType> types = X509Util.getKNCACertificateType(certificate);
        StringBuilder sb = new StringBuilder();
        if (types.contains(KNCACertificateType.SIGNATURE)) {
            sb.append("S");
        }
        if (types.contains(KNCACertificateType.AUTHENTICATION)) {
            sb.append("A");
        }

        return sb.toString();
    }

    /**
     * Returns the names from the fixed token list whose slot list is non-empty, in list order. Any
     * exception while probing a name, including an unknown storage, just leaves that name out, so
     * the result can be empty but never throws.
     */
    public List<String> getActiveTokens() {
        List<String> tokens = new ArrayList<>();
        String[] tokensNames = {KAZTOKEN, CERTIFICATION, ETOKEN, JACARTA, ETOKEN5110};
        for (int i = 0; i < tokensNames.length; i++) {
            try {
                if (!KeyStoreUtil.loadSlotList(getStorageByName(tokensNames[i])).isEmpty()) {
                    tokens.add(tokensNames[i]);
                }
            } catch (Exception ex) {
            }
        }
        return tokens;
    }

    /**
     * A token with several slots makes the user pick one, and closing that choice throws CANCEL.
     * With a single slot its only entry is used, and with none SELECT_CERT_ERROR is thrown. Any
     * other storage asks for a P12 file, and dismissing that chooser throws CANCEL.
     */
    public String getContainer(String storageName) throws K2SignException {
        // An empty or unknown storage name throws here, before any dialog or file chooser is
        // shown.
        Storage storage = getStorageByName(storageName);
        String container = null;
        if (storage.isToken()) {
            try {

                List<String> tokenContainers = KeyStoreUtil.loadSlotList(storage);
                // A null slot list is treated the same as an empty one.
                if (tokenContainers == null || tokenContainers.isEmpty()) {
                    throw new K2SignException(ExceptionTypes.SELECT_CERT_ERROR);
                }
                if (tokenContainers.size() > 1) {
                    SelectContainerDialog dialog = GUIFabric.getSelectContainerDialog();
                    dialog.setDialogTitle("form.containerselect.title");
                    dialog.setValues(tokenContainers);
                    dialog.setVisible(true);
                    container = (String) dialog.getSelectedValue();
                    // A dialog closed without a choice gives null.
                    if (container == null) {
                        throw new K2SignException(ExceptionTypes.CANCEL);
                    }
                } else {
                    container = tokenContainers.get(0);
                }
            } catch (CardException | ProviderUtilException | KalkanException ex) {
                throw new K2SignException(ExceptionTypes.SELECT_CERT_ERROR, ex);
            }
        } else {
            // A storage that is not a token opens a file chooser filtered to P12, with an empty
            // starting-directory string.
            container = chooseFile("P12", "");
        }
        return container;
    }

    /**
     * Blank or whitespace-only names throw EMPTY_STORAGE_NAME, and names that Storage.get returns
     * null for throw UNKNOW_STORAGE. Every caller therefore gets a non-null Storage.
     */
    private Storage getStorageByName(String storageName) throws K2SignException {
        if (storageName == null || storageName.trim().isEmpty()) {
            throw new K2SignException(ExceptionTypes.EMPTY_STORAGE_NAME);
        }

        Storage storage = Storage.get(storageName);

        if (storage == null) {
            throw new K2SignException(K2SignException.ExceptionTypes.UNKNOW_STORAGE);
        }

        return storage;
    }

    /**
     * Shows a file chooser owned by a new JFrame and throws CANCEL when it yields no path.
     */
    public String chooseFile(String fileExt, String curDir) throws K2SignException {
        FileChooserDialog dialog = new FileChooserDialog(new JFrame(), fileExt, curDir);
        String path = dialog.getSelectedFilePath();
        if (path == null) {
            throw new K2SignException(ExceptionTypes.CANCEL);
        }
        return path;
    }

    /**
     * Decodes the Base64 payload, opens the key store from the detail's storage and path with the
     * item's password, and selects the key by the detail's serial number. With useTsa it passes
     * SHA-256, the TSA_RSA policy and the GET request method; without it those three arguments are
     * null. Any failure becomes CREATE_CMS_ERROR, including bad Base64, a wrong password or a null
     * useTsa failing to unbox.
     */
    public byte[] createCAdES(SignDataItem dataItem, Boolean useTsa) throws K2SignException {

        CertificateDetail detail = dataItem.getCertificateDetail();
        Storage storage = getStorageByName(detail.getStorageName());
        byte[] result = null;
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage,
                    detail.getPath(),
                    dataItem.getPassword().toCharArray(),
                    BundleProvider.KALKAN.getProvider());

            CMSSignedData cmsSignedData = useTsa
                    ? CMSUtil.createCAdES(keyStore, detail.getSerialNumber(), dataItem.getPassword().toCharArray(),
                    Base64.getDecoder().decode(dataItem.getBase64dataToSign()), false, KalkanHashAlgorithm.HASH_SHA256, TSAPolicy.TSA_RSA, KNCAServiceRequestMethod.GET,
                    BundleProvider.KALKAN.getProvider())
                    :
                    CMSUtil.createCAdES(keyStore, detail.getSerialNumber(), dataItem.getPassword().toCharArray(),
                            Base64.getDecoder().decode(dataItem.getBase64dataToSign()), false,
                            null, null, null,
                            BundleProvider.KALKAN.getProvider());
            result = cmsSignedData.getEncoded();
        } catch (Exception ex) {
            throw new K2SignException(
                    K2SignException.ExceptionTypes.CREATE_CMS_ERROR, ex);
        }

        return result;
    }

    /**
     * Verifies the CMS against the given data and returns false as soon as any signer result is
     * invalid. An empty result set falls through the loop and returns true.
     */
    public boolean verifySign(byte[] signature, byte[] data) throws K2SignException {
        try {
            // The cast chooses one verifyCMS overload for the null argument, since a bare null
            // would match more than one parameter type.
            Set<VerifyCMSSignatureResult> resultSet = CMSUtil.verifyCMS(signature,
                    data,
                    null,
                    (Collection<byte[]>) null, null, BundleProvider.KALKAN.getProvider());
            for (VerifyCMSSignatureResult result : resultSet) {
                if (!result.isValid()) {
                    return false;
                }
            }
        } catch (TSPException | CertPathBuilderException | NoSuchProviderException | CertificateEncodingException | ProviderUtilException | CertificateParsingException | CMSException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        } catch (CertificateExpiredException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.VALIDITY_EXPIRED, ex);
        } catch (IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        } catch (CertificateNotYetValidException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.NOT_YET_VALID, ex);
        } catch (CertStoreException | CertificateException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        }
        return true;
    }

    /**
     * Nine flags in X.509 keyUsage bit order, with only bit 0 (digitalSignature) and bit 1
     * (nonRepudiation) set. X509CertSelector.setKeyUsage matches certificates that allow at least
     * these usages. Each call returns a fresh array, so a caller may change it.
     */
    public boolean[] getKeyUsageForSignature() {
        boolean[] val = new boolean[9];
        val[0] = true;
        val[1] = true;
        return val;
    }

    /**
     * Checks only the first signer. It tries each embedded certificate that matches the signer's
     * identifier and the required key usage, and returns true on the first one that verifies. No
     * signers, no matching certificate or a CMS that cannot be rebuilt gives false.
     */
    public boolean verifySignOld(byte[] signature, byte[] dataB) throws K2SignException {

        try {
            CMSSignedData signedData = new CMSSignedData(signature);
            // A signature with embedded content is checked against that content, and dataB is then
            // ignored.
            boolean hasAttachedContent = signedData.getSignedContent() != null;
            try {
                if (hasAttachedContent) {
                    signedData = new CMSSignedData(signedData.getEncoded());
                } else {
                    // With detached content, dataB is joined to the signature's encoding so the
                    // signer can hash it, so it must be exactly the bytes that were signed.
                    CMSProcessable data = new CMSProcessableByteArray(dataB);
                    signedData = new CMSSignedData(data, signedData.getEncoded());
                }
            } catch (CMSException ex) {
                // Only a failure to rebuild the CMS returns false here. A failure of the first
                // parse above reaches the outer catch and throws SIGN_VERIFICATION_FAILED.
                return false;
            }

            SignerInformationStore signers = signedData.getSignerInfos();
            // The certificate store is built from the certificates carried inside the signature,
            // looked up through the Kalkan provider's name.
            CertStore certs = signedData.getCertificatesAndCRLs("Collection",
                    BundleProvider.KALKAN.getProvider().getName());
            Iterator<?> it = signers.getSigners().iterator();
            if (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                X509CertSelector signerConstraints = signer.getSID();
                // The key-usage rule is added to the signer's own selector, so a certificate must
                // both identify the signer and allow signing.
                signerConstraints.setKeyUsage(getKeyUsageForSignature());
                Collection<?> certCollection = certs.getCertificates(signerConstraints);
                Iterator<?> certIt = certCollection.iterator();
                while (certIt.hasNext()) {
                    X509Certificate cert = (X509Certificate) certIt.next();
                    if (signer.verify(cert, "KALKAN")) {
                        return true;
                    }
                }
                return false;
            }

            return false;
        } catch (IOException ex) {
            BundleLog.LOG.error("signature validation error: ", ex);
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        } catch (CertStoreException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        } catch (CertificateNotYetValidException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.NOT_YET_VALID, ex);
        } catch (CertificateExpiredException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.VALIDITY_EXPIRED, ex);
        } catch (NoSuchProviderException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        } catch (CMSException ex) {
            throw new K2SignException(K2SignException.ExceptionTypes.SIGN_VERIFICATION_FAILED, ex);
        }
    }
}
