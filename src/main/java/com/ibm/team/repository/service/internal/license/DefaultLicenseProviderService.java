package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.service.AbstractService;

/**
 * The licences given to a new user: the ids of the setting defaultLicenseIds, separated by
 * commas (none by default).
 */
public class DefaultLicenseProviderService extends AbstractService implements IDefaultLicenseProviderService {

	public String[] getDefaultLicenseIds() {
		String ids = getStringConfigProperty("defaultLicenseIds"); //$NON-NLS-1$
		return ids == null || ids.trim().length() == 0 ? new String[0] : ids.trim().split("\\s*,\\s*"); //$NON-NLS-1$
	}
}
