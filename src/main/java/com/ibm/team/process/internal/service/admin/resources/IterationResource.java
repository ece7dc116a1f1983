package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.UUID;

/**
 * The resource URLs of iterations: &lt;repository&gt;/process/iterations/&lt;id&gt;.
 */
public class IterationResource {

	private static String prefix(IServiceContext service) {
		String root = service.getTeamRepositoryURL();
		// A root with or without a closing slash gives the same prefix,
		// <root>/process/iterations/.
		return (root.endsWith("/") ? root : root + '/') + "process/iterations/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the iteration's handle, or null when the URL names no iteration of this server
	 */
	public static IIterationHandle getIterationHandleForResourceURL(String resourceURL, IServiceContext service) {
		String prefix = prefix(service);
		// A null URL, or one under another prefix, gives null. Whatever follows the prefix is read
		// as the iteration's UUID.
		if (resourceURL == null || !resourceURL.startsWith(prefix)) {
			return null;
		}
		return (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(resourceURL.substring(prefix.length())), null);
	}

	public static String getResourceURLForIterationHandle(IIterationHandle iteration, IServiceContext service) {
		// The last segment is the item id's UUID value, the same part
		// getIterationHandleForResourceURL reads back.
		return prefix(service) + iteration.getItemId().getUuidValue();
	}
}
