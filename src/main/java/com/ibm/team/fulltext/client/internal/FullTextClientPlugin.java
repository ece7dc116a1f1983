/*
 * Gives the client one lazily built full-text index, set up on first request through the shared
 * index configuration and index manager. getClientFullText sets the base folder and index name
 * before starting the manager, then hands out one ClientFullText for the rest of the process. That
 * instance sends its searches to the query manager and its indexing to the index manager, with a
 * context service that reports read permission as off.
 */
package com.ibm.team.fulltext.client.internal;

import com.ibm.team.fulltext.client.IClientFullText;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.IndexConfig;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.query.IQueryManager;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The full-text client plug-in. Its client full text is a local index, named
 * <code>client</code>, in the folder of the system property
 * <code>com.ibm.team.fulltext.client.indexLocation</code> (by default <code>fulltext-client</code>
 * in the temporary directory); everyone may read and change what it holds.
 */
public final class FullTextClientPlugin {

	public static final String INDEX_LOCATION_PROPERTY = "com.ibm.team.fulltext.client.indexLocation"; //$NON-NLS-1$

	private static final FullTextClientPlugin fgDefault = new FullTextClientPlugin();

	/**
	 * Context service handed to every indexing call: read permission is reported as off, the user
	 * counts as in any context, and no public or user contexts are listed.
	 */
	private static final IContextManagerService NO_READ_PERMISSION = new IContextManagerService() {
		public boolean isReadPermissionEnabled() {
			return false;
		}

		public boolean isUserInContext(UUID context) {
			return true;
		}

		public UUID[] getPublicContexts() {
			return new UUID[0];
		}

		public UUID[] getAllUserContexts() {
			return new UUID[0];
		}
	};

	private IClientFullText fClientFullText;

	public static FullTextClientPlugin getDefault() {
		return fgDefault;
	}

	/**
	 * Synchronized so that concurrent first callers start the manager once and share one instance;
	 * later calls return the cached one.
	 */
	public synchronized IClientFullText getClientFullText() throws FulltextException {
		if (fClientFullText == null) {
			// The base location is static and shared, so it must be set before startup; with a
			// temporary directory of /tmp and no property set, it becomes /tmp/fulltext-client.
			IndexConfig.setIndexBaseLocation(System.getProperty(INDEX_LOCATION_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "fulltext-client").getPath())); //$NON-NLS-1$ //$NON-NLS-2$
			IndexManagerImpl.getInstance().setFullTextIndexName("client"); //$NON-NLS-1$
			IndexManagerImpl.getInstance().startup();
			fClientFullText = new ClientFullText();
		}
		return fClientFullText;
	}

	private static class ClientFullText implements IClientFullText {

		public void index(Collection<IInformationArtifact> artifacts, IProgressMonitor monitor) throws FulltextException {
			// Filled by the index call with the newest modification per type, then stored; if
			// indexing throws, no time is stored.
			Map<String, Long> mapTypeToModified = new HashMap<String, Long>();
			IndexManagerImpl.getInstance().index(artifacts, true, NO_READ_PERMISSION, mapTypeToModified, monitor);
			IndexManagerImpl.getInstance().storeLastIndexedTime(mapTypeToModified);
		}

		public List<IScoredResult> find(String text, String[] searchScope, String constrainType, UUID[] owners, boolean sortByDate, IProgressMonitor monitor) throws FulltextException {
			return find(text, null, searchScope, constrainType, owners, sortByDate, monitor);
		}

		public List<IScoredResult> find(String text, String language, String[] searchScope, String constrainType, UUID[] owners, boolean sortByDate, IProgressMonitor monitor) throws FulltextException {
			return IQueryManager.INSTANCE.find(null, owners, text, language, searchScope, constrainType, sortByDate);
		}
	}
}
