package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.sql.Timestamp;

/**
 * Something that happened to an item: of a category, with a title and a description, at a time,
 * in a read-access context, with string extensions such as the action taken.
 */
public interface IChangeEvent extends ISimpleItem, IChangeEventHandle {

	/**
	 * Creates change events about an item, at the current time.
	 */
	public static class Factory {
		/**
		 * The event refers to the item's handle without a state id, so it points to the item, not
		 * to the state it was made from. The time is taken from this machine's clock at creation.
		 */
		public IChangeEvent newInstance(IItem item) {
			ChangeEvent event = (ChangeEvent) ITEM_TYPE.createItem();
			event.setItem(item.getItemHandle());
			event.setEventTime(new java.util.Date());
			return event;
		}
	}

	Factory FACTORY = new Factory();

	void setAuthor(IContributorHandle value);

	/**
	 * @return the process area the event belongs to, or null
	 */
	IAuditableHandle getProcessArea();

	void setProcessArea(IAuditableHandle value);


	/**
	 * Looked up when the interface is first loaded; null if the model package has no such class.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getChangeEvent().getName(), RepositoryPackage.eNS_URI);

	void setCategory(String value);

	void setTitle(String value);

	void setDescription(String value);

	void setItem(IItemHandle value);

	void setTime(Timestamp value);

	void setStringExtension(String key, String value);

	void setContextId(UUID value);
}
