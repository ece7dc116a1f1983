package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;

/**
 * The application this server runs: the Jazz Team Server, "jts".
 */
public class ApplicationContextService extends AbstractService implements IApplicationContextService {

	public String getApplicationId() {
		return "jts"; //$NON-NLS-1$
	}
}
