package com.ibm.team.fulltext.common.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The server's full-text service: indexes artifacts and searches them, in the index named after
 * the repository.
 */
public interface IFullTextService {

	/**
	 * Each type names the finder that search runs, e.g. FIND_DUPLICATE runs findDuplicate with the
	 * options' name, content, type, scope and owners.
	 */
	enum SearchType {
		FIND, FIND_DUPLICATE, FIND_DUPLICATE_BY_REFERENCE, FIND_RELATED, FIND_RELATED_BY_REFERENCE, FIND_BY_CONTAINER_REFERENCE
	}

	/**
	 * A search of {@link IFullTextService#search(SearchOptions)}: its type and the values the
	 * method of that type takes.
	 */
	class SearchOptions {
		/**
		 * Public fields with no defaults: any option left unset is null.
		 */
		public SearchType searchType;
		public String id;
		public String name;
		public String content;
		public String language;
		public String type;
		public String constrainType;
		public String[] searchScope;
		public UUID[] owners;
		public URIReference[] containerReferences;
	}

	/**
	 * @return whether the update indexed anything
	 */
	boolean updateIndex(IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * A null monitor is accepted by updateIndex; the asynchronous indexing task passes null.
	 */
	IScoredResult[] find(String text, String[] searchScope, String constrainType, UUID[] owners) throws TeamRepositoryException;

	IScoredResult[] findDuplicateByReference(String id, String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException;

	IScoredResult[] findDuplicate(String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException;

	IScoredResult[] findRelatedByReference(String id, String type) throws TeamRepositoryException;

	IScoredResult[] findRelated(String name, String content) throws TeamRepositoryException;

	/**
	 * Runs the finder that options.searchType names, with the options that finder takes.
	 */
	IScoredResult[] search(SearchOptions options) throws TeamRepositoryException;

	/**
	 * @param runAsync whether to index after the current outermost transaction commits
	 */
	void index(Collection<IInformationArtifact> artifacts, boolean runAsync) throws TeamRepositoryException;

	/**
	 * The container is passed along with the reference; the index needs both to delete the
	 * artifact.
	 */
	void delete(URIReference reference, URIReference container) throws TeamRepositoryException;

	void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap) throws IOException;

	/**
	 * The same backupId ties a backup, its size and its clearing together, so use one id for all
	 * three calls.
	 */
	long getBackupIndexSize(String backupId) throws IOException;

	void clearBackup(String backupId) throws IOException;

	String getIndexLocation();

	long getIndexDiskSpace();

	/**
	 * @return the name of the index: the id of the repository root item
	 */
	String getFullIndexName();

	boolean corruptedIndexes();

	/**
	 * Writes the state of the indexer as an RDF/XML fragment.
	 */
	void renderProgress(PrintStream stream);
}
