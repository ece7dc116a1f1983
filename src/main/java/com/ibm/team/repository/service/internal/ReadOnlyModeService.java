package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ReadOnlyModeException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;

/**
 * Reads the setting readOnlyMode (default false) at each call, so a change of
 * teamserver.properties or of the system property takes effect at once.
 */
public class ReadOnlyModeService extends AbstractService implements IReadOnlyModeService {

	public boolean isReadOnlyMode() {
		return getBooleanConfigProperty("readOnlyMode"); //$NON-NLS-1$
	}

	/**
	 * The mode is read once for this check. A switch made right after it does not stop the
	 * caller's write.
	 */
	public void assertNotReadOnlyMode() throws ReadOnlyModeException {
		if (isReadOnlyMode()) {
			throw new ReadOnlyModeException("The server is in read-only mode"); //$NON-NLS-1$
		}
	}
}
