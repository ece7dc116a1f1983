package com.ibm.team.repository.service.internal;

/**
 * Who a stored content belongs to. Claimed content belongs to the item that references it;
 * content not yet claimed by an item belongs to the contributor who stored it.
 */
public interface IContentClaimInfo {
}
