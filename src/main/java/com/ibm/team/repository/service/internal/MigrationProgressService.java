package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.AbstractService;

/**
 * The migration state of this server: it runs no repository or application migration, so none is
 * ever in progress.
 */
public class MigrationProgressService extends AbstractService implements IMigrationProgressService {

	/**
	 * Neither method reads any state, so each answers false even while the server starts or stops.
	 */
	public boolean isMigrationInProgress() {
		return false;
	}

	/**
	 * The application id is not read.
	 */
	public boolean isApplicationMigrationInProgress(String applicationId) {
		return false;
	}
}
