/*
 * Identifies an imported item of an unknown type by its type name, type namespace, item id and an
 * optional state id, all fixed at construction.
 */
package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;

/**
 * A handle to an imported item of a type this server does not know.
 */
public class DynamicItemHandle implements IDynamicItemHandle {

	private final String typeName;
	private final String typeNamespace;
	private final UUID itemId;
	/**
	 * Can be null, as the unknown-items table allows; toString then leaves it out.
	 */
	private final UUID stateId;

	public DynamicItemHandle(String typeName, String typeNamespace, UUID itemId, UUID stateId) {
		this.typeName = typeName;
		this.typeNamespace = typeNamespace;
		this.itemId = itemId;
		this.stateId = stateId;
	}

	public UUID getItemId() {
		return itemId;
	}

	public UUID getStateId() {
		return stateId;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getTypeNamespace() {
		return typeNamespace;
	}

	@Override
	public String toString() {
		// Example: namespace ns, name T, item id X and no state id give ns.T[itemId=X].
		return typeNamespace + '.' + typeName + "[itemId=" + itemId + (stateId == null ? "" : ", stateId=" + stateId) + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
