package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;

import java.util.List;

/**
 * An item query result over handles already read.
 */
public class ItemQueryResult implements IItemQueryResult {

	private final List<? extends IItemHandle> handles;

	public ItemQueryResult(List<? extends IItemHandle> handles) {
		this.handles = handles;
	}
}
