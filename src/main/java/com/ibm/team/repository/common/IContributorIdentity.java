package com.ibm.team.repository.common;

/**
 * One identity a user is known by: the id of a contributor item.
 */
public interface IContributorIdentity {

	/**
	 * The item id of one contributor, as IContributorRecord.getIdentities lists them.
	 */
	UUID getId();
}
