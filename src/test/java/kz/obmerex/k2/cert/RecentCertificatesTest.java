/*
 * Two tests drive the certificate code through the properties from PropertyUtil. One sets
 * cert_count and checks which entries CertificatesFile keeps, and in what order. The other sets
 * use_first_certificate and cert_pass, saves a certificate through CertContainer, and checks that
 * a new SignDataItem takes that very certificate and that password.
 */
package kz.obmerex.k2.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.util.PropertyUtil;
import kz.obmerex.k2.util.SignUtil;

/** The list of recent certificates, and the first of them used without asking when so set. */
class RecentCertificatesTest {

    private static CertificateDetail detail(String keyId) {
        CertificateDetail detail = new CertificateDetail();
        detail.setSerialNumber(keyId);
        detail.setPath("/keys/" + keyId + ".p12");
        detail.setStorageName("PKCS12");
        return detail;
    }

    @Test
    void listKeepsTheLatestCertCountCertificatesOnceEach() {
        PropertyUtil.getProperties().setProperty("cert_count", "2");
        CertificatesFile file = new CertificatesFile();
        file.getCertificateDetailList();
        for (String keyId : new String[] {"a", "b", "c", "c"}) {
            file.addCertificateDetail(detail(keyId));
        }
        // Each detail call builds a new object, so the list is compared with equals, not identity.
        // With cert_count 2, adding a, b, c, c drops the repeated c and the oldest a, which leaves
        // b then c.
        assertEquals(List.of(detail("b"), detail("c")), file.getCertificateDetailList());
    }

    @Test
    void firstRecentCertificateIsUsedWithCertPassWhenSet() throws Exception {
        PropertyUtil.getProperties().setProperty("use_first_certificate", "Y");
        PropertyUtil.getProperties().setProperty("cert_pass", "secret");
        CertContainer.init();
        CertContainer.getDefaultCert();
        CertificateDetail first = detail("first");
        CertContainer.saveCertInFileList(first);
        SignDataItem item = new SignDataItem();
        item.setCertificateAndOther(new SignUtil());
        // assertSame needs the saved object itself; an equal copy would fail.
        assertSame(first, item.getCertificateDetail());
        assertEquals("secret", item.getPassword());
    }
}
