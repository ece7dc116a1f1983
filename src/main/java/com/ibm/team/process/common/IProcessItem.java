package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;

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
}
