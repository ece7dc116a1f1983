package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;

/**
 * An item of the process model.
 */
public interface IProcessItem extends IAuditable, IProcessItemHandle {

	/**
	 * The kind of process item: 1 project area, 2 team area, 3 process definition, 4 process
	 * provider cache item, 5 development line, 6 iteration, 7 iteration type, 8 attachment, 9 read
	 * access list, 10 project link.
	 */
	int getProcessItemType();

	String getName();

	void setName(String value);

	String getLabel();

	void setLabel(String value);

	boolean isArchived();

	void setArchived(boolean value);

	/**
	 * The description; a changeable copy without one is given an empty one.
	 */
	IDescription getDescription();

	/**
	 * Process areas instead set one context id per ReadAccessContextType through
	 * IProcessArea.setContextId.
	 */
	void setContextId(UUID value);

	/**
	 * Whether this item was created here and has not been saved yet.
	 */
	boolean isNewItem();
}
