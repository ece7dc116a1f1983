/*
 * Rebuilds the full-text index by clearing the index manager's index and then its last indexed
 * times, either on the calling thread or as a task handed to the asynchronous task manager. Index
 * failures reach the caller as repository exceptions.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

/**
 * Rebuilds the full-text index of the server: empties it and resets its last indexed times.
 */
public class TextIndexerService extends AbstractService implements ITextIndexerService {

	public void rebuildTextIndexes(boolean wait) throws TeamRepositoryException {
		if (wait) {
			rebuild();
			return;
		}
		// When not waiting, the call returns once the task is queued, so a failure in rebuild is
		// thrown from the task and not to this caller.
		getService(IAsynchronousTaskManager.class).addAsynchronousTask(new IAsynchronousTask() {
			public void run() throws Exception {
				rebuild();
			}

			public long getStopTimeout() {
				return 60000;
			}
		});
	}

	private void rebuild() throws TeamRepositoryException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		try {
			indexManager.clear();
			indexManager.clearLastIndexedTimes();
		} catch (FulltextException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}
}
