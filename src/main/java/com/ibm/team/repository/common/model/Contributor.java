package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;

/**
 * The model of a contributor.
 */
public interface Contributor extends Auditable, ContributorHandle, IContributor {

	/**
	 * The item id of the administrator's contributor, made at the first start.
	 */
	UUID ADMIN_UUID = UUID.valueOf("_tAEUoAAAEdiMFLMw1Ot56Q"); //$NON-NLS-1$
}
