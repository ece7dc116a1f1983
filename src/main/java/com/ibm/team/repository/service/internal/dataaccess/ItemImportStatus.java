package com.ibm.team.repository.service.internal.dataaccess;

/**
 * What the import of one item state did, as the mediator service records it.
 */
public class ItemImportStatus {

	private boolean stateWritten;
	private boolean itemCreated;

	/**
	 * @return whether the state was written; false if it was stored already
	 */
	public boolean isStateWritten() {
		return stateWritten;
	}

	/**
	 * @return whether the import created the item
	 */
	public boolean isItemCreated() {
		return itemCreated;
	}

	void recordStateWritten(boolean itemCreated) {
		this.stateWritten = true;
		this.itemCreated = itemCreated;
	}
}
