package net.galbenia.ajax;

import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ServiceRegistry;

/**
 * What the web client needs to know of the application that hosts it.
 */
public class BootstrapProperties {

	/**
	 * The public URL of the web app, such as https://host:9443/jts, or null before the server's
	 * services run.
	 */
	public static String getFrontsideUrl() {
		IServerDescriptionService description = (IServerDescriptionService) ServiceRegistry.getInstance().getService(IServerDescriptionService.class.getName());
		// The service is looked up on every call, not cached, so the result is null only while no
		// description service is registered.
		return description == null ? null : description.getPublicUriRoot();
	}
}
