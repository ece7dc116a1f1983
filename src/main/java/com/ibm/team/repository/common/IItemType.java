package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.impl.ItemTypeRegistry;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The type of an item: creates its items and handles. There is one instance per type, found in
 * {@link IRegistry#INSTANCE} by name and namespace.
 */
public interface IItemType extends IType {

	/**
	 * The item types of the registered model packages.
	 */
	interface IRegistry {

		/**
		 * One registry for the program, made when the interface is first loaded. Every ITEM_TYPE
		 * constant of the item interfaces is looked up here.
		 */
		IRegistry INSTANCE = new ItemTypeRegistry();

		/**
		 * The item type of the item class with this name in the model package with this
		 * namespace, or null if there is no such item class.
		 */
		IItemType getItemType(String name, String namespaceURI);
	}

	/**
	 * A new item of this type with a fresh item id, to be changed and saved.
	 */
	<T extends IItem> T createItem();

	/**
	 * A handle to the item with this id; with a state id, a handle to that state.
	 */
	IItemHandle createItemHandle(UUID itemId, UUID stateId);

	/**
	 * The model class of the items for EClass.class, else null.
	 */
	Object getAdapter(Class adapter);

	/**
	 * The query model of the items of this type, from which queries over them are made.
	 */
	IDynamicItemQueryModel getQueryModel();

	/**
	 * Whether every state of the items is kept.
	 */
	boolean isAuditable();

	/**
	 * Whether the items carry extension properties in their states.
	 */
	boolean allowsStateExtensions();
}
