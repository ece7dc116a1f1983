package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.service.IPostTransactionTask;
import com.ibm.team.repository.service.ServiceRegistry;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

/**
 * The task <code>asyncIndexing</code> of <code>com.ibm.team.fulltext</code>: indexes the artifacts
 * of its {@link AsyncParam}s once the transaction that asked for it committed.
 */
public class AsyncIndexingTask implements IPostTransactionTask {

	/**
	 * Each AsyncParam holds the collection of artifacts that an asynchronous index call queued;
	 * the cast fails if it holds anything else.
	 */
	@SuppressWarnings("unchecked")
	public void run(EObject[] parameters) throws Exception {
		// All parameters are queued before one update indexes them together.
		for (EObject parameter : parameters) {
			FulltextIndex.addPending((Collection<IInformationArtifact>) ((AsyncParam) parameter).getParameter());
		}
		((IFullTextService) ServiceRegistry.getInstance().getService(IFullTextService.class.getName())).updateIndex(null);
	}
}
