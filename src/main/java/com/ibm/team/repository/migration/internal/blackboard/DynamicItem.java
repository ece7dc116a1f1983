package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.common.UUID;

/**
 * A state of an imported item whose type this server does not know: what its type is called
 * and the values of its properties, kept until a migration can make a known item of it.
 */
public class DynamicItem extends DynamicItemHandle {

	private final UnknownProperties properties;

	public DynamicItem(String typeName, String typeNamespace, UUID itemId, UUID stateId, UnknownProperties properties) {
		super(typeName, typeNamespace, itemId, stateId);
		// Kept as given. It must not be null when the item is stored, because the store writes its
		// map.
		this.properties = properties;
	}

	public UnknownProperties getProperties() {
		return properties;
	}
}
