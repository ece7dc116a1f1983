package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;

/**
 * Who a stored content belongs to. Claimed content belongs to the item that references it;
 * content not yet claimed by an item belongs to the contributor who stored it.
 */
public interface IContentClaimInfo {

	boolean isClaimed();

	/**
	 * @return the id of the owning item, or for unclaimed content of the contributor who stored
	 *         it; null for content that was unclaimed from its item
	 */
	UUID getOwnerId();

	/**
	 * @return the database id of the owner's item type, as ItemTypesToDBIDs gives it; 0 if there
	 *         is no owner
	 */
	int getOwnerTypeDbId();
}
