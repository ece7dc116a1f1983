package com.ibm.team.process.internal.common.model.customization;

import com.ibm.team.process.internal.common.model.AbstractModel;

/**
 * A team area's customization of its project's process: its roles and its team configuration.
 */
public class TeamCustomizationModel extends AbstractModel {

	public TeamCustomizationModel(String xml) {
		super(xml);
	}

	/**
	 * A model to be initialized later.
	 */
	protected TeamCustomizationModel() {
	}

	/**
	 * The name of this model's configuration element. The specification model uses
	 * "project-configuration" instead.
	 */
	protected String getConfigurationElementName() {
		return "team-configuration"; //$NON-NLS-1$
	}

	/**
	 * @return the permissions of the team configuration, or null when it has none
	 */
	public com.ibm.team.process.internal.common.model.settings.PermissionsElement getPermissions() {
		// Null when there is no team configuration. Otherwise this is that configuration's own
		// permissions child, which may itself be null.
		return getTeamConfiguration() == null ? null : getTeamConfiguration().getPermissions();
	}
}
