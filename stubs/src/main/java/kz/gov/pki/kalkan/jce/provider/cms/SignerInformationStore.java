/* Stand-in for Kalkan's store of the signers of a CMS signature. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.util.Collection;
import java.util.List;

public class SignerInformationStore {
    private final List<SignerInformation> signers;

    public SignerInformationStore(List<SignerInformation> signers) {
        this.signers = signers;
    }

    public Collection<SignerInformation> getSigners() {
        return signers;
    }
}
