package com.ibm.team.repository.service.internal;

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
}
