package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Tells whether a migration of the repository, or of one application's data, is running.
 */
public interface IMigrationProgressService {

  boolean isMigrationInProgress() throws TeamRepositoryException;

  /**
   * Asks only about the migration of the one application named by its id.
   */
  boolean isApplicationMigrationInProgress(String applicationId) throws TeamRepositoryException;
}
