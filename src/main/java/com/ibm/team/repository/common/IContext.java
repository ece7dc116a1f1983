package com.ibm.team.repository.common;

/**
 * Read-access contexts of items: an item is visible to the members of its context.
 */
public interface IContext {

	/**
	 * The context whose items everyone may read.
	 */
	UUID PUBLIC = UUID.valueOf("_PUBLICCONTEXTAAAAAAAAA"); //$NON-NLS-1$
}
