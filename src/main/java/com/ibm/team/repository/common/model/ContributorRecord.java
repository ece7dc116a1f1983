package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * The model of a contributor record.
 */
public interface ContributorRecord extends Auditable, ContributorRecordHandle, IContributorRecord {

	/**
	 * The item id of the administrator's record, made at the first start.
	 */
	UUID ADMIN_UUID = UUID.valueOf("_tAEUoAAAEdiMFLMw1Ot56A"); //$NON-NLS-1$

	/**
	 * The {@link ContributorIdentity identities} the user is known by.
	 */
	List getIdentities();
}
