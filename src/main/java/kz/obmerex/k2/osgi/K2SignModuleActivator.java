/*
 * OSGi bundle activator that, on start, looks up the log and provider services and then registers
 * one K2SignModule instance as a ModuleService tagged with module=K2Sign; stop does nothing.
 */
package kz.obmerex.k2.osgi;

import java.util.Hashtable;

import kz.obmerex.k2.K2SignModule;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Активатор Сервиса для Крипто веб-расширения.
 */
public class K2SignModuleActivator implements BundleActivator {

	public void start(BundleContext bundleContext) throws Exception {
		
		// The log and the provider are looked up before the module is built and registered, so
		// both are in place before the module is created.
		BundleLog.LOG.discoverLogService();
		BundleProvider.KALKAN.discoverProviderService();
		
		K2SignModule k2Sign = new K2SignModule();
		registerModule(bundleContext, k2Sign);
		BundleLog.LOG.info("K2SignModule REGISTERED");
	}

	public void stop(BundleContext bundleContext) throws Exception {

	}

	private void registerModule(BundleContext context, K2SignModule k2SignModule) {
		// registerService takes a Dictionary for service properties, hence the Hashtable.
		Hashtable<String, String> props = new Hashtable<>();
		props.put("module", "K2Sign");
		context.registerService(ModuleService.class.getName(), k2SignModule, props);
	}

}
