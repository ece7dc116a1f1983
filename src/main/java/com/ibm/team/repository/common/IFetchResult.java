package com.ibm.team.repository.common;

import java.util.List;

/**
 * The result of a fetch of several items that reports, instead of failing, the items that do not
 * exist and those the reader may not see.
 */
public interface IFetchResult {

	/**
	 * The items fetched, in the order of their handles.
	 */
	<T extends IItem> List<T> getRetrievedItems();

	/**
	 * Handles for which no item exists. These items are not among the retrieved items.
	 */
	List<IItemHandle> getNotFoundItems();

	List<IItemHandle> getPermissionDeniedItems();
}
