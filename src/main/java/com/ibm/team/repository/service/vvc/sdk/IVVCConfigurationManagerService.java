package com.ibm.team.repository.service.vvc.sdk;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.vvc.sdk.model.IWorkspace;

import java.util.Collection;
import java.util.Map;

/**
 * Changes the workspaces of the versioned configurations.
 */
public interface IVVCConfigurationManagerService {

  /**
   * The workspace a configuration id names, or null if it names no workspace.
   */
  IWorkspace getWorkspace(String configurationId) throws TeamRepositoryException;

  /**
   * Maps concepts to new versions, and removes concepts, in a workspace.
   */
  void updateWorkspace(IWorkspace workspace, String comment, Map<String, VersionAndStorage> addedVersions,
      Collection<String> removedConcepts) throws TeamRepositoryException;
}
