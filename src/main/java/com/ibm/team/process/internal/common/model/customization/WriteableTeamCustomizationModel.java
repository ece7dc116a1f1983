package com.ibm.team.process.internal.common.model.customization;

import com.ibm.team.process.internal.common.model.ProcessModelChange;

/**
 * A team customization model whose edits are returned as changes of its source. A team area
 * without a customization is edited from {@link #getDefaultXML()}, and flagged as new.
 */
public class WriteableTeamCustomizationModel extends TeamCustomizationModel {

	/**
	 * False until it is set, because the constructor leaves it alone.
	 */
	private boolean fNewCustomization;

	public WriteableTeamCustomizationModel() {
	}

	/**
	 * @return the customization of a team area that has none yet
	 */
	public static String getDefaultXML() {
		// Both children are present but empty, so edits made from this text start from no roles
		// and an empty configuration.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
				+ "<team-customization>\n" //$NON-NLS-1$
				+ "    <role-definitions/>\n" //$NON-NLS-1$
				+ "    <team-configuration/>\n" //$NON-NLS-1$
				+ "</team-customization>\n"; //$NON-NLS-1$
	}

	public boolean isNewCustomization() {
		return fNewCustomization;
	}

	public void setNewCustomization(boolean newCustomization) {
		fNewCustomization = newCustomization;
	}

	public ProcessModelChange[] addRoleDefinitions(String[] ids, String[] labels, String[] descriptions, boolean[] singleCardinality) {
		// Each edit yields one change, wrapped in an array in the same form the specification
		// model returns.
		return new ProcessModelChange[] { addRoles(ids, labels, descriptions, singleCardinality) };
	}

	public ProcessModelChange[] removeRoleDefinitions(String[] ids) {
		return new ProcessModelChange[] { removeRoles(ids) };
	}
}
