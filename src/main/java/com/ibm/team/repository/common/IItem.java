package com.ibm.team.repository.common;

import java.util.Date;

/**
 * A state of a repository item.
 */
public interface IItem extends IItemHandle {

	IItemHandle getItemHandle();

	boolean isWorkingCopy();

	Date modified();

	Object getAdapter(Class adapter);
}
