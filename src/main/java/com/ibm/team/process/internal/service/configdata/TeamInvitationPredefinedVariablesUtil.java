package com.ibm.team.process.internal.service.configdata;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.IContributor;

/**
 * The variables of team invitation texts: ${userName}, ${userId}, ${userEmail},
 * ${projectAreaName}, ${teamAreaName}, ${repositoryUrl} and ${projectAreaDashboardUrl}. A variable
 * whose value is not given stays in the text.
 */
public class TeamInvitationPredefinedVariablesUtil {

	/**
	 * @return the variable as it stands in a text
	 */
	public static String getVariableSubstitutedString(String name) {
		// For example, "userName" gives "${userName}".
		return "${" + name + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String replaceVariableKeysWithValues(String text, String repositoryUrl, IProjectArea projectArea, IProcessArea processArea, IContributor user) {
		// A null text stays null.
		if (text == null) {
			return null;
		}
		// Each group is replaced only when its source is given; otherwise its variables stay in
		// the text.
		if (user != null) {
			text = replace(text, "userName", user.getName()); //$NON-NLS-1$
			text = replace(text, "userId", user.getUserId()); //$NON-NLS-1$
			text = replace(text, "userEmail", user.getEmailAddress()); //$NON-NLS-1$
		}
		if (projectArea != null) {
			text = replace(text, "projectAreaName", projectArea.getName()); //$NON-NLS-1$
		}
		if (processArea != null) {
			text = replace(text, "teamAreaName", processArea.getName()); //$NON-NLS-1$
		}
		if (repositoryUrl != null) {
			text = replace(text, "repositoryUrl", repositoryUrl); //$NON-NLS-1$
			// The dashboard URL needs both the repository URL and the project area.
			if (projectArea != null) {
				text = replace(text, "projectAreaDashboardUrl", PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(repositoryUrl, projectArea)); //$NON-NLS-1$
			}
		}
		return text;
	}

	/**
	 * The order here is the order getAllVariableKeys returns.
	 */
	private static final String[] VARIABLE_KEYS = { "userName", "userId", "userEmail", "projectAreaName", "teamAreaName", "repositoryUrl", "projectAreaDashboardUrl" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/**
	 * @return the variables, as they stand in a text
	 */
	public static String[] getAllVariableKeys() {
		String[] keys = new String[VARIABLE_KEYS.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = getVariableSubstitutedString(VARIABLE_KEYS[i]);
		}
		return keys;
	}

	public static String getVariableLabel(String variableKey) {
		// For example, "${userName}" looks up "TeamInvitationVariable.Label.userName".
		return com.ibm.team.process.internal.service.Messages.getClientString("TeamInvitationVariable.Label." + name(variableKey)); //$NON-NLS-1$
	}

	public static String getVariableDescription(String variableKey) {
		return com.ibm.team.process.internal.service.Messages.getClientString("TeamInvitationVariable.Description." + name(variableKey)); //$NON-NLS-1$
	}

	private static String name(String variableKey) {
		// Takes a key with or without its ${ } wrapping: "${userName}" gives "userName", and
		// "userName" stays as it is.
		return variableKey.startsWith("${") && variableKey.endsWith("}") ? variableKey.substring(2, variableKey.length() - 1) : variableKey; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String replace(String text, String name, String value) {
		// A null value leaves the variable in place. String.replace replaces every occurrence
		// literally, not as a pattern.
		return value == null ? text : text.replace(getVariableSubstitutedString(name), value);
	}
}
