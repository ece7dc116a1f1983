/*
 * Keeps one Lucene index per artifact type in its own subdirectory of an index root, turns
 * artifacts into Lucene documents, and writes, deletes and searches them. Per-type caches of
 * directories, writers, searchers, snapshot policies and "flush required" flags are shared by
 * every path: writes and deletes only mark a type dirty, and the next write or searcher request
 * commits that writer and reopens the searcher so the changes become visible. A per-type "last
 * indexed time" map is kept in memory and serialized to a file in the root, and a marker file in
 * the root is present while indexes are open so that startup can detect an ungraceful shutdown.
 * Backups run in three steps for one backup id: getBackupIndexSize snapshots every index commit
 * and records file sizes, backup streams exactly those snapshot files into a zip, and clearBackup
 * releases the snapshots. setFullTextIndexName is expected before startup, because every location
 * lookup depends on it.
 */
package com.ibm.team.fulltext.common.internal.index;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.IIndexManager;
import com.ibm.team.fulltext.common.IndexConfig;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.FulltextCommonPlugin;
import com.ibm.team.fulltext.common.internal.analysis.DelegatingAnalyzer;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.util.AnalyzerDebugUtils;
import com.ibm.team.fulltext.common.internal.util.QueryUtils;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IModified;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * This class actually responsible for persisting artifact on the disk, creating it's index and maintain index time
 */
@SuppressWarnings("restriction")
public class IndexManagerImpl implements IIndexManager {
	
	/**
	 * One instance of this class can exist in the VM.
	 */
	private static IndexManagerImpl fgSingleton = new IndexManagerImpl();
	
	/**
	 * Flush last index times onto disk each 100 requests
	 */
	private final static int FLUSH_TIME_STORES_THRESHOLD = 100;
	
	/**
	 * Marker file that exists while the indexes are in use and is removed on shutdown
	 */
	static final String SHUTDOWN_MARKER_FILE = "jfs-shutdown-sync.lock";
	
	/** Single index for all metadata */
	public static final String SINGLE_INDEX_TYPE = "com.ibm.team.fulltext.service.internal.index.SingleIndexType";
		
	/**
	 * Stores so far last index date of objects by type.
	 */
	private final Map<String, Long> fMapTypeToLastIndexTime = new ConcurrentHashMap<String, Long>(2);
	
	/**
	 * Counter to store times on disk
	 */
	private final AtomicInteger fTimeStoreAccessCounter = new AtomicInteger();
	
	/**
	 * File storing the last index times
	 */
	private static final String LAST_INDEX_TIME_STORE = "lastindextimes";
	
	/**
	 * Status update data unit limit. The operation progress will be calculated and set based on the limit if the backup summary is in progress.
	 */
	private static final int UPDATING_PROGRESS_SIZE_LIMIT = 1024 * 1024;
	
	/**
	 * Analyzer that should be used.
	 */
	private final DelegatingAnalyzer fDelegatingAnalyzer = new DelegatingAnalyzer();
	
	/**
	 * Cached index writers. 
	 */
	private final Map<String, IndexWriter> fCachedIndexWriters = new ConcurrentHashMap<String, IndexWriter>();
	
	/**
	 * Cached index searchers.
	 */
	private final Map<String, IndexSearcher> fCachedIndexSearchers = new ConcurrentHashMap<String, IndexSearcher>();

	/**
	 * Name handed to IndexConfig.getIndexLocation on every location lookup; it is null until
	 * setFullTextIndexName is called, so it has to be set before startup or before any index is
	 * opened.
	 */
	private String fullTextIndexName = null;
	
	/**
	 * Set to true by startup when the shutdown marker from an earlier run is still on disk;
	 * reported through corruptedIndexes.
	 */
	private boolean potentiallyCorruptedIndexes = false;
	/**
	 * True means the next index directory opened by createIndexDirectoryAndWriterIfRequired also
	 * creates the shutdown marker; it is cleared after that first opening and set again by
	 * shutdown.
	 */
	private boolean createMarker = true;
	
	/**
	 * Filled by getBackupIndexSize with the length of each file it counted, keyed by absolute
	 * path; backup and backupIndexingTime prefer these lengths so that reported progress adds up
	 * to the size that was announced.
	 */
	private Map<String, Map<String, Long>> indexFileSizeCacheMaps = new ConcurrentHashMap<String, Map<String,Long>>();// Backup UUID->[fileName->fileSize]
	/**
	 * Filled by getBackupIndexSize with the snapshot taken of each type's index; the snapshot
	 * keeps the commit's files on disk until clearBackup releases it.
	 */
	private Map<String, Map<String, IndexCommitPair>> indexCommitMaps = new ConcurrentHashMap<String, Map<String,IndexCommitPair>>();// Backup UUID->[indexName->IndexCommitPair]

