package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The read-access contexts of the server. Everyone is in the public context; a user is also in
 * the contexts of the contributors the user is known by; an administrator is in every context.
 * The setting <code>readPermission.enabled</code> (true) says whether reading is restricted by
 * context at all.
 */
public class ContextManagerService extends AbstractService implements IContextManagerService {

	/**
	 * The name of the boolean setting that isReadPermissionEnabled reads.
	 */
	static final String READ_PERMISSION_ENABLED = "readPermission.enabled"; //$NON-NLS-1$

	public boolean isReadPermissionEnabled() {
		return getBooleanConfigProperty(READ_PERMISSION_ENABLED);
	}

	/**
	 * The public and user contexts are checked first, so that the permission service is asked only
	 * about contexts outside them. A member of JAZZ_ADMINS is in every context, and any other
	 * denial means the user is not in it.
	 */
	public boolean isUserInContext(UUID context) {
		if (Arrays.asList(getPublicContexts()).contains(context) || Arrays.asList(getAllUserContexts()).contains(context)) {
			return true;
		}
		try {
			getService(IPermissionService.class).assertPermission(IPermissionService.JAZZ_ADMINS);
			return true;
		} catch (PermissionDeniedException e) {
			return false;
		}
	}

	public UUID[] getPublicContexts() {
		return new UUID[] { IContext.PUBLIC };
	}

	/**
	 * The current contributor's UUID comes first, then its identities, with no duplicates removed.
	 * Without a service context, or with neither value set, the result is an empty array.
	 */
	public UUID[] getAllUserContexts() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		List<UUID> contexts = new ArrayList<UUID>();
		if (context != null && context.getContributorUUID() != null) {
			contexts.add(context.getContributorUUID());
		}
		if (context != null && context.getContributorIdentities() != null) {
			contexts.addAll(Arrays.asList(context.getContributorIdentities()));
		}
		return contexts.toArray(new UUID[contexts.size()]);
	}
}
