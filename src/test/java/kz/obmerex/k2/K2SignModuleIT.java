/*
 * Integration tests that drive each request type through the single ModuleService built by
 * Harness. They answer the module's dialogs step by step, then check the JSON answer, the upload
 * the origin saved, or the text of the last message dialog. Signatures for the verify jobs are
 * made here and placed on the origin's site folder. All tests share the temporary home, the site
 * and Harness.MESSAGES, so each reads only the newest message and writes its own site paths.
 */
package kz.obmerex.k2;

import static kz.obmerex.k2.Harness.FROM_DISK;
import static kz.obmerex.k2.Harness.MESSAGES;
import static kz.obmerex.k2.Harness.MODULE;
import static kz.obmerex.k2.Harness.ORIGIN;
import static kz.obmerex.k2.Harness.PASSWORD;
import static kz.obmerex.k2.Harness.ROOT;
import static kz.obmerex.k2.Harness.SITE;
import static kz.obmerex.k2.Harness.assertError;
import static kz.obmerex.k2.Harness.choose;
import static kz.obmerex.k2.Harness.fields;
import static kz.obmerex.k2.Harness.keyFile;
import static kz.obmerex.k2.Harness.message;
import static kz.obmerex.k2.Harness.password;
import static kz.obmerex.k2.Harness.process;
import static kz.obmerex.k2.Harness.processFrom;
import static kz.obmerex.k2.Harness.saved;
import static kz.obmerex.k2.Harness.siteFile;
import static kz.obmerex.k2.Harness.subject;
import static kz.obmerex.k2.Harness.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.obmerex.k2.osgi.BundleProvider;
import kz.obmerex.k2.util.SignUtil;

/** The jobs of the module, each run through the module that the activator registered in the host. */
class K2SignModuleIT {
    /**
     * One PKCS12 key file with alias a, made once before all tests and protected by PASSWORD.
     */
    private static Path key;
    /**
     * Only a short text behind a PDF header line, not a full PDF document.
     */
    private static Path pdf;

