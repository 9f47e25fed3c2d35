package kz.obmerex.k2.osgi;

import java.security.Provider;
import java.security.Security;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Криптопровайдер KALKAN: служба java.security.Provider, которую регистрирует хост, а вне
 * фреймворка (или без такой службы) провайдер KALKAN из java.security.Security.
 */
public enum BundleProvider {
	KALKAN;

	private Provider provider;

	public void discoverProviderService() {
		Bundle bundle = FrameworkUtil.getBundle(BundleProvider.class);
		BundleContext context = (bundle != null) ? bundle.getBundleContext() : null;
		if (context == null) {
			return;
		}
		try {
			for (ServiceReference<Provider> reference : context.getServiceReferences(Provider.class, null)) {
				Provider service = context.getService(reference);
				if (name().equals(service.getName())) {
					provider = service;
					return;
				}
				context.ungetService(reference);
			}
		} catch (InvalidSyntaxException e) {
			BundleLog.LOG.error("Provider service lookup failed", e);
		}
	}

	/**
	 * Провайдер, найденный среди служб, иначе зарегистрированный в Security (он добавляется туда,
	 * если его там нет).
	 */
	public synchronized Provider getProvider() {
		if (provider == null) {
			provider = Security.getProvider(name());
			if (provider == null) {
				provider = new KalkanProvider();
				Security.addProvider(provider);
			}
		}
		return provider;
	}
}
