package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;

/**
 * The mode of this server, as its description gives it.
 */
public class ServerModeService extends AbstractService implements IServerModeService {

	public boolean providesCoreIntegrationServices() {
		return getService(IServerDescriptionService.class).providesCoreIntegrationServices();
	}
}
