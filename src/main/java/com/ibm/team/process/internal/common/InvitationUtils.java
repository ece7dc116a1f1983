package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributor;

import java.util.List;

/**
 * The part of an invitation mail that tells a client how to connect: the repository, the user
 * id, the project area and the team areas, the invited one first.
 */
public class InvitationUtils {

	/**
	 * Builds one key=value line per value, each ended by '\n', in this order: repository URL, user
	 * id, project area name, then one teamArea line per list element in list order. For example,
	 * one team area gives four lines. member and projectArea must not be null.
	 */
	public static String generateInvitationContent(IContributor member, List teamAreas, IProjectArea projectArea, String repositoryURL) {
		StringBuilder content = new StringBuilder();
		content.append("repositoryURL=").append(repositoryURL).append('\n'); //$NON-NLS-1$
		content.append("userId=").append(member.getUserId()).append('\n'); //$NON-NLS-1$
		content.append("projectArea=").append(projectArea.getName()).append('\n'); //$NON-NLS-1$
		// A null list gives no teamArea lines; every element must be an ITeamArea, or the cast
		// throws ClassCastException.
		if (teamAreas != null) {
			for (Object teamArea : teamAreas) {
				content.append("teamArea=").append(((ITeamArea) teamArea).getName()).append('\n'); //$NON-NLS-1$
			}
		}
		return content.toString();
	}
}
