package net.galbenia.ajax.internal.util;

import com.ibm.team.repository.service.ServiceRegistry;

import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runs work with a service of the OSGi framework the server runs in.
 */
public class OSGiServices {

	/**
	 * Work that uses a service.
	 */
	public interface Runner<T> {
		void run(T service) throws Exception;
	}

	private OSGiServices() {
	}

	/**
	 * Runs the work with the service registered for the type, if one is.
	 *
	 * @param logErrors whether a failure of the work is logged; it is not thrown either way
	 * @return whether a service was found and the work ran without failing
	 */
	public static <T> boolean runWithService(Class<T> type, Runner<T> runner, boolean logErrors) {
		BundleContext context = ServiceRegistry.getInstance().getBundleContext();
		// Without a bundle context, or without a registered service, nothing runs and the result
		// is false.
		ServiceReference reference = context == null ? null : context.getServiceReference(type.getName());
		if (reference == null) {
			return false;
		}
		try {
			// getService can return null if the service went away after the lookup. cast keeps the
			// null, and the runner receives it.
			runner.run(type.cast(context.getService(reference)));
			return true;
		} catch (Exception e) {
			if (logErrors) {
				LogFactory.getLog(OSGiServices.class).error("The work with " + type.getName() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		} finally {
			// This runs after success or failure, releasing the service obtained above.
			context.ungetService(reference);
		}
	}
}
