package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.repository.service.vvc.sdk.IVVCConfigurationManagerService;
import com.ibm.team.vvc.sdk.model.IWorkspace;

import java.util.Collection;
import java.util.Map;

/**
 * Workspaces over the VVC configuration cache: a workspace is a configuration of the workspace
 * type, and its changes go through the cache's updateConfiguration.
 */
public class VVCConfigurationManagerService extends AbstractService implements IVVCConfigurationManagerService {

	/**
	 * Returns null for an unknown id as well as for any type other than workspace, since equals is
	 * called on the constant.
	 */
	public IWorkspace getWorkspace(final String configurationId) throws TeamRepositoryException {
		String type = getService(IVVCConfigurationCacheService.class).getConfigurationType(configurationId);
		if (!IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE.equals(type)) {
			return null;
		}
		// The workspace holds only the id; its type is not checked again when it is updated.
		return new IWorkspace() {
			public String getConfigurationId() {
				return configurationId;
			}
		};
	}

	/**
	 * The comment is not kept: configurations record no history of their changes.
	 */
	public void updateWorkspace(IWorkspace workspace, String comment, Map<String, VersionAndStorage> addedVersions,
			Collection<String> removedConcepts) throws TeamRepositoryException {
		// The added and removed collections are passed as given.
		getService(IVVCConfigurationCacheService.class).updateConfiguration(workspace.getConfigurationId(), addedVersions, removedConcepts);
	}
}
