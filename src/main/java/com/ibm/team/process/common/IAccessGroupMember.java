package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * A member of an access group: a process area with the read access context it gives, or a
 * contributor.
 */
public interface IAccessGroupMember {

	/**
	 * @return a project area, team area or contributor handle
	 */
	IItemHandle getItem();

	/**
	 * @return the context type of a process area; MEMBERS for a contributor
	 */
	IAccessGroup.ReadAccessContextType getContextType();
}
