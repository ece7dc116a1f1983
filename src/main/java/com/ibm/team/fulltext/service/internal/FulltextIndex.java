package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The server's full-text index: writes artifacts through the index manager with the read-access
 * checks of the context manager, and keeps the last indexed time of each type. Artifacts indexed
 * asynchronously wait here until an update indexes them.
 */
public class FulltextIndex {

	/**
	 * Static, so artifacts queued through addPending reach whichever instance updates next; the
	 * concurrent queue lets tasks add while an update polls.
	 */
	private static final Queue<IInformationArtifact> PENDING = new ConcurrentLinkedQueue<IInformationArtifact>();

	private final IContextManagerService fContextManagerService;
	private volatile AbstractBackupServerTask fBackupServerTask;

	/**
	 * Only the context manager is read; the other services are those the index is built with.
	 */
	public FulltextIndex(IContextManagerService contextManagerService, IQueryService queryService, IRepositoryItemService itemService, IChangeEventService changeEventService,
			ITimeService timeService, IDistributedOperationService distributedOperationService, IPrimaryAndBackupServersManager serversManager) {
		fContextManagerService = contextManagerService;
	}

	/**
	 * Queues artifacts for the next update.
	 */
	static void addPending(Collection<IInformationArtifact> artifacts) {
		// Duplicates are kept: an artifact queued twice is indexed twice.
		PENDING.addAll(artifacts);
	}

	public void addArtifacts(Collection<IInformationArtifact> artifacts) throws FulltextException, TeamRepositoryException {
		// The index call fills this map with modified times per type, which are then stored as the
		// last indexed times.
		Map<String, Long> mapTypeToModified = new HashMap<String, Long>();
		IndexManagerImpl.getInstance().index(artifacts, true, fContextManagerService, mapTypeToModified, null);
		IndexManagerImpl.getInstance().storeLastIndexedTime(mapTypeToModified);
	}

	public void deleteArtifact(URIReference reference, URIReference container) throws TeamRepositoryException {
		try {
			IndexManagerImpl.getInstance().delete(reference, container, fContextManagerService, null);
		} catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
		} catch (FulltextException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Indexes the artifacts queued by asynchronous indexing, until the monitor is canceled.
	 *
	 * @return the artifacts indexed, empty if none was queued
	 */
	public List<IInformationArtifact> update(IProgressMonitor monitor) throws TeamRepositoryException {
		List<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>();
		IInformationArtifact artifact;
		// The monitor is checked before polling, so cancellation never takes an artifact it then
		// drops; what stays queued waits for the next update.
		while ((monitor == null || !monitor.isCanceled()) && (artifact = PENDING.poll()) != null) {
			artifacts.add(artifact);
		}
		// Nothing queued means the index manager is not called at all.
		if (artifacts.isEmpty()) {
			return artifacts;
		}
		try {
			addArtifacts(artifacts);
		} catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
		} catch (FulltextException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} finally {
			for (IInformationArtifact indexed : artifacts) {
				if (indexed instanceof ContentInformationArtifact) {
					((ContentInformationArtifact) indexed).dispose();
				}
			}
		}
		return artifacts;
	}

	/**
	 * @param task the task that keeps the index up to date, or null once it stops
	 */
	public void setBackupServerTask(AbstractBackupServerTask task) {
		// Volatile, so a task set or cleared here is seen by other threads.
		fBackupServerTask = task;
	}
}
