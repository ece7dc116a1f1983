package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

/**
 * The transactions of the repository as the services use them.
 */
public interface ITransactionService extends IPrimitiveTransactionService {

	/**
	 * Runs the task declared under the plug-in and id on the asynchronous task manager, once the
	 * outermost transaction the current thread runs commits, or at once if it runs none; the task
	 * is dropped if the transaction rolls back.
	 *
	 * @throws IllegalArgumentException if no such task is declared
	 */
	void executeTaskAfterCurrentOutermostTransaction(String pluginId, String taskId, EObject[] parameters);
}
