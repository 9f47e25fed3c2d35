/*
 * Stand-in for the host program that loads the module: an embedded Felix framework whose system
 * bundle exports the stand-in packages, with the KALKAN provider and a console log service
 * registered and the TSA stand-in started, the module's bundle installed and started in it, and
 * each request passed to the ModuleService that the bundle registers (module=K2Sign).
 * Usage: java standin.HostLauncher <bundle jar> <origin> [request ...]; without requests, one a
 * line from standard input. Each answer is printed on a line of its own.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.provider.utils.CMSUtil;

public final class HostLauncher {
    private static final String HOST_PACKAGES = "kz.gov.pki.osgi.layer.api,kz.gov.pki.kalkan,"
            + "kz.gov.pki.kalkan.asn1,kz.gov.pki.kalkan.asn1.x509,kz.gov.pki.kalkan.exception,"
            + "kz.gov.pki.kalkan.jce.provider,kz.gov.pki.kalkan.jce.provider.cms,kz.gov.pki.kalkan.tsp,"
            + "kz.gov.pki.kalkan.util.encoders,kz.gov.pki.provider.exception,kz.gov.pki.provider.utils,"
            + "kz.gov.pki.provider.utils.verifier,kz.gov.pki.reference,org.osgi.service.log;version=1.3.0";

    private final Framework framework;
    private final ModuleService module;

    public HostLauncher(File bundleJar) throws Exception {
        Provider provider = Security.getProvider(KalkanProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new KalkanProvider();
            Security.addProvider(provider);
        }
        System.setProperty(CMSUtil.TSA_URL_PROPERTY, new TsaServer(0).getAddress());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("k2host").toString());
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(LogService.class, new ConsoleLog(), null);
        context.registerService(Provider.class, provider, null);
        context.installBundle(bundleJar.toURI().toString()).start();
        ServiceReference<ModuleService> reference =
                context.getServiceReferences(ModuleService.class, "(module=K2Sign)").iterator().next();
        module = context.getService(reference);
    }

    /** The module that the bundle registered. */
    public ModuleService getModule() {
        return module;
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10_000);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostLauncher <bundle jar> <origin> [request ...]");
            System.exit(2);
        }
        HostLauncher host = new HostLauncher(new File(args[0]));
        String messageFrom = "{\"origin\":\"" + args[1] + "\"}";
        Stream<String> requests = args.length > 2 ? Arrays.stream(args, 2, args.length)
                : new BufferedReader(new InputStreamReader(System.in, UTF_8)).lines().filter(line -> !line.isBlank());
        requests.forEach(request -> System.out.println(host.module.process(request, messageFrom)));
        host.stop();
        System.exit(0);
    }

    /** The host's log service: each entry on standard error. */
    private static final class ConsoleLog implements LogService {
        private static final String[] LEVELS = {"?", "ERROR", "WARNING", "INFO", "DEBUG"};

        @Override
        public void log(int level, String message) {
            log(null, level, message, null);
        }

        @Override
        public void log(int level, String message, Throwable exception) {
            log(null, level, message, exception);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void log(ServiceReference reference, int level, String message) {
            log(reference, level, message, null);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void log(ServiceReference reference, int level, String message, Throwable exception) {
            System.err.println("[host log " + LEVELS[level >= 1 && level <= 4 ? level : 0] + "] " + message);
            if (exception != null) {
                exception.printStackTrace();
            }
        }
    }
}
