package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;

import java.util.Map;

/**
 * Migrates the states of an old item type, one state at a time, in the transactions of the online
 * migration.
 */
public interface INewTypeHandler {

	/**
	 * The service that hands states to this handler. A VersionedHandler passes it on to the
	 * handler it wraps, so the contributed handler gets it too.
	 */
	void setNewTypeMigrationService(INewTypeMigrationService service);

	/**
	 * @return the contributed handler that does the work
	 */
	INewTypeHandler getImplementation();

	/**
	 * @return the old item classes whose references are to be replaced by the new item classes
	 */
	Map<Class<? extends IItem>, Class<? extends IItem>> replaceTypes();

	/**
	 * @return the version of the model the states are migrated from
	 */
	String getMigratingFromVersion();

	/**
	 * Migrates a state of the old type.
	 * @param isCurrentState whether it is the current state of its item
	 */
	void handle(IItem oldState, String migratingFromVersion, boolean isCurrentState) throws TeamRepositoryException;

	/**
	 * Called before the transaction of a batch of states commits.
	 */
	void onPreTransactionComplete() throws TeamRepositoryException;

	/**
	 * Called when the transaction of a batch failed and will be run again.
	 */
	void onTransactionFailed();

	/**
	 * Called after the offline processing swapped the migrated states in.
	 */
	void onPostOnlineMigration() throws TeamRepositoryException;

	/**
	 * Undoes what the handler wrote, before the migrated states are deleted.
	 */
	void onRevert() throws TeamRepositoryException;
}
