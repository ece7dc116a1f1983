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
		return "${" + name + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String replaceVariableKeysWithValues(String text, String repositoryUrl, IProjectArea projectArea, IProcessArea processArea, IContributor user) {
		if (text == null) {
			return null;
		}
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
			if (projectArea != null) {
				text = replace(text, "projectAreaDashboardUrl", PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(repositoryUrl, projectArea)); //$NON-NLS-1$
			}
		}
		return text;
	}

	private static String replace(String text, String name, String value) {
		return value == null ? text : text.replace(getVariableSubstitutedString(name), value);
	}
}
