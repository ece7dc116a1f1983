package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Finds and saves the contributors: the users of the repository.
 */
public interface IContributorService {

	/**
	 * @return the contributor with the user id, or null if there is none
	 */
	IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;

	/**
	 * @return the record of the contributor with the user id, or null if there is none
	 */
	IContributorRecordHandle fetchContributorRecordByUserId(String userId) throws TeamRepositoryException;

	/**
	 * @return the record of the contributor with the user id, or null if there is none
	 */
	default IContributorRecordHandle fetchContributorRecordByUserId(com.ibm.team.repository.common.IContributorUserId userId) throws TeamRepositoryException {
		// Goes through the string form, so both overloads give the same record. A null userId
		// object throws NullPointerException here.
		return fetchContributorRecordByUserId(userId.getUserId());
	}

	/**
	 * The record that holds the identity, or null if none does.
	 */
	IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity) throws TeamRepositoryException;

	/**
	 * Saves a contributor; a new one gets its details item and its record.
	 *
	 * @throws com.ibm.team.repository.common.StaleDataException if another contributor has the
	 *             user id
	 */
	IContributor saveContributor(IContributor contributor) throws TeamRepositoryException;

	/**
	 * Saves the details and makes them the contributor's.
	 */
	void setContributorDetails(IContributorHandle contributor, IContributorDetails details) throws TeamRepositoryException;

	/**
	 * @return the contributor of a URI that {@link #getURIForContributor} gives, or null if the URI
	 *         names no contributor
	 */
	IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException;

	/**
	 * @return the public URI of the contributor: users/&lt;user id&gt; under the server's URL
	 */
	String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException;
}
