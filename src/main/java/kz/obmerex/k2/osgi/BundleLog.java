/*
 * Logs through one shared enum instance. discoverLogService looks up the framework's LogService
 * once. Until that call, or when no service is found, messages go to the console instead.
 */
package kz.obmerex.k2.osgi;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Журнал модуля: через службу журнала фреймворка, если она найдена, иначе в консоль.
 */
public enum BundleLog {
	LOG;

	/**
	 * Null until discoverLogService finds a service, and set back to null when a later call finds
	 * none.
	 */
	private LogService logService;

	/**
	 * Ищет службу журнала через контекст своего бандла; вне фреймворка её нет.
	 */
	public void discoverLogService() {
		// FrameworkUtil gives null when this class was not loaded from a bundle, as in a plain
		// JVM. Each later step is skipped once a link in the chain is null.
		Bundle bundle = FrameworkUtil.getBundle(BundleLog.class);
		BundleContext context = (bundle != null) ? bundle.getBundleContext() : null;
		ServiceReference<LogService> reference = (context != null) ? context.getServiceReference(LogService.class) : null;
		logService = (reference != null) ? context.getService(reference) : null;
	}

	public void info(String message) {
		log(LogService.LOG_INFO, message, null);
	}

	public void debug(String message) {
		log(LogService.LOG_DEBUG, message, null);
	}

	public void error(String message, Throwable throwable) {
		log(LogService.LOG_ERROR, message, throwable);
	}

	private void log(int level, String message, Throwable throwable) {
		if (logService != null) {
			logService.log(level, message, throwable);
			return;
		}
		// On the console only LOG_ERROR goes to standard error. Info and debug both go to standard
		// output, with no level filtering.
		PrintStream out = (level == LogService.LOG_ERROR) ? System.err : System.out;
		out.println(message);
		if (throwable != null) {
			throwable.printStackTrace(out);
		}
	}
}
