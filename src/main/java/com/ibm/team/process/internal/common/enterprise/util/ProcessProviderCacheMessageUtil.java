package com.ibm.team.process.internal.common.enterprise.util;

import com.ibm.team.process.internal.common.ProcessProviderCacheItem;

/**
 * The message of a remote process provider cache's last update.
 */
public class ProcessProviderCacheMessageUtil {

	/**
	 * @return null when the last update succeeded (status 0), else the message it left, or one
	 *         naming the status code
	 */
	public static String getMessage(ProcessProviderCacheItem cache) {
		if (cache.getStatusCode() == 0) {
			return null;
		}
		String message = cache.getStatusMessage();
		// A missing message still gives text: status 3 gives "The process provider could not be
		// updated (status 3)."
		return message != null ? message : "The process provider could not be updated (status " + cache.getStatusCode() + ")."; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
