package com.ibm.team.repository.service.jts.internal.userregistry.ldap;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Brings the users of the LDAP groups the registry maps into the repository as contributors, and
 * keeps their names and e-mail addresses up to date.
 */
public interface ILDAPNightlySyncService {

	/**
	 * While a sync runs, getSynchronizationProgress reports 0 to 100, and abortUserSynchronization
	 * asks it to stop.
	 */
	void synchronizeUsers() throws TeamRepositoryException;

	void abortUserSynchronization() throws TeamRepositoryException;

	/**
	 * @return the progress of the running sync, 0 to 100, or -1 if none runs
	 */
	int getSynchronizationProgress();
}
