package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

/**
 * The read contexts of this server. Process areas are not yet contexts here, so no URI names a
 * registered context; callers resolve user contexts ("/users/…") themselves.
 */
public class InternalContextManagerService extends AbstractService implements IInternalContextManagerService {

	public UUID getContextIDFor(String contextURI) {
		return null;
	}
}
