package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Ends the migration of an application's process items to this server.
 */
public interface IProcessMigrationService {

	/**
	 * The project areas, templates and access groups of the application become the sentinel
	 * application's; those of the other applications are removed.
	 */
	void finalizeApplicationMigration(String applicationId) throws TeamRepositoryException;

	/**
	 * The process items of the application, which moved to the server at the new URL, are removed
	 * here; those of the other applications stay.
	 */
	void finalizeHybridApplicationMigrationOnJTS(String applicationId, String newServerUrl) throws TeamRepositoryException;
}
