package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

/**
 * A task declared in plugin.xml (extension point
 * <code>com.ibm.team.repository.service.postTransactionTask</code>), which
 * {@link ITransactionService#executeTaskAfterCurrentOutermostTransaction(String, String, EObject[])}
 * runs after the outermost transaction commits.
 */
public interface IPostTransactionTask {

	/**
	 * @param parameters the parameters the task was scheduled with
	 */
	void run(EObject[] parameters) throws Exception;
}