    @BeforeAll
    static void keyAndPdf() throws Exception {
        key = keyFile("user", new String[] {"a"});
        pdf = Files.write(ROOT.resolve("doc.pdf"), "%PDF-1.4 a document".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request is built by concatenation, so more is spliced in before the closing brace and
     * must start with a comma, for example ,"tsaURL":"Y".
     */
    private static String login(String uploadURL, String more) {
        return "{\"type\":\"login\",\"sessionId\":\"session-42\",\"uploadURL\":\"" + uploadURL
                + "\",\"coockie\":\"JSESSIONID=abc\"" + more + "}";
    }

    /**
     * The same splicing as login; the upload path is relative, and the origin records it.
     */
    private static String file(String more) {
        return "{\"type\":\"file\",\"userName\":\"user1\",\"uploadURL\":\"files/upload\"" + more + "}";
    }

    /**
     * Values go in without escaping, so they must not contain quotes.
     */
    private static String verify(String data, String signature) {
        return "{\"type\":\"verify\",\"fileDataURL\":\"" + data + "\",\"fileSignURL\":\"" + signature + "\"}";
    }

    /** A detached signature of the data by the key file's key of that alias. */
    private static byte[] sign(Path keyFile, String alias, byte[] data) throws Exception {
        // Unless a service was found earlier, getProvider takes the provider registered under the
        // name KALKAN in Security, adding a KalkanProvider there on first use.
        Provider provider = BundleProvider.KALKAN.getProvider();
        // The store and the key are opened with the same password, since keyFile protects every
        // key with PASSWORD.
        return CMSUtil.createCAdES(KeyStoreUtil.getKeyStore(Storage.PKCS12, keyFile.toString(),
                PASSWORD.toCharArray(), provider), alias, PASSWORD.toCharArray(), data, false, null, null, null,
                provider).getEncoded();
    }

    /**
     * Takes the first signer; fails with NoSuchElementException when the signature has none.
     */
    private static SignerInformation signer(byte[] signature) throws Exception {
        return new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
    }

    @Test
    void activatorRegistersTheModuleFromTheBundle() {
        // The same class name but a different class loader shows that the module came from the
        // bundle jar the host loaded, not from the test classpath.
        assertEquals(K2SignModule.class.getName(), MODULE.getClass().getName());
        assertNotEquals(K2SignModule.class.getClassLoader(), MODULE.getClass().getClassLoader());
    }

    @Test
    void settingsAreWrittenWithDefaultsOnFirstStart() throws Exception {
        Properties settings = new Properties();
        // Harness points user.home at a new temporary folder before the bundle starts, so this
        // file can only come from the module's first start in this run.
        try (InputStream in = Files.newInputStream(ROOT.resolve("home/.NURSign/config/k2sign.properties"))) {
            settings.load(in);
        }
        // KeyChoiceAndErrorsIT turns this 20 into 20 * 1048576 + 1 bytes to go one byte over the
        // limit.
        assertEquals("20", settings.getProperty("max_file_size"));
        assertEquals("5", settings.getProperty("cert_count"));
        assertEquals("ru", settings.getProperty("lang"));
    }

    @Test
    void versionAnswersTheModuleVersion() {
        // The call is made directly rather than through process, because version opens no dialog.
        // similar compares the JSON regardless of key order.
        JSONObject answer = new JSONObject(MODULE.process("{\"type\":\"version\"}",
                "{\"origin\":\"" + ORIGIN.getAddress() + "\"}"));
        assertTrue(new JSONObject("{\"result\":{\"version\":\"1.0.0\"},\"errorCode\":\"NONE\"}").similar(answer));
    }

    @Test
    void loginUploadsTheSessionWithItsSignatureAndCertificate() throws Exception {
        // The steps follow the order in which the login job opens its dialogs: key source, key
        // file, password.
        JSONObject answer = process(login("login/upload", ""), FROM_DISK, choose(key), password(PASSWORD));
        assertEquals("NONE", answer.getString("errorCode"));
        String saved = saved(answer);
        assertEquals("login/upload", fields(saved).getProperty("path"));
        Map<String, byte[]> zip = zip(saved);
        // file_1 holds the session id bytes, file_2 the detached signature over them, and file_3
        // the signer's certificate.
        assertArrayEquals("session-42".getBytes(StandardCharsets.UTF_8), zip.get("file_1"));
        assertTrue(new SignUtil().verifySignOld(zip.get("file_2"), zip.get("file_1")));
        // Without tsaURL the signer has no unsigned attributes, so no timestamp is attached.
        assertNull(signer(zip.get("file_2")).getUnsignedAttributes());
        assertTrue(subject(zip.get("file_3")).contains("CN=User a"));
    }

    @Test
    void tsaUrlAddsATimeStampOfTheSignature() throws Exception {
        JSONObject answer = process(login("login/upload", ",\"tsaURL\":\"Y\""), FROM_DISK, choose(key),
                password(PASSWORD));
        Map<String, byte[]> zip = zip(saved(answer));
        SignerInformation signer = signer(zip.get("file_2"));
        // The timestamp token is the first value of the signer's unsigned signatureTimeStampToken
        // attribute.
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
        // The imprint must equal SHA-256 of the signature value, which shows that the timestamp
        // covers the signature rather than the data.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        assertTrue(new SignUtil().verifySignOld(zip.get("file_2"), zip.get("file_1")));
    }

    @Test
    void fileSignsThePickedPdfAndUploadsItWithItsAttributes() throws Exception {
        // choose(pdf) comes first because the file job asks for the document before the key
        // source.
        JSONObject answer = process(file(",\"fileAttributes\":\"doc-7\""), choose(pdf), FROM_DISK, choose(key),
                password(PASSWORD));
        String saved = saved(answer);
        Properties fields = fields(saved);
        assertEquals("user1", fields.getProperty("userName"));
        assertEquals("doc-7", fields.getProperty("fileAttributes"));
        // The field is absent here because the document itself is uploaded. Compare the
        // downloadURL case, where it is signedFileFromServer.
        assertNull(fields.getProperty("SignatureOnly"));
        Map<String, byte[]> zip = zip(saved);
        assertArrayEquals(Files.readAllBytes(pdf), zip.get("file_1"));
        assertTrue(new SignUtil().verifySignOld(zip.get("file_2"), zip.get("file_1")));
    }

    @Test
    void fileFromDownloadUrlUploadsOnlyTheSignatureAndCertificate() throws Exception {
        byte[] contract = "%PDF-1.4 a contract".getBytes(StandardCharsets.UTF_8);
        siteFile("files/contract.pdf", contract);
        // No file chooser opens for the document: the job fetches files/contract.pdf from the
        // origin instead.
        JSONObject answer = process(file(",\"downloadURL\":\"files/contract.pdf\""), FROM_DISK, choose(key),
                password(PASSWORD));
        String saved = saved(answer);
        assertEquals("signedFileFromServer", fields(saved).getProperty("SignatureOnly"));
        Map<String, byte[]> zip = zip(saved);
        // Here file_1 is the signature, checked against the contract bytes. No entry carries the
        // contract itself.
        assertEquals(Set.of("file_1", "file_2", "file_name_mappings.xml"), zip.keySet());
        assertTrue(new SignUtil().verifySignOld(zip.get("file_1"), contract));
    }

    @Test
    void uploadOnlyUploadsThePickedFileUnsigned() throws Exception {
        // With uploadOnly Y only the file chooser opens, with no key dialogs, and the file goes up
        // unsigned.
        String saved = saved(process(file(",\"uploadOnly\":\"Y\""), choose(pdf)));
        assertEquals("notSignedFile", fields(saved).getProperty("NotSignedFile"));
        Map<String, byte[]> zip = zip(saved);
        assertEquals(Set.of("file_1", "file_name_mappings.xml"), zip.keySet());
        assertArrayEquals(Files.readAllBytes(pdf), zip.get("file_1"));
    }

    @Test
    void verifyShowsThatAValidSignatureIsValid() throws Exception {
        byte[] data = "verified data".getBytes(StandardCharsets.UTF_8);
        siteFile("valid/data", data);
        siteFile("valid/data.p7s", sign(key, "a", data));
        // A valid signature yields result OK and a message dialog titled Внимание.
        JSONObject answer = process(verify("valid/data", "valid/data.p7s"), message("Внимание"));
        assertEquals("NONE", answer.getString("errorCode"));
        assertEquals("OK", answer.getString("result"));
        assertEquals("Подпись верна", MESSAGES.get(MESSAGES.size() - 1));
    }

    @Test
    void verifyOfASignatureOverOtherDataFails() throws Exception {
        // The signature covers different bytes from the data stored next to it.
        siteFile("invalid/data", "other data".getBytes(StandardCharsets.UTF_8));
        siteFile("invalid/data.p7s", sign(key, "a", "signed data".getBytes(StandardCharsets.UTF_8)));
        assertError("SIGN_VERIFICATION_FAILED", "Подпись неверна",
                process(verify("invalid/data", "invalid/data.p7s"), message("Ошибка")));
    }

    @Test
    void verifyOfASignatureByAnExpiredCertificateAnswersValidityExpired() throws Exception {
        // -startdate -400d with -validity 30 makes a certificate that ended about 370 days ago.
        Path expired = keyFile("expired", new String[] {"x"}, "-startdate", "-400d", "-validity", "30");
        byte[] data = "old data".getBytes(StandardCharsets.UTF_8);
        siteFile("expired/data", data);
        siteFile("expired/data.p7s", sign(expired, "x", data));
        assertError("VALIDITY_EXPIRED", "Срок действия сертификата истёк",
                process(verify("expired/data", "expired/data.p7s"), message("Ошибка")));
    }

    @Test
    void verifyRefusesAMissingAddressAndASiteOutsideTheAllowedOnes() throws Exception {
        byte[] data = "allowed data".getBytes(StandardCharsets.UTF_8);
        siteFile("allowed/data", data);
        siteFile("allowed/data.p7s", sign(key, "a", data));
        assertError("NOT_VALID_URL", "Недопустимый адрес",
                process("{\"type\":\"verify\",\"fileSignURL\":\"allowed/data.p7s\"}", message("Ошибка")));
        assertError("NOT_VALID_URL", "Недопустимый адрес", processFrom("http://localhost:8000",
                verify("allowed/data", "allowed/data.p7s"), message("Ошибка")));
    }

    /**
     * Each id is appended to its URL prefix, so file 1 is read as files?fileId=1 and signature 11
     * as signs?signId=11. Arrays.toString gives [11, 12], a valid JSON array.
     */
    private static String verifyAll(String userName, int fileId, int... signatureIds) {
        return "{\"type\":\"verifyAll\",\"userName\":\"" + userName + "\",\"fileDataURL\":\"files?fileId=\","
                + "\"fileSignURL\":\"signs?signId=\",\"signVerifyResURL\":\"verify/results\",\"items\":[{\"fileId\":"
                + fileId + ",\"signaturesIds\":" + Arrays.toString(signatureIds) + "}]}";
    }

    /** The verification results that were posted to the site for that user. */
    private static String posted(String userName) throws Exception {
        // Posted bodies are searched among the site's .txt files and matched by their user prefix.
        // A marker string is returned instead of null so that a failed assertion prints it.
        try (var files = Files.list(SITE)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".txt")).toList()) {
                String posted = Files.readString(file);
                if (posted.startsWith("userName=" + userName + "&verifyRes=")) {
                    return posted;
                }
            }
        }
        return "nothing posted for " + userName;
    }

    @Test
    void verifyAllPostsTheResultOfEverySignature() throws Exception {
        byte[] data = "data of file 1".getBytes(StandardCharsets.UTF_8);
        siteFile("files?fileId=1", data);
        siteFile("signs?signId=11", sign(key, "a", data));
        siteFile("signs?signId=12", sign(key, "a", data));
        JSONObject answer = process(verifyAll("user1", 1, 11, 12), message("Внимание"));
        assertEquals("NONE", answer.getString("errorCode"));
        assertEquals("Все подписи верны", MESSAGES.get(MESSAGES.size() - 1));
        String posted = posted("user1");
        // Each signature id is reported as id-Y; or id-N;, for example 11-Y; and 12-Y;.
        assertTrue(posted.contains("11-Y;") && posted.contains("12-Y;"), posted);

        // The second run goes under user2 so that posted finds this run's body and not user1's.
        // Signature 13 covers other data.
        siteFile("signs?signId=13", sign(key, "a", "other data".getBytes(StandardCharsets.UTF_8)));
        process(verifyAll("user2", 1, 11, 13), message("Ошибка"));
        assertEquals("Найдена неверная подпись", MESSAGES.get(MESSAGES.size() - 1));
        posted = posted("user2");
        assertTrue(posted.contains("11-Y;") && posted.contains("13-N;"), posted);
    }

    @Test
    void unknownTypeOrARequestThatIsNotJsonAnswersAnError() throws Exception {
        // A JSON request with an unknown type gets an error message dialog.
        assertError("TYPE_NOT_SUPPORTED", "Тип запроса не поддерживается",
                process("{\"type\":\"sign\"}", message("Ошибка")));
        // A body that is not JSON opens no dialog, so no steps are given; it answers OTHER.
        assertEquals("OTHER", process("type=version").getString("errorCode"));
    }
}