	/**
	 * Getter of singleton
	 * @return singleton instance of this class
	 */
	public static IndexManagerImpl getInstance() {
		// Created eagerly when the class loads, so every caller shares the same caches, analyzer
		// and time map.
		return fgSingleton;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void index(Collection<IInformationArtifact> artifacts, boolean withDate, IContextManagerService contextManagerService, Map<String, Long> mapTypeToModifed, IProgressMonitor monitor) throws FulltextException {
		
		// Documents are grouped by reference type so that each type's index is written in one
		// synchronized write call with one searcher, rather than once per artifact.
		Map<String, List<Document>> mapTypeToDocuments = new HashMap<String, List<Document>>();
		for (IInformationArtifact artifact : artifacts) {
			// Cancellation during this first loop returns before anything is written; cancellation
			// in the second loop can leave the types handled so far written and the rest not.
			// Neither case throws.
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			
			// Check id and type
			URIReference reference = artifact.getId();			
			// Assert failures throw the Eclipse runtime's unchecked AssertionFailedException,
			// which aborts the whole batch before any write takes place.
			Assert.isNotNull(reference, Messages.getString("IndexManagerImpl.ERROR_ID_NULL"));
			Assert.isNotNull(reference.getType(), Messages.getString("IndexManagerImpl.ERROR_REFERENCE_TYPE_NULL"));
			
			// A container must carry a type, and that type must differ from the artifact's own: an
			// artifact of type T with a container of type T is rejected.
			if (artifact.getContainerId() != null) {
				Assert.isNotNull(artifact.getContainerId().getType(), Messages.getString("IndexManagerImpl.ERROR_REFERENCE_TYPE_NULL"));
				Assert.isTrue(!artifact.getContainerId().getType().equals(reference.getType()), Messages.getString("IndexManagerImpl.ERROR_WRONG_CONTAINER_TYPE"));
			}
			
			// Type used by indexName
			String type = reference.getType();
			List<Document> documents = mapTypeToDocuments.get(type);
			if (documents == null) {
				documents = new ArrayList<Document>();
				mapTypeToDocuments.put(type, documents);
			}
			// The document is built before putModified, so an artifact that fails in
			// createDocument does not advance the modification time of its type.
			documents.add(createDocument(artifact, withDate));
			
			// The caller's map collects the newest modification time per type over the batch and
			// can later be passed to storeLastIndexedTime.
			if (mapTypeToModifed != null) {
				putModified(mapTypeToModifed, artifact, type);
			}
		}
		
		Set<Entry<String, List<Document>>> entries = mapTypeToDocuments.entrySet();
		for (Entry<String, List<Document>> entry : entries) {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			
			String type = entry.getKey();
			List<Document> documents = entry.getValue();
			
			try {
				// Any IOException while writing one type is wrapped with the id, type and name of
				// every document in that group, so the log shows which batch failed.
				write(type, documents, contextManagerService, monitor);
			} catch (IOException e) {
				throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_INDEXING_ITEMS"), getLogDetails(documents)), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Insert last modified date for particular type if it is not there or newer.
	 * @param mapTypeToModifed modification dates
	 * @param artifact artifact
	 * @param type type of artifact
	 */
	public void putModified(Map<String, Long> mapTypeToModifed, IInformationArtifact artifact, String type) {
		// Artifacts that are not IModified, including a null artifact because instanceof is false
		// for null, count as modified now. Example: with T→1000 in the map, an artifact modified
		// at 900 leaves 1000 in place, while one at 1200 replaces it; a missing entry counts as
		// -1, so any non-negative time is stored.
		final long modified;
		if (artifact instanceof IModified) {
			modified = ((IModified) artifact).modified();
		} else {
			modified = System.currentTimeMillis();
		}
		Long currentModified = mapTypeToModifed.get(type);
		
		final long current;
		if (currentModified == null) {
			current = -1l;
		} else {
			current = currentModified;
		}
		
		if (modified > current) {
			mapTypeToModifed.put(type, modified);
		}
	}

	/**
	 * Create lucene document that characterizes artifact
	 * @param artifact to convert
	 * @param withDate indicate if we need to save current date on document
	 * @return new document
	 */
	private Document createDocument(IInformationArtifact artifact, boolean withDate) {
		// Identity, type, context and owner fields are stored and NOT_ANALYZED so they match as
		// exact terms in TermQuery lookups; names and details are stored only for display; name,
		// content, tags and meta go through the analyzer for text search.
		final Document document = new Document();
		document.add(new Field("_id",
				artifact.getId().getURI().toString(), Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		document.add(new Field("_artifactType",
				artifact.getId().getType(), Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		document.add(new Field("_artifactName",
				artifact.getId().getName(), Field.Store.YES, Field.Index.NO));
		
		// Details are stored only when they differ from the name; otherwise the _name field is
		// stored instead (see the Store choice for _name), so the value can still be read back.
		// getDetails() must not return null here, because equals is called on it.
		final boolean refDetailsMatchesName = artifact.getId().getDetails().equals(artifact.getName());
		if (!refDetailsMatchesName) {
			document.add(new Field("_artifactDetails",
					artifact.getId().getDetails(), Field.Store.YES,
					Field.Index.NO));
		}
		
		if (artifact.getContainerId() != null) {
			final URIReference container = artifact.getContainerId();
			document.add(new Field("_containerId", container.getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			document.add(new Field("_containerType", container.getType(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			document.add(new Field("_containerName", container.getName(), Field.Store.YES, Field.Index.NO));
			document.add(new Field("_containerDetails", container.getDetails(), Field.Store.YES, Field.Index.NO));
			
			// A missing container context defaults to IContext.PUBLIC, so every container written
			// here has a _containerContext entry that assertWritePermission can check.
			UUID containerContext = artifact.getContainerContext();
			if (containerContext == null) {
				containerContext = IContext.PUBLIC;
			}
			document.add(new Field("_containerContext", containerContext.getUuidValue(), Field.Store.YES, Field.Index.NO));			
		}
		
		UUID context = artifact.getContext();
		if (context == null) {
			context = IContext.PUBLIC;
		}
		// As with the container, a missing context becomes IContext.PUBLIC, so every document
		// built here carries a _context value for exact-term matching and permission checks.
		document.add(new Field("_context", context.getUuidValue(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		final UUID owner = artifact.getOwner();
		if (owner != null) {
			document.add(new Field("_owner", owner.getUuidValue(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		
		if (artifact.getName() != null) {
			// The name is run through the shared analyzer only for the debug utility; nothing it
			// returns feeds into the document.
			AnalyzerDebugUtils.printTokens(fDelegatingAnalyzer, new StringReader(artifact.getName()), "_name");
			// The name keeps term vectors so that getTermFreqVector can read them back, and it is
			// stored only when it also serves as the details.
			document.add(new Field("_name", artifact.getName(), refDetailsMatchesName ? Field.Store.YES : Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.YES));
		}

		if (artifact.getContent() != null) {
			document.add(new Field("_content", artifact.getContent(), Field.TermVector.YES));
		}
		
		if (artifact.getTags() != null) {
			AnalyzerDebugUtils.printTokens(fDelegatingAnalyzer, new StringReader(artifact.getTags()), "_tags");
			document.add(new Field("_tags", artifact.getTags(), Field.Store.NO, Field.Index.ANALYZED));
		}
		
		if (artifact.getMeta() != null) {
			AnalyzerDebugUtils.printTokens(fDelegatingAnalyzer, new StringReader(artifact.getMeta()), "_meta");
			document.add(new Field("_meta", artifact.getMeta(), Field.Store.NO, Field.Index.ANALYZED));
		}
		
		// DateTools at SECOND resolution produces a yyyyMMddHHmmss string, which sorts in time
		// order as plain text and can be matched exactly because it is not analyzed.
		if (withDate) {
			document.add(new Field("_indexDate", 
					DateTools.timeToString(System.currentTimeMillis(), DateTools.Resolution.SECOND), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		
		// write reads this field back to switch the analyzer's language for this document alone.
		if (artifact.getLanguage() != null) {
			document.add(new Field("_artifactLanguage", 
					artifact.getLanguage(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		return document;
	}
	
	/**
	 * Save created documents for this type (and single index uid).
	 * @param type the type of artifact 
	 * @param documents to index
	 * @param monitor 
	 * @throws IOException if something wrong happen
	 */
	private synchronized void write(String type, Collection<Document> documents, IContextManagerService contextManagerService, IProgressMonitor monitor) throws IOException, FulltextException {
		// Synchronized on the manager, like internalDelete, clear and internalGetIndexSearcher, so
		// commits, flag changes and the analyzer's language override are never interleaved between
		// callers.
		IndexWriter writer = getIndexWriter(type);

		// If we did modifications before this call, we will not push flush changed onto directory
		// we need to do that manually
		if (fIsFlushRequired.containsKey(type) && fIsFlushRequired.get(type)) {
			writer.commit();
			fIsFlushRequired.put(type, false);
		}

		// A fresh read-only searcher is used here, not the cached one, and it is closed in the
		// finally block; the cached searcher is left untouched until its next request commits and
		// reopens it.
		final IndexSearcher searcher = new IndexSearcher(fCachedDirectories.get(type), true);
		try {

			for (Document document : documents) {
				if (monitor != null && monitor.isCanceled()) {
					return;
				}
				long indexingStart = System.currentTimeMillis();
				String itemId = document.get("_id");

				// Runs before the replacement: it may throw NoPermissionException, which ends the
				// loop with the documents before this one already handed to the writer.
				handleUpdate(document, itemId, searcher, contextManagerService);

				try {
					final String language = document.get("_artifactLanguage");
					// The override is scoped to a single document and cleared in finally, so one
					// artifact's language never leaks into the next document or into another
					// caller of the shared analyzer.
					fDelegatingAnalyzer.setOverridenLanguage(language);

					// updateDocument deletes every document holding the same _id term and then
					// adds this one, so each id maps to at most one document per type index.
					writer.updateDocument(new Term("_id", itemId),
							document);				

				} catch (CharConversionException e) {
					// A document whose text cannot be decoded is skipped and logged, and the loop
					// goes on with the next document; any other IOException aborts the whole call.
					final String message = NLS.bind(Messages.getString("IndexManagerImpl.SKIP_INDEX_ENCODING_PROBLEM"), itemId, type);  //$NON-NLS-1$
					logException(message, e);
				} catch (IOException e) {
					throw e;
				} finally {
					fDelegatingAnalyzer.setOverridenLanguage(null);
				}

				// The dirty flag defers the commit to the next write or searcher request for this
				// type rather than committing on every document.
				fIsFlushRequired.put(type, true);
				
				// The counter is optional; the time measured per document includes the lookup, the
				// permission check and the container merge.
				if (indexCounter != null) {
					long indexingTime = System.currentTimeMillis() - indexingStart;
					indexCounter.incrementCounter(type, indexingTime);
				}
				
			}
		} finally {
			searcher.close();
		}

	}
	/**
	 * When exactly one document with the same _id already exists, the write permission is checked
	 * against it and every one of its containers other than the new document's container is copied
	 * onto the new document, so re-indexing from one container keeps its membership in the others.
	 * Example: existing containers A and B, new document with container B: the result holds B plus
	 * a copied A. A new document with no container gets all existing containers.
	 */
	private void handleUpdate(Document document, String documentId, Searcher searcher, IContextManagerService contextManagerService) throws IOException, FulltextException {
		final TermQuery artifactQuery = new TermQuery(new Term("_id", documentId));
		final TopDocs topDocs = searcher.search(artifactQuery, 1);
		if (topDocs.totalHits ==1) {
			final Document existingDocument = searcher.doc(topDocs.scoreDocs[0].doc);
			final String newContainerId = document.get("_containerId");
			
			// Will throw exception if no permission
			assertWritePermission(existingDocument, contextManagerService);
			
			final String[] containerIds = existingDocument.getValues("_containerId");
			
			if (containerIds != null) {
				final String[] containerContexts = existingDocument.getValues("_containerContext");
				final String[] containerTypes = existingDocument.getValues("_containerType");
				final String[] containerDetails = existingDocument.getValues("_containerDetails");
				final String[] containerNames = existingDocument.getValues("_containerName");

				for (int j=0; j<containerIds.length; j++) {
					// Keep the other containers of the existing document
					if (!containerIds[j].equals(newContainerId)) {
						final String containerId = containerIds[j];
						// Older documents may hold fewer _containerContext values than
						// _containerId values, so a missing index yields null and that context is
						// simply not copied; the type, name and details arrays are read as
						// parallel to the ids.
						final String containerContext = containerContexts != null && containerContexts.length > j ? containerContexts[j] : null;
						final String containerType = containerTypes[j];
						final String containerDetail = containerDetails[j];
						final String containerName = containerNames[j];

						document.add(new Field("_containerId", containerId, Field.Store.YES,
								Field.Index.NOT_ANALYZED));

						if (containerContext != null)
							document.add(new Field("_containerContext", containerContext, Field.Store.YES,
									Field.Index.NO));

						document.add(new Field("_containerType", containerType, Field.Store.YES,
								Field.Index.NOT_ANALYZED));

						document.add(new Field("_containerName", containerName, Field.Store.YES,
								Field.Index.NO));

						document.add(new Field("_containerDetails", containerDetail, Field.Store.YES,
								Field.Index.NO));
					}
				}
			} 
		}
	}

	/**
	 * Close all writers, required for security manager to delete psc file.
	 */
	public synchronized void closeAllWriters() {
		// Each close failure is logged and the loop carries on, so one broken writer does not keep
		// the others open.
		final Collection<IndexWriter> writers = fCachedIndexWriters.values();
		for (IndexWriter writer : writers) {
			try {
				writer.close();
			} catch (IOException e) {
				LogFactory.getLog("com.ibm.team.fulltext.common").error(Messages.getString("IndexManagerImpl.ERROR_CLOSING_WRITER"), e);  //$NON-NLS-1$
			}
		}
	}
		

	/**
	 * {@inheritDoc} 
	 */
	public Map<String, Long> delete(Collection<IInformationArtifact> artifacts, IContextManagerService contextManagerService, IProgressMonitor monitor) throws FulltextException {
		// Each reference is deleted completely, because no container is passed, and putModified
		// with a null artifact records the current time for its type. Example: deleting two
		// artifacts of type T yields T→now.
		final Map<String, Long> mapTypeToModifed = new HashMap<String, Long>();
		for (IInformationArtifact artifact : artifacts) {
			URIReference reference = artifact.getId();
			delete(reference, null, contextManagerService, monitor);
			putModified(mapTypeToModifed, null, reference.getType());
		}
		return mapTypeToModifed;
	}
	
	
	@Override
	public Map<String, Long> deleteReferences(Collection<URIReference> references, IContextManagerService contextManagerService, IProgressMonitor monitor) throws FulltextException {
		final Map<String, Long> mapTypeToModifed = new HashMap<String, Long>();
		for (URIReference reference : references) {
			delete(reference, null, contextManagerService, monitor);
			putModified(mapTypeToModifed, null, reference.getType());
		}
		return mapTypeToModifed;
	}
	
	/**
	 * Will delete reference from index for particular type
	 * @param reference document and type to delete
	 * @param container if not null, the reference is kept when it belongs to more than one container
	 * @param contextManagerService
	 * @param monitor 
	 * @throws FulltextException 
	 */
	@Override
	public void delete(URIReference reference, URIReference container, IContextManagerService contextManagerService, IProgressMonitor monitor) throws FulltextException {
		// Remove object if it contained in another container
		try {
			// The existing document is looked up through the cached searcher, whose request first
			// commits pending changes, so the permission check sees the latest version of the
			// document.
			final String id = reference.getURI().toString();
			final String type = reference.getType();
			
			final TermQuery artifactQuery = new TermQuery(new Term("_id", id));
			
			final IIndexAccess indexAccess = getIndexAccess();
			// A minScoreFactor of 0 disables the score cutoff, and the scope is the reference's
			// own type index only.
			List<QueryUtils.Pair<Document, Float>> search = indexAccess.search(new String[]{type}, artifactQuery, null, 0);
			
			// When the id is not found, the code still reaches internalDelete; deleting a term
			// with no match removes nothing but still marks the type dirty.
			if (search.size() == 1) {
				Document artifactToDelete = search.get(0).getFirst();
				assertWritePermission(artifactToDelete, contextManagerService);
				final String[] containerIds = artifactToDelete.getValues("_containerId");
				// With a container given and more than one _containerId recorded, the method
				// returns without deleting; only the number of containers is tested here.
				if (container != null && containerIds != null && containerIds.length > 1) {
					return;
				}
			}
			
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			
			internalDelete(id, type);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_DELETING_ARTIFACT"), getLogDetails(reference)), e);
		}
	}
	
	/**
	 * The check is skipped entirely when read permission is disabled, or when the document has no
	 * context, container context or owner. Otherwise the three values are checked in turn with
	 * isUserInContext; a value that UUID.valueOf rejects with IllegalArgumentException skips only
	 * that one check, while a repository failure is rethrown as FulltextException.
	 */
	private void assertWritePermission(Document document, IContextManagerService contextManagerService) throws FulltextException {
		if (!contextManagerService.isReadPermissionEnabled()) {
			return;
		}
		
		final String artifactContext = document.get("_context");
		final String artifactOwner = document.get("_owner");
		final String containerContext = document.get("_containerContext");
		
		if (artifactContext == null && containerContext == null && artifactOwner == null) {
			/**
			 * documents without any context information are not checked
			 */
			return;
		}
		
		try {
			UUID artifactContextUUID = UUID.valueOf(artifactContext);
			if (!contextManagerService.isUserInContext(artifactContextUUID)) {
				throw new NoPermissionException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
			} 
		} catch (IllegalArgumentException e) {
			// not a valid UUID, skip this check
		} catch (TeamRepositoryException e) {
			throw new FulltextException(e.getMessage(), e);
		}
		
		try {
			UUID containerContextUUID = UUID.valueOf(containerContext);
			if (!contextManagerService.isUserInContext(containerContextUUID)) {
				throw new NoPermissionException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
			} 
		} catch (IllegalArgumentException e) {
			// not a valid UUID, skip this check
		} catch (TeamRepositoryException e) {
			throw new FulltextException(e.getMessage(), e);
		}
		
		try {
			UUID artifactOwnerUUID = UUID.valueOf(artifactOwner);
			if (!contextManagerService.isUserInContext(artifactOwnerUUID)) {
				throw new NoPermissionException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
			} 
		} catch (IllegalArgumentException e) {
			// not a valid UUID, skip this check
		} catch (TeamRepositoryException e) {
			throw new FulltextException(e.getMessage(), e);
		}
	}

	/**
	 * The delete stays in the writer's buffer until the dirty flag makes the next write or
	 * searcher request commit it.
	 */
	private synchronized void internalDelete(String id, String type) throws IOException {
		final IndexWriter writer = getIndexWriter(type);
		writer.deleteDocuments(new Term("_id", id));
		fIsFlushRequired.put(type, true);
	}

	/**
	 * {@inheritDoc} 
	 */
	public void enableIndexOptimization() {
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void disableIndexOptimization() {
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public synchronized void optimizeIndex() throws FulltextException {
	}
	
	/**
	 * Utility method to get writer for particular type. If we don't have writer in map for type we will first create one.
	 * @param type value
	 * @return index writer
	 * @throws IOException
	 */
	private IndexWriter getIndexWriter(String type) throws IOException {
		// Opens the directory and writer lazily on first use. It is not synchronized itself, but
		// every caller (write, internalDelete, clear) is, which keeps two threads from opening the
		// same directory twice.
		IndexWriter writer = fCachedIndexWriters.get(type);
		if (writer == null) {
			createIndexDirectoryAndWriterIfRequired(type);
			writer = fCachedIndexWriters.get(type);
		}
		return writer;
	}
	
	/**
	 * Returns a new stateless view on each call; every method resolves its searcher through
	 * internalGetIndexSearcher, so pending writes are committed before any read.
	 */
	public IIndexAccess getIndexAccess() {
		return new IIndexAccess() {
			public int docFreq(String[] searchScope, Term term)
					throws IOException {
				// A null or empty scope searches every index directory under the root.
				final Searcher searcher = internalGetIndexSearcher(searchScope);
				return searcher.docFreq(term);
			}

			public TermFreqVector getTermFreqVector(int docNumber, String type, String field) throws IOException {
				final IndexSearcher searcher = internalGetIndexSearcher(type);
				return searcher.getIndexReader().getTermFreqVector(docNumber, field);
			}
			
			// Counts live documents (numDocs excludes deleted ones); a multi-type scope adds the
			// counts of its IndexSearcher parts.
			public int numDocs(String[] types) throws IOException {
			    int numDocs = 0;
				Searcher searcher = internalGetIndexSearcher(types);
				if (searcher instanceof IndexSearcher) {
				    numDocs = ((IndexSearcher)searcher).getIndexReader().numDocs();
				}
				else if (searcher instanceof MultiSearcher) {
				    for (Searchable searchable : ((MultiSearcher)searcher).getSearchables()) {
				        numDocs += ((IndexSearcher)searchable).getIndexReader().numDocs();
				    }
				}
				return numDocs;
			}
			
			public List<QueryUtils.Pair<Document, Float>> search(String[] searchScope, Query query, Filter filter, float minScoreFactor)
					throws IOException {
                    List<QueryUtils.Pair<Document, Float>> results = new ArrayList<QueryUtils.Pair<Document, Float>>();
                    Searcher searcher = internalGetIndexSearcher(searchScope);
                    // No index directories yet gives an empty MultiSearcher, and the method
                    // returns an empty result without searching.
                    if (searcher instanceof MultiSearcher && ((MultiSearcher)searcher).getSearchables().length == 0) {
                        return results;
                    }
                    
                    // Collects every hit, with no top-N limit, into arrays that double when full;
                    // docBase converts per-segment ids into ids that searcher.doc accepts.
                    class DocCollector extends Collector {
                        Scorer scorer;
                        float maxScore = 0f
                        ;
                        
                        int size = 0;
                        int[] docs = new int[5];
                        float[] scores = new float[5];
                        
                        int docBase = 0;
                        
                        @Override
                        public boolean acceptsDocsOutOfOrder() {
                            // Requiring in-order delivery keeps the collected ids ascending within
                            // each reader.
                            return false;
                        }

                        @Override
                        public void collect(int doc) throws IOException {
                            // maxScore starts at 0, so only positive scores raise it; it drives
                            // both the cutoff and the normalization below.
                            float score = scorer.score();
                            if (score > maxScore) {
                                maxScore = score;
                            } 
                            // Growth trace: the arrays start at length 5; the sixth hit finds size
                            // 5 equal to the length, so both arrays are copied into length 10,
                            // then 20, and so on.
                            if (size == docs.length) {
                                System.arraycopy(docs, 0, docs = new int[size*2], 0, size);
                                System.arraycopy(scores, 0, scores = new float[size*2], 0, size);
                            }
                            docs[size] = docBase + doc;
                            scores[size++] = score;
                        }

                        @Override
                        public void setNextReader(IndexReader reader, int docBase) throws IOException {
                            this.docBase = docBase;
                        }

                        @Override
                        public void setScorer(Scorer scorer) throws IOException {
                            this.scorer = scorer;
                        }
                    }
                    
                    DocCollector collector = new DocCollector();
                    searcher.search(query, filter, collector); 
                    
                    // Example: minScoreFactor 0.5 with maxScore 4 gives a cutoff of 2, and hits
                    // scoring below 2 are dropped; a factor of 0 or less keeps every hit.
                    final float cutOffScore = minScoreFactor > 0 ? (collector.maxScore * minScoreFactor) : 0f;
                    // Example: maxScore 4 gives a factor of 0.25, so the top hit reports 1.0 and a
                    // hit scoring 3 reports 0.75; when maxScore is at most 1, raw scores are
                    // returned unchanged.
                    final float scoreNorm = collector.maxScore <= 1f ? 1f : 1f / collector.maxScore;
                    
                    // Results keep the collection order and are not sorted by score.
                    for (int i=0; i<collector.size; i++) {
                        float score = collector.scores[i];
                        if (score < cutOffScore) {
                            continue;
                        }
                        Document document = searcher.doc(collector.docs[i]);
                        results.add(QueryUtils.Pair.create(document, Float.valueOf(score*scoreNorm)));
                    }
                    
					return results;
				}
		
				// Hands out the cached reader's TermDocs; the caller iterates it.
				public TermDocs termDocs(String type, Term term) throws IOException {
					final IndexSearcher searcher = internalGetIndexSearcher(type);
					return searcher.getIndexReader().termDocs(term);
				}
			};
	}
	
	/**
	 * Get index searcher for particular types. 
	 * If we pass empty or null type all index will be perform search. 
	 * @param types searched type
	 * @return MultiSearcher for all type, or IndexSearcher for particular type
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	private Searcher internalGetIndexSearcher(String[] types) throws IOException {
		// A null or empty array covers every known index, several types give a new MultiSearcher
		// over their cached searchers, and one type gives its cached IndexSearcher directly. Each
		// searcher inside is created through the per-type method, which commits pending changes.
		Searcher result = null;
		if (types == null || types.length == 0) {
			// Null type, return multisearcher
			final Set<String> indexNames = getIndexNames();
			final List<Searchable> searchables = new ArrayList<Searchable>(indexNames.size());
			for (String type : indexNames) {
				searchables.add(internalGetIndexSearcher(type));
			}
			result = new MultiSearcher((Searchable[]) searchables.toArray(new Searchable[searchables.size()]));
		} else if (types.length > 1) {
			// few types, return multisearcher between some types
			final List<Searchable> searchables = new ArrayList<Searchable>(types.length);
			for (String type : types) {
				searchables.add(internalGetIndexSearcher(type));
			}
			result = new MultiSearcher((Searchable[]) searchables.toArray(new Searchable[searchables.size()]));
		} else if (types.length == 1) {
			// Particular type
			result = internalGetIndexSearcher(types[0]);
		}
		return result;
	}
	
	/**
	 * Per-type Directory, opened once by createIndexDirectoryAndWriterIfRequired and closed only
	 * by clearCaches.
	 */
	private final Map<String, Directory> fCachedDirectories = new ConcurrentHashMap<String, Directory>();

	/**
	 * True means the type's writer holds changes not yet committed; the next write or searcher
	 * request for that type commits them.
	 */
	private final Map<String, Boolean> fIsFlushRequired = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Per-type deletion policy, used by the backup methods to pin a commit's files while they are
	 * being copied.
	 */
	private final Map<String, SnapshotDeletionPolicy> fCachedSnapshots = new ConcurrentHashMap<String, SnapshotDeletionPolicy>();

	/**
	 * Lazily loaded from the subdirectories of the index root; null forces a reload from disk.
	 */
	private Set<String> fCachedIndexNames;
	/**
	 * Optional lock held across nodes; used only when it reports a current node id.
	 */
	private IIndexLock indexLock = null;

	/**
	 * Return searcher to particular type. If we don't have searcher for this type we need to create one.
	 * @param type value
	 * @return IndexSearcher to said type
	 * @throws CorruptIndexException 
	 * @throws IOException
	 */
	private synchronized IndexSearcher internalGetIndexSearcher(String type) throws IOException {
		// When the type has uncommitted changes, its writer is committed and the cached searcher
		// is closed and replaced, since a searcher sees only the commit it was opened on;
		// otherwise the cached searcher is reused. The writer exists whenever the flag is set,
		// because only write, internalDelete and clear set it, and each of them opens the writer
		// first.
		Assert.isNotNull(type, Messages.getString("IndexManagerImpl.ERROR_TYPE_NULL"));
		
		boolean flushRequired = false;
		
		IndexSearcher searcher = null;
		
		if (fIsFlushRequired.containsKey(type) && fIsFlushRequired.get(type)) {
			// Pending changes have to be committed before they can be read
			fCachedIndexWriters.get(type).commit();
			fIsFlushRequired.put(type, false);
			
			flushRequired = true;
		}

		if (!fCachedIndexSearchers.containsKey(type)) {
			createIndexDirectoryAndWriterIfRequired(type);
			// The true flag opens the searcher read-only.
			searcher = new RefCountIndexSearcher(fCachedDirectories.get(type), true);
			fCachedIndexSearchers.put(type, searcher);
		} else {
			if (flushRequired) {
				fCachedIndexSearchers.get(type).close();
				searcher = new RefCountIndexSearcher(fCachedDirectories.get(type), true);
				fCachedIndexSearchers.put(type, searcher);
			} else {
				searcher = (IndexSearcher) fCachedIndexSearchers.get(type);
			}
		}
		
        return searcher;
	}
	

	public Analyzer getAnalyzer() {
		return fDelegatingAnalyzer;
	}

	/**
	 * Creates the marker at most once per run; a failure is only logged, so indexing continues
	 * without the marker.
	 */
	private void createShutDownMarkerIfNeeded(File indexLocationFile) {
		File lock = new File(indexLocationFile,SHUTDOWN_MARKER_FILE);
        if (!lock.exists()) {
                try {
					 lock.createNewFile();
				} catch (IOException e) {
					LogFactory.getLog("com.ibm.team.fulltext.common").warn(e);
				}
        }
	}

	/**
	 * Creator of index and writer if required
	 * @param type of index we want to create 
	 * @throws IOException
	 */
	private void createIndexDirectoryAndWriterIfRequired(String type) throws IOException {
		// Runs only when no directory is cached for the type. A native file-system lock factory
		// guards the directory, and any stale write.lock on an existing index is cleared before
		// the writer opens, after first taking the shared lock when one is configured.
		if (!fCachedDirectories.containsKey(type)) {
			final String location = IndexConfig.getIndexLocation(type, fullTextIndexName, true);
			LogFactory.getLog("com.ibm.team.fulltext.common").info("Fulltext:: Server location: "+location);	
		
			final LockFactory lockFactory = new NativeFSLockFactory(location);	
			final Directory directory = FSDirectory.open(new File(location), lockFactory);
			
			/*
			 * An existing index may still carry a write.lock, e.g. after a crash.
			 * When an index lock is available it has to be acquired first,
			 * then the stale write.lock is released.
			 */
			final boolean indexExists = IndexReader.indexExists(directory);
			if (!indexExists) {
				/*
				 * New index, nothing to unlock
				 */
			} else if (indexLock != null && indexLock.getCurrentNodeId() != null) {
				final boolean locked = indexLock.lock(location);
				if (!locked) {
					final String message = (NLS.bind(Messages.getString("INDEXMANAGERIMPL.ERROR_STORAGE_LOCKED"),location));
					throw new IOException(message);
				} else {
					if (IndexWriter.isLocked(directory)) {
						IndexWriter.unlock(directory);						
					}					
				}				
			} else {
				if (IndexWriter.isLocked(directory)) {
					IndexWriter.unlock(directory);
				}			
			}

			IndexWriter writer = null;
			SnapshotDeletionPolicy snapshotDeletionPolicy = null;
			try {
				snapshotDeletionPolicy = new SnapshotDeletionPolicy(
						new KeepOnlyLastCommitDeletionPolicy());
				// The create flag is true only when no index exists, so an existing index is
				// appended to. KeepOnlyLastCommit deletes older commits on each new commit, unless
				// a commit is pinned through the snapshot policy for a backup.
				writer = new IndexWriter(directory, fDelegatingAnalyzer, !IndexReader.indexExists(directory), snapshotDeletionPolicy, IndexWriter.MaxFieldLength.LIMITED);
				// At most 100000 terms are indexed per field, and any further terms of that field
				// are dropped; merges run in the calling thread, by document count, and a new
				// segment is flushed every 10 buffered documents.
				writer.setMaxFieldLength(100000);
				writer.setMergeScheduler(new SerialMergeScheduler());
				writer.setMergePolicy(new LogDocMergePolicy());
				writer.setMaxBufferedDocs(10);
				
				// Commit once so that the segments file exists on disk
				writer.commit();	
			} catch (IOException e) {
				// On failure the writer and directory are closed and the exception is passed on;
				// the caches are left untouched, so a later call starts from scratch.
				if (writer != null) {
					writer.close(true);
				}
				directory.close();
				throw e;
			}			
	       
			// The caches are filled only after the writer opened successfully; write and
			// internalGetIndexSearcher read the directory from this map.
			fCachedDirectories.put(type, directory);
			fCachedIndexWriters.put(type, writer);
			fCachedSnapshots.put(type, snapshotDeletionPolicy);
			
			// The name set may have been read from disk before this directory existed, so a newly
			// created type is added to it.
			Set<String> names = getIndexNames();
			if (!names.contains(type)) {
				fCachedIndexNames.add(type);
			}
			
            // The marker goes into the index root when the first index is opened after startup or
            // shutdown, and shutdown deletes it.
            if (createMarker) {
                    //Create the marker file if needed
					File indexLocationFile=new File(IndexConfig.getIndexLocation(null, getFullTextIndexName(), true));
                    if (indexLocationFile.exists())
                    {createShutDownMarkerIfNeeded(indexLocationFile);}
                    createMarker = false;
            }
		}
	}
	
	/**
	 * Only when the current base location is absent and the legacy location (no index name)
	 * exists, the legacy directory is renamed to the base location. Returns true only after a
	 * successful rename; a failed rename is logged and returns false.
	 */
	public synchronized boolean renameLegacyIndicesIfExists() {
		/*
		 * If a legacy index exists it is renamed to the location
		 * of the current full text index name
		 */
		final String baseLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, false);
		final File indexBaseDir = new File(baseLocation);
		if (!indexBaseDir.exists()) {
			final File legacyDir = new File(IndexConfig.getIndexLocation(null, null, true));
			if (legacyDir.exists()) {
				boolean success = legacyDir.renameTo(indexBaseDir);
				if (success) {
					LogFactory.getLog("com.ibm.team.fulltext.common").info(
							NLS.bind(Messages.getString("IndexManagerImpl.RENAME_SUCCESS"), legacyDir.getAbsolutePath(), indexBaseDir.getAbsolutePath()));
				} else {
					LogFactory.getLog("com.ibm.team.fulltext.common").info(
							NLS.bind(Messages.getString("IndexManagerImpl.RENAME_FAIL"), legacyDir.getAbsolutePath(), indexBaseDir.getAbsolutePath()));
					
				}
				return success;
			}
		}
		return false;
	}

	/**
	 * The first call lists the root and treats every subdirectory as an index type; later calls
	 * return the same synchronized set, which createIndexDirectoryAndWriterIfRequired extends.
	 */
	private synchronized Set<String> getIndexNames() {
		// Snapshot of stored index names
		if (fCachedIndexNames != null) {
			return fCachedIndexNames;
		}
		
		// Initial creation
		fCachedIndexNames = Collections.synchronizedSet(new HashSet<String>());
		final File indexLocation = new File(IndexConfig.getIndexLocation(null, fullTextIndexName, true));
		final File[] files = indexLocation.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					fCachedIndexNames.add(file.getName());
				}
			}
		}
		return fCachedIndexNames;
	}
	
	/**
	 * URI, type and name for a reference or a document; for a list, only its Document elements are
	 * included, each in brackets.
	 */
	private String getLogDetails(Object cause) {
		if (cause instanceof URIReference) {
			URIReference ref = (URIReference) cause;
			return new StringBuilder().append("URI: ").append(ref.getURI()) //$NON-NLS-1$
					.append(", Type: ").append(ref.getType()).append(", Name: ").append(ref.getName()).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if (cause instanceof Document) {
			Document doc = (Document) cause;
			return new StringBuilder().append("URI: ").append(doc.get("_id")) //$NON-NLS-1$
					.append(", Type: ").append(doc.get("_artifactType")) //$NON-NLS-1$
					.append(", Name: ").append(doc.get("_artifactName")).toString(); //$NON-NLS-1$
		} else if (cause instanceof List) {
			List causes = (List) cause;
			StringBuilder str = new StringBuilder();
			for (Object obj : causes) {
				if (obj instanceof Document) {
					str.append("[").append(getLogDetails(obj)).append("] "); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return str.toString();
		}
		return "Unknown Cause"; //$NON-NLS-1$
	}

	/**
	 * Deletes all documents in every known index, opening writers where needed, and marks each
	 * type dirty so that the next request commits the change; optimizeIndex has an empty body
	 * here.
	 */
	public synchronized void clear() throws FulltextException {
		try {
			final Set<String> types = getIndexNames();
			for (String type : types) {
				final IndexWriter writer = getIndexWriter(type);
				writer.deleteDocuments(new MatchAllDocsQuery());
				fIsFlushRequired.put(type, true);
			}
			optimizeIndex();
		} catch (IOException e) {
			throw new FulltextException(Messages.getString("IndexManagerImpl.ERROR_CLEARING_INDEX"), e);
		}
	}
	
	/**
	 * clearCaches runs first because it also empties the time map, which readTimes then reloads
	 * from disk. A marker left in the root means the previous run never reached shutdown.
	 */
	public void startup() throws FulltextException {
		clearCaches();
		readTimes(fMapTypeToLastIndexTime, LAST_INDEX_TIME_STORE);
		
        final File	 indexLocationFile=new File(IndexConfig.getIndexLocation(null, getFullTextIndexName(), true));
        if (indexLocationFile.exists()) {
        		File lock = new File(indexLocationFile,SHUTDOWN_MARKER_FILE);
                if (lock.exists()) {
                        //The marker is removed on shutdown, so a remaining marker indicates an ungraceful shutdown of the server
                        potentiallyCorruptedIndexes = true;
                        LogFactory.getLog("com.ibm.team.fulltext.common").warn(NLS.bind(Messages.getString("IndexManagerImpl.DiagnosticServerNotGracefullyShutdown"), IndexConfig.getIndexLocation(null, getFullTextIndexName(), true)));
                }
        }
	}

	/**
	 * Read last index time from file to map. Utility method
	 * @param map we will populate date 
	 * @param fileName name from which we can read 
	 * @throws FulltextException
	 */
	@SuppressWarnings("unchecked")
	private void readTimes(Map<String, Long> map, String fileName)
			throws FulltextException {
		// A missing root or file leaves the map unchanged, content that is not a Map is ignored,
		// and a read or deserialization failure is thrown as FulltextException; the stream is
		// always closed.
		String location = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
		File indexRoot = new File(location);
		if (indexRoot.exists()) {
			File timestampFile = new File(indexRoot, fileName);
			if (timestampFile.exists()) {
				ObjectInputStream inS = null;
				try {
					inS = new ObjectInputStream(new FileInputStream(
							timestampFile));
					Object obj = inS.readObject();
					if (obj instanceof Map<?, ?>) {
						map.putAll((Map<String, Long>) obj);
					}
				} catch (FileNotFoundException e) {
					throw new FulltextException(e);
				} catch (IOException e) {
					throw new FulltextException(e);
				} catch (ClassNotFoundException e) {
					throw new FulltextException(e);
				} finally {
					if (inS != null) {
						try {
							inS.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Times are written first, because clearCaches empties their map. Shared locks are released
	 * for each cached file-system directory, and the marker is deleted so the next startup sees a
	 * clean shutdown. An IOException here is thrown before the caches are cleared.
	 */
	public void shutdown() throws FulltextException {
		writeTimes();
		
		try {
			if (indexLock != null && indexLock.getCurrentNodeId() != null) {
				/*
				 *  Release the index locks acquired for the cached directories
				 */
				final Collection<Directory> values = fCachedDirectories.values();
				for (Directory dir : values) {
					if (dir instanceof FSDirectory) {
						FSDirectory fsDir = (FSDirectory)dir;
						String indexLocation = fsDir.getDirectory().getAbsolutePath();
						
						indexLock.release(indexLocation);
					}
				}
			}
	        File lock = new File(IndexConfig.getIndexLocation(null, fullTextIndexName, true) +File.separator+IndexManagerImpl.SHUTDOWN_MARKER_FILE );
	        if (lock.exists()) {
	                lock.delete();
	        }
		} catch (IOException ex) {
			throw new FulltextException(ex);
		}
		
		createMarker=true;
		clearCaches();
		// The language its user gave may ask a service that stops with it.
		setIndexingLanguage(null);
	}


	/**
	 * Stores the shared time map in the lastindextimes file.
	 */
	private void writeTimes() throws FulltextException {
		writeTimes(fMapTypeToLastIndexTime, LAST_INDEX_TIME_STORE);
	}

	/**
	 * Write last index to file 
	 * @param map storing modified time
	 * @param fileName name of file where we wish to store modified time
	 * @throws FulltextException
	 */
	private void writeTimes(Map<String, Long> map, String fileName) throws FulltextException {
		// The old file is deleted first, and if it cannot be deleted a FulltextException is
		// thrown. An empty map then leaves no file, which readTimes treats as having no times.
		// Without a root directory nothing is written.
		String location = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
		File indexRoot = new File(location);
		if (indexRoot.exists()) {
			File timestampFile = new File(indexRoot, fileName);
			if (timestampFile.exists()) {
				boolean deleteSuccess = timestampFile.delete();
				if (!deleteSuccess) {
					throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.UNABLE_DELETE"), timestampFile));	
				}
			}
			if (map.isEmpty()) {
				return;
			}
			ObjectOutputStream outS = null;
			try {
				outS = new ObjectOutputStream(new FileOutputStream(timestampFile));
				outS.writeObject(map);
			} catch (FileNotFoundException e) {
				throw new FulltextException(e);
			} catch (IOException e) {
				throw new FulltextException(e);
			} finally {
				if (outS != null) {
					try {
						outS.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void storeLastIndexedTime(String type, long timestamp) {
		// Goes through storeTime, so only a later, positive timestamp replaces the stored one.
		storeTime(fMapTypeToLastIndexTime, type, timestamp);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void storeLastIndexedTime(Map<String, Long> mapTypeToModifed) {
		// A null map is ignored; each entry is applied through storeTime on its own.
		if (mapTypeToModifed == null) {
			return;
		}
		Set<Entry<String, Long>> entrySet = mapTypeToModifed.entrySet();
		for (Entry<String, Long> entry : entrySet) {
			storeLastIndexedTime(entry.getKey(), entry.getValue().longValue());
		}
	}

	
	/**
	 * Generic utility method that stores a timestamp in the map for some type
	 * @param map storing type to modified time
	 * @param type of artifact 
	 * @param timestamp date of store
	 */
	private void storeTime(Map<String, Long> map, String type, long timestamp) {
		// Locking on the map makes the read, compare and put one atomic step, so concurrent
		// callers cannot replace a newer time with an older one. Timestamps of 0 or less are
		// ignored. Trace: the counter goes from 100 to 101, which exceeds 100, so the file is
		// written and the counter reset; this happens once per 101 accepted updates. A failed
		// write is logged and the counter is still reset.
		synchronized (map) {
			Long existing = map.get(type);
			if (existing == null || existing < timestamp) {
				if (timestamp > 0) {
					map.put(type, timestamp);
					if (fTimeStoreAccessCounter.incrementAndGet() > FLUSH_TIME_STORES_THRESHOLD) {
						try {
							writeTimes();
						} catch (FulltextException e) {
							FulltextCommonPlugin.getDefault().getLog().log(
									new Status(IStatus.ERROR, "com.ibm.team.fulltext.common",
											e.getMessage(), e));
						}
						fTimeStoreAccessCounter.set(0);	
					}
				}
			}
		}
	}

	/**
	 * Forgets the last indexed times of all types, in memory and in their store.
	 */
	public void clearLastIndexedTimes() throws FulltextException {
		// After the map is cleared, writeTimes deletes the file and writes nothing because the map
		// is empty.
		fMapTypeToLastIndexTime.clear();
		writeTimes();
	}

	/**
	 * {@inheritDoc}
	 */
	public long getLastIndexedTimestamp(String type) {
		// -1 means no time has been recorded for the type.
		Long lastIndexTime = (Long)fMapTypeToLastIndexTime.get(type);
		if (lastIndexTime != null) {
			return lastIndexTime.longValue();
		}
		return -1;
	}
	
	/**
	 * The exception message is appended directly to the prefix.
	 */
	private void logException(String messagePrefix, Exception ex) {
		FulltextCommonPlugin.getDefault().getLog().log(
				new Status(IStatus.WARNING, "com.ibm.team.fulltext.common", messagePrefix + ex.getMessage(), ex));
	}
	
	/**
	 * Writers are closed before their directories, and closing a writer commits its pending
	 * changes; each failure is logged and the rest are still closed. Every per-type map and the
	 * time map are then emptied, and the index names are reset so they are reloaded from disk.
	 */
	private void clearCaches() {
		for (IndexWriter writer : fCachedIndexWriters.values()) {
			try {
				writer.close();
			} catch (CorruptIndexException ex) {
				logException("Problem while closing index writer: ", ex);
			} catch (IOException ex) {
				logException("Problem while closing index writer: ", ex);
			}
		}
		
		for (IndexSearcher searcher : fCachedIndexSearchers.values()) {
			try {
				searcher.close();
			} catch (IOException ex) {
				logException("Problem while closing index searcher: ", ex);
			}
		}
		
		for (Directory directory : fCachedDirectories.values()) {
			try {
				directory.close();
			} catch (IOException ex) {
				logException("Problem while closing index directory: ", ex);
			}
		}
		
		fCachedDirectories.clear();
		fCachedSnapshots.clear();
		fCachedIndexWriters.clear();
		fCachedIndexSearchers.clear();
		fIsFlushRequired.clear();
		fMapTypeToLastIndexTime.clear();
		
		fCachedIndexNames = null;
	}
	
	public WordSpliter.Options getOptions(boolean stemming) {
		return fDelegatingAnalyzer.getOptions(stemming);
	}

	/**
	 * The analyzer is shared by every writer, so the language set here applies to all documents
	 * indexed afterwards.
	 */
	public void setIndexingLanguage(IIndexingLanguage language) {
		fDelegatingAnalyzer.setIndexingLanguage(language);
	}

	public Analyzer getCJKAnalyzer() {
		return fDelegatingAnalyzer.getCJKAnalyzer();
	}

	/**
	 * Same shared analyzer: the CJK analyzer set here applies to every type written afterwards.
	 */
	public void setCJKAnalyzer(Analyzer cjkAnalyzer) {
        fDelegatingAnalyzer.setCJKAnalyzer(cjkAnalyzer);
	}

	/**
	 * @param useLanguageStemmer the useLanguageStemmer to set
	 */
	public void setUseLanguageStemmer(WordSpliter.Stemmer useLanguageStemmer) {
        fDelegatingAnalyzer.setUseLanguageStemmer(useLanguageStemmer);
	}

	
	/**
	 * When set and it reports a current node id, createIndexDirectoryAndWriterIfRequired acquires
	 * it for existing indexes and shutdown releases it for each cached directory.
	 */
	public void setIndexLock(final IIndexLock lock) {
		indexLock = lock;
	}
	
	public void setFullTextIndexName(String indexName) {
		this.fullTextIndexName = indexName;
	}
	
	public String getFullTextIndexName(){
		return fullTextIndexName;
	}
	
	/**
	 * Writes the in-memory time map, not the file's bytes, as a serialized entry, and only when
	 * the file exists on disk. The ObjectOutputStream is flushed but not closed, since closing it
	 * would close the zip. Progress grows by the file length, or by the length recorded for this
	 * backup id when that differs, so getBackupIndexSize must have run for the same id.
	 */
	private void backupIndexingTime(ZipOutputStream zipOut, String fileName,
			Map<String, Long> storedTime, String backupId,
			Map<String, Long> backupIndexProgressMap, Map<String, Long> indexFileSizeCacheMap) throws IOException {
		String rootLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
		File timestampFile = new File(rootLocation, fileName);
		
		if (timestampFile.exists()) {			
			ZipEntry timeEntry = new ZipEntry(Path.fromOSString(fileName).toPortableString());
			timeEntry.setComment(fullTextIndexName);
			zipOut.putNextEntry(timeEntry);
			
			ObjectOutputStream outS = new ObjectOutputStream(zipOut);
			outS.writeObject(storedTime);
			outS.flush();
			
			if (backupId != null) {
				   long fileLen = timestampFile.length();
	                if(indexFileSizeCacheMap.get(timestampFile.getAbsolutePath()) != null ){
	                   if(indexFileSizeCacheMap.get(timestampFile.getAbsolutePath()) != fileLen)
	                       fileLen = indexFileSizeCacheMap.get(timestampFile.getAbsolutePath());
	                 }
	                if(backupIndexProgressMap.get(backupId) == null ) {
	                    backupIndexProgressMap.put(backupId, fileLen);
	                } else  {
	                    backupIndexProgressMap.put(backupId, backupIndexProgressMap.get(backupId) + fileLen);
	                }
			}
	
		}	

	}

	
	/**
	 * Requires getBackupIndexSize to have run for the same backup id, because the snapshot and
	 * size maps come from it. For each type directory, the writer and snapshot policy are opened
	 * if needed, and every file of the snapshot commit is copied into the zip as type/name.
	 */
	public void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap)
			throws IOException {
		 FileInputStream inFile = null;
		 try {
			 Map<String, Long> fileSizeCacheMap = indexFileSizeCacheMaps.get(backupId);
			 Map<String, IndexCommitPair> indexCommitMap = indexCommitMaps.get(backupId);
			 
			// Backup lastindextimes File
			backupIndexingTime(zipOut, IndexManagerImpl.LAST_INDEX_TIME_STORE,
					fMapTypeToLastIndexTime, backupId, backupIndexProgressMap, fileSizeCacheMap);
			 
			// find the file
			String rootLocation = IndexConfig.getIndexLocation(null,
					fullTextIndexName, true);
			
			final File rootDir = new File(rootLocation);
			if (!rootDir.exists()) {
				return;
			}

			final Collection<File> allFiles = Arrays.asList(rootDir
					.listFiles());
			for (File oneFile : allFiles) {
				if (!oneFile.isDirectory()) {
					continue;
				}
				final String type = oneFile.getName();
				createIndexDirectoryAndWriterIfRequired(oneFile.getName());
				final IndexCommitPair snapshot = indexCommitMap.get(type);
                                // The snapshot's commit pins its files, so they stay readable even
                                // if writers commit or merge meanwhile; a directory created after
                                // the size call has no snapshot entry.
                                final IndexCommit commit = snapshot.getIndexCommit();
				final Collection<String> files = commit.getFileNames();
				
				long initSize = (backupIndexProgressMap.get(backupId) == null) ? 0 : backupIndexProgressMap.get(backupId);
				for (String fileName : files) {
					// Commit file names are bare names, resolved against the type's index location
					// when the file is opened.
					File oneIndexFile = new File(fileName);
					final String entyName = type + File.separator	+ oneIndexFile.getName();
					final ZipEntry entry = new ZipEntry(Path.fromOSString(entyName)	.toPortableString());
					entry.setComment(fullTextIndexName);
					zipOut.putNextEntry(entry);
					inFile = new FileInputStream(IndexConfig.getIndexLocation(type, fullTextIndexName,true) + File.separator + oneIndexFile.getName());
					
					byte[] b = new byte[256];
					int len = 0;
					long totalLen = 0;
					 int i = 1;
					while ((len = inFile.read(b)) > 0) {
						zipOut.write(b, 0, len);
						totalLen += len;
						// Trace: with UPDATING_PROGRESS_SIZE_LIMIT at 1 MiB and i at 1, progress
						// is published once totalLen reaches 1 MiB and i becomes 2; the next
						// update waits until 2 MiB, and so on.
						if ((totalLen / (i * UPDATING_PROGRESS_SIZE_LIMIT)) > 0) {
							backupIndexProgressMap.put(backupId, initSize + totalLen);
							i++;
						}
	                       
	                    }
					inFile.close();
					
                       // Once a file is done, progress is set to the running total plus this
                       // file's length, taken from the recorded size when it differs, and that sum
                       // becomes the base for the next file.
                       if (fileSizeCacheMap.get(oneIndexFile.getAbsolutePath()) != null) {
                           if (fileSizeCacheMap.get(oneIndexFile.getAbsolutePath()) != totalLen)
                               totalLen = fileSizeCacheMap.get(oneIndexFile.getAbsolutePath());
					}
                       backupIndexProgressMap.put(backupId, initSize + totalLen);
                       initSize += totalLen;
                    } 
				}
			
		} finally {
			if (inFile != null) {
				inFile.close();
			}
		}
	}

	
	/**
	 * One generated snapshot id is shared by every type in this call. Files at the root level are
	 * counted in full; in each type directory only the files of the snapshot commit are counted.
	 * Example: a 200-byte root file plus a commit listing files of 1000 and 3000 bytes gives 4200.
	 * Both maps are stored under backupId for backup and clearBackup.
	 */
	public synchronized long getBackupIndexSize(String backupId) throws IOException {
		long totolBackupSize = 0;
		final String id = UUID.generate().getUuidValue();
		
		 Map<String, IndexCommitPair> indexCommitMap = indexCommitMaps.get(backupId);
		 if (indexCommitMap == null) {
			 indexCommitMap = new ConcurrentHashMap<String, IndexManagerImpl.IndexCommitPair>();
		 }
		 Map<String, Long> fileSizeCacheMap = indexFileSizeCacheMaps.get(backupId);
		 if (fileSizeCacheMap == null) {
			 fileSizeCacheMap = new ConcurrentHashMap<String, Long>();
		 }
		
		// find the file
		String rootLocation = IndexConfig.getIndexLocation(null,
				fullTextIndexName, true);
		final File rootDir = new File(rootLocation);
		if (!rootDir.exists()) {
			return totolBackupSize;
		}

		final Collection<File> allFiles = Arrays.asList(rootDir
				.listFiles());

		for (File oneFile : allFiles) {
			if (!oneFile.isDirectory()) {
				totolBackupSize =totolBackupSize+ oneFile.length();
				fileSizeCacheMap.put(oneFile.getAbsolutePath(),oneFile.length());
				continue;
			}
			final String type = oneFile.getName();
			createIndexDirectoryAndWriterIfRequired(type);
			final IndexCommit commit = fCachedSnapshots.get(type).snapshot(id);
			final Collection<String> files = commit.getFileNames();
			// only get files included in snapshot
			for (File indexFile : oneFile.listFiles()) {
				// Files outside the commit, such as write.lock or segments added after the
				// snapshot, are left out of both the total and the size map.
				if (files.contains(indexFile.getName())) {
					totolBackupSize = totolBackupSize + indexFile.length();
					fileSizeCacheMap.put(indexFile.getAbsolutePath(), indexFile.length());
				}
			}
			
			indexCommitMap.put(type, new IndexCommitPair(id, commit));
		}
		
		indexCommitMaps.put(backupId, indexCommitMap);
		indexFileSizeCacheMaps.put(backupId, fileSizeCacheMap);
		
		return totolBackupSize;
		
		
	}	
	/**
	 * Sums every file at the root and one level down, with no snapshots and no deeper recursion.
	 */
	public synchronized long getDiskSpace() {
		long totolBackupSize=0;

		final String rootLocation = IndexConfig.getIndexLocation(null,
				fullTextIndexName, true);
		final File rootDir = new File(rootLocation);
		
		if (!rootDir.exists()) {
			return totolBackupSize;
		}

		Collection<File> allFiles = Arrays.asList(rootDir.listFiles());
		
		for (File oneFile : allFiles) {
			if (!oneFile.isDirectory()) {
				totolBackupSize =totolBackupSize+ oneFile.length();
				continue;
			}
		    for (File indexFile : oneFile.listFiles()) {
				totolBackupSize = totolBackupSize + indexFile.length();
			}
		}
		
		return totolBackupSize;
		
		
	}	
	
	
	
	/**
	 * Drops the size map and releases each snapshot taken for this id, so the deletion policy can
	 * remove those commit files on a later commit; an unknown id returns after removing its sizes.
	 */
	public void clearBackup(String backupId) throws IOException {
        if (indexFileSizeCacheMaps.get(backupId) != null )
            indexFileSizeCacheMaps.remove(backupId);
     
        final Map<String, IndexCommitPair> indexCommitMap = indexCommitMaps.get(backupId);
        if (indexCommitMap == null) {
        	return;
        }
        
		for (String indexLocation : indexCommitMap.keySet()) {
			IndexCommitPair indexCommitPair = indexCommitMap.get(indexLocation);
			fCachedSnapshots.get(indexLocation).release(indexCommitPair.getSnapshotId());
		}
		indexCommitMaps.remove(backupId);
        
		
	}
	
	 /**
	  * Holds the snapshot id needed for release together with the commit whose file list backup
	  * copies.
	  */
	 class IndexCommitPair {
		 String snapshotId;
		 IndexCommit indexCommit;

		 IndexCommitPair(String snapshotId, IndexCommit indexCommit) {
			 this.snapshotId = snapshotId;
			 this.indexCommit = indexCommit;
		 }

		 public String getSnapshotId() {
			 return this.snapshotId;
		 }

		 public IndexCommit getIndexCommit() {
			 return this.indexCommit;
		 }

	 }
	 
	/**
	 * Optional; while null, write measures no indexing time.
	 */
	private IIndexingCounter indexCounter;
	
	 public void setIndexingTimeCounter(IIndexingCounter indexingCounter){
		 this.indexCounter = indexingCounter;
	 }

	/**
	 * Reflects only the marker check done in startup.
	 */
	public boolean corruptedIndexes() {
		return potentiallyCorruptedIndexes;
	}
	
}
