/*
 * In-memory list of recently used certificates, capped by the configured certificate count. Adding
 * a certificate first trims the oldest entries so that the new one fits within the cap.
 */
package kz.obmerex.k2.cert;

import java.util.ArrayList;
import java.util.List;

import kz.obmerex.k2.util.PropertyUtil;

public class CertificatesFile {

    private List<CertificateDetail> certificateDetailList;

    public CertificatesFile() {
    }

    /**
     * Creates the list on the first call. The delete and add methods use the field directly and
     * rely on this having run.
     */
    public List<CertificateDetail> getCertificateDetailList() {
        if (certificateDetailList == null) {
            certificateDetailList = new ArrayList<>();
        }
        return certificateDetailList;
    }

    /**
     * Keeps only the last countOfLastItems entries. Example: a cap of 3 calls this with 2, and
     * with 5 entries from is 3, so subList(3,5) keeps the last two and add then makes three.
     */
    private void deleteCertificateDetails(int countOfLastItems) {
        int size = certificateDetailList.size();
        if (countOfLastItems >= size) {
            return;
        }
        int from = size - countOfLastItems;
        if (from == 1) {
            certificateDetailList.remove(0);
            return;
        }

        certificateDetailList = certificateDetailList.subList(from, size);
    }

    public void deleteCertificateDetail(CertificateDetail certificateDetail) {
        certificateDetailList.remove(certificateDetail);
    }

    public void addCertificateDetail(CertificateDetail certificateDetail) {
        // A certificate already present, as judged by equals, is ignored and nothing is trimmed.
        if (!certificateDetailList.contains(certificateDetail)) {
            int count = PropertyUtil.getCertCount();
            deleteCertificateDetails(count - 1);
            certificateDetailList.add(certificateDetail);
        }
    }

}
