package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of a group of contributors with its own read-access context.
 */
public interface AccessGroup extends Auditable, IAccessGroup {

	/**
	 * Writes the access group's owningApplicationKey attribute, which has no default literal,
	 * unlike the project area's.
	 */
	void setOwningApplicationKey(String value);

	boolean isPrivateGroup();

	void setPrivateGroup(boolean value);

	void setArchived(boolean value);
}
