package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

/**
 * Refers to an imported item whose type this server does not know.
 */
public interface IDynamicItemHandle {

	/**
	 * The id the blackboard keeps the item under, whatever its state.
	 */
	UUID getItemId();
}
