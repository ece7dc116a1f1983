package com.ibm.team.process.common;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

/**
 * A project area or a team area: its administrators, its members with their team data, and its description.
 */
public interface IProcessArea extends IProcessContainer, IProcessAreaHandle {

	/**
	 * The values a process area keeps for each of its members by key, such as "roles".
	 */
	interface ITeamData {

		/**
		 * The member's value under the key, or null.
		 */
		String getContributorData(IContributorHandle contributor, String key);

		/**
		 * Writing under "roles" changes what getRoleAssignments returns, since role assignments
		 * are kept there by id.
		 */
		void setContributorData(IContributorHandle contributor, String key, String value);
	}

	/**
	 * Administrators are kept apart from members; for a fetch, ProcessCommon.getPropertyName may
	 * map "administrators" to internalAdmins.
	 */
	IContributorHandle[] getAdministrators();

	void addAdministrator(IContributorHandle value);

	void removeAdministrator(IContributorHandle value);

	void setAdministrators(IContributorHandle[] value);

	IContributorHandle[] getMembers();

	void addMember(IContributorHandle value);

	void removeMember(IContributorHandle value);

	/**
	 * Asks about one contributor without going through the array getMembers returns.
	 */
	boolean hasMember(IContributorHandle contributor);

	/**
	 * The roles of the process given to the member, as its team data under "roles" lists them by
	 * id, in that order.
	 */
	IRole[] getRoleAssignments(IContributorHandle contributor, IRole[] processRoles);

	/**
	 * Gives the member these roles, kept by id in its team data under "roles".
	 */
	void setRoleAssignments(IContributorHandle contributor, IRole[] roles);

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle value);

	/**
	 * Team data is looked up by member and then by key.
	 */
	ITeamData getTeamData();

	/**
	 * The id of the area's read-access context of this kind, or null before it has one.
	 */
	UUID getContextId(IAccessGroup.ReadAccessContextType type);

	/**
	 * An area keeps one context id for each ReadAccessContextType, MEMBERS and SUB_HIERARCHY.
	 */
	void setContextId(IAccessGroup.ReadAccessContextType type, UUID value);

	/**
	 * The path, in a process template, of the process content the area was made from, or null.
	 */
	String getProcessContentPath();

	void setProcessContentPath(String value);

	/**
	 * @return the summary of the area's process, or null
	 */
	String getProcessSummary();
}
