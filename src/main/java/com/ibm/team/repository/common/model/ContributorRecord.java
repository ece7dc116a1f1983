package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorRecord;

import java.util.List;

/**
 * The model of a contributor record.
 */
public interface ContributorRecord extends Auditable, ContributorRecordHandle, IContributorRecord {

	/**
	 * The {@link ContributorIdentity identities} the user is known by.
	 */
	List getIdentities();
}
