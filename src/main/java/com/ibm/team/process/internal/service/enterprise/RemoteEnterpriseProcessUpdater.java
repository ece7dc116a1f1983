package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.osgi.util.NLS;

/**
 * Keeps the caches of processes provided by other servers: a project area that names a remote
 * process provider URL gets a cache item of its own, which RegisterRemoteProcessConsumerTask
 * registers with the provider after the save; the cache is deleted when the area stops using it.
 * This server keeps no list of remote consumers of its own providers, so it pushes no changes.
 */
public class RemoteEnterpriseProcessUpdater {

	/**
	 * What RemoteProcessProviderChangeTask pushes: a provider whose process changed, and the
	 * consumer URL it pushes to.
	 */
	public static class ProcessPushArgs {
		private final EObject fProvider;
		private final String fConsumerUrl;

		public ProcessPushArgs(EObject provider, String consumerUrl) {
			fProvider = provider;
			fConsumerUrl = consumerUrl;
		}

		/**
		 * The parameters follow the order RegisterRemoteProcessConsumerTask.run reads: the
		 * provider first, then a not-deleted parameter carrying the consumer URL.
		 */
		public EObject[] toTaskParameters() {
			RegisterRemoteProcessConsumerTask.TaskParameter url = new RegisterRemoteProcessConsumerTask.TaskParameter(false);
			url.setUrl(fConsumerUrl);
			return new EObject[] { fProvider, url };
		}
	}

	private final IServiceContext fServiceContext;

	public RemoteEnterpriseProcessUpdater(IServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	private IRepositoryItemService getItemService() {
		// The item service is looked up from the service context on each call.
		return fServiceContext.getPeerService(IRepositoryItemService.class);
	}

	/**
	 * A project area takes its process from one provider: a local one or a remote one.
	 */
	public void validatePreSetComputedFields(IProjectArea projectArea) throws TeamRepositoryException {
		// A local and a remote provider together are rejected; either one alone, or neither,
		// passes.
		if (projectArea.getProcessProvider() != null && projectArea.getRemoteProcessProviderUrl() != null) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getServerString("RemoteEnterpriseProcessUpdater.0"), projectArea.getName())); //$NON-NLS-1$
		}
	}

	/**
	 * A project area may not be its own process provider.
	 */
	public void validatePostSave(IProjectArea previousArea, IProjectArea newArea) throws TeamRepositoryException {
		// The provider is compared to the area by item id, so any handle to the area itself is
		// rejected.
		if (newArea.getProcessProvider() != null && newArea.getProcessProvider().sameItemId(newArea)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getServerString("RemoteEnterpriseProcessUpdater.1"), newArea.getName())); //$NON-NLS-1$
		}
	}

	/**
	 * @return the new cache item of the area's remote provider, which is to be registered, or null
	 *         when the area names no remote provider or already has its cache
	 */
	public ProcessProviderCacheItem computeRemoteProcessProvider(ProjectArea projectArea) throws TeamRepositoryException {
		String url = projectArea.getRemoteProcessProviderUrl();
		// Without a URL the reference is cleared. The old cache item is not deleted here;
		// deleteUnreferencedProviderCache removes it once the stored area no longer refers to it.
		if (url == null) {
			projectArea.setRemoteProcessProvider(null);
			return null;
		}
		if (projectArea.getRemoteProcessProvider() != null) {
			ProcessProviderCacheItem current = (ProcessProviderCacheItem) getItemService().fetchItem(projectArea.getRemoteProcessProvider(), IRepositoryItemService.COMPLETE);
			// The cache's name holds its URL. An unchanged URL keeps the existing cache, so there
			// is nothing new to register.
			if (url.equals(current.getName())) {
				return null;
			}
		}
		// For a new or changed URL, a fresh cache item is created, named by the URL, with the
		// area's id as its context and the area counted as a reference.
		ProcessProviderCacheItem cache = (ProcessProviderCacheItem) IProcessProviderCacheItem.ITEM_TYPE.createItem();
		cache.setName(url);
		cache.setContextId(projectArea.getItemId());
		cache.incrementReferenceCount();
		// The cache is saved before the area refers to it. The saved copy is both what the area
		// refers to and what is returned.
		cache = (ProcessProviderCacheItem) getItemService().saveItem(cache);
		projectArea.setRemoteProcessProvider(cache);
		return cache;
	}

	/**
	 * @return the cache of the area's former remote provider, deleted, when the stored area no
	 *         longer uses it; else null
	 */
	public ProcessProviderCacheItem deleteUnreferencedProviderCache(IProjectArea previousArea) throws TeamRepositoryException {
		ProjectArea previous = (ProjectArea) previousArea;
		// A new area, or one that had no remote provider, leaves nothing to delete.
		if (previous == null || previous.getRemoteProcessProvider() == null) {
			return null;
		}
		// The check uses the area as stored now, fetched again, not the copy passed in. A cache
		// the stored area still refers to is kept.
		ProjectArea current = (ProjectArea) getItemService().fetchItem(previous.getItemHandle(), IRepositoryItemService.COMPLETE);
		if (current.getRemoteProcessProvider() != null && current.getRemoteProcessProvider().sameItemId(previous.getRemoteProcessProvider())) {
			return null;
		}
		try {
			ProcessProviderCacheItem cache = (ProcessProviderCacheItem) getItemService().fetchItem(previous.getRemoteProcessProvider(), IRepositoryItemService.COMPLETE);
			getItemService().deleteItem(cache);
			return cache;
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	public List<ProcessPushArgs> getProcessPushArgs(IProcessAttachment attachment) throws TeamRepositoryException {
		// Always empty, since no consumers of this server's providers are listed.
		return new ArrayList<ProcessPushArgs>();
	}

	public List<ProcessPushArgs> getProcessPushArgs(IProcessItem[] savedItems, List<IProcessItem> previousItems) throws TeamRepositoryException {
		// Always empty, for the same reason.
		return new ArrayList<ProcessPushArgs>();
	}
}
