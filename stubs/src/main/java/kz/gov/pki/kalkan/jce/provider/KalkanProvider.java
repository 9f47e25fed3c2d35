/* Stand-in for the KALKAN crypto provider: a provider named "KALKAN" that hands its work to Bouncy Castle's. */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {
    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "Stand-in for the KALKAN provider, backed by Bouncy Castle");
        putAll(new BouncyCastleProvider());
    }
}
