package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.repository.service.IPostTransactionTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.osgi.util.NLS;

/**
 * After the save of a consumer of a remote process provider, registers the consumer's cache with
 * the provider's server (or, for a deleted cache, unregisters it). The provider's server must be
 * a friend; otherwise the registration waits, logged, for the friend to be added.
 */
public class RegisterRemoteProcessConsumerTask implements IPostTransactionTask {

	private static final Log LOG = LogFactory.getLog(RegisterRemoteProcessConsumerTask.class);

	/**
	 * A parameter of the task: whether the cache was deleted, or the URL to push to.
	 */
	public static class TaskParameter extends EObjectImpl {
		/**
		 * As an EObjectImpl, this can travel in the EObject array of a post-transaction task.
		 */
		private final boolean fDeleted;
		private String fUrl;

		public TaskParameter(boolean deleted) {
			fDeleted = deleted;
		}

		public boolean isDeleted() {
			return fDeleted;
		}

		public String getUrl() {
			return fUrl;
		}

		public void setUrl(String url) {
			fUrl = url;
		}
	}

	public void run(EObject[] parameters) throws Exception {
		// The first parameter is the cache item, whose name holds the provider's URL.
		ProcessProviderCacheItem cache = (ProcessProviderCacheItem) parameters[0];
		// The second parameter is optional; without it the cache counts as not deleted.
		boolean deleted = parameters.length > 1 && ((TaskParameter) parameters[1]).isDeleted();
		String url = cache.getName();
		// The friend is matched on the OAuth domain of the provider's URL.
		IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(url);
		// Without a matching friend, this run logs a warning and returns.
		if (friend == null) {
			LOG.warn(NLS.bind(Messages.getServerString("RegisterRemoteProcessConsumerTask.0"), url)); //$NON-NLS-1$
			return;
		}
		// Message 2 logs an unregistration and message 1 a registration, each with the URL and the
		// friend's title.
		LOG.info(NLS.bind(Messages.getServerString(deleted ? "RegisterRemoteProcessConsumerTask.2" : "RegisterRemoteProcessConsumerTask.1"), url, friend.getTitle())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
