package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Migrates the item states of old item types while the server runs, through the new type
 * handlers of the changed models (model namespace URI to its from and to versions).
 */
public interface INewTypeMigrationService {

	/**
	 * Logs the number of states still to migrate of each old type.
	 */
	void runEstimate(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException;

	/**
	 * Hands the states older than a day to the handlers, in batches of transactions, pausing
	 * between them so that the migration takes the priority's percentage of the time.
	 */
	void runOnlineProcessing(Map<String, String[]> modelVersionChanges, int numStatesPerRun, int priority) throws TeamRepositoryException;

	/**
	 * Hands all remaining states to the handlers, then swaps the migrated states in.
	 */
	void runOfflineProcessing(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException;

	/**
	 * Undoes the migration: the handlers revert, the migrated states are deleted.
	 */
	void runRevert(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException;

	/**
	 * The progress as last saved, including the last migrated state, which is where a run resumes.
	 */
	NewTypeMigrationStatus getStatus() throws TeamRepositoryException;

	void setStatus(NewTypeMigrationStatus status) throws TeamRepositoryException;

	/**
	 * Records a change event saying that the state behind the handle failed to migrate, with the
	 * message and the expiration given.
	 */
	void logChangeEventForStateFailure(IItemHandle handle, String msg, Timestamp expiration) throws TeamRepositoryException;

	/**
	 * The failure events recorded through logChangeEventForStateFailure since startDate.
	 */
	ChangeEvent[] getChangeEventStateFailures(long startDate) throws TeamRepositoryException;

	boolean tableIsNotEmpty(String table) throws TeamRepositoryException;

	/**
	 * The handler of the old item class, keyed by the same Java class as NewTypeHandlerRegistry
	 * uses.
	 */
	INewTypeHandler getNewTypeHandlerForItemType(Class<? extends IItem> itemType);

	void logStateMsg(Object o);

	JazzLog getStatesLog();
}
