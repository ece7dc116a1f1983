package com.ibm.team.repository.service.internal.dataaccess;

/**
 * What the import of one item state did, as the mediator service records it.
 */
public class ItemImportStatus {

	private boolean stateWritten;
	private boolean itemCreated;

	/**
	 * Each call replaces the itemCreated value of an earlier call.
	 */
	void recordStateWritten(boolean itemCreated) {
		this.stateWritten = true;
		this.itemCreated = itemCreated;
	}
}
