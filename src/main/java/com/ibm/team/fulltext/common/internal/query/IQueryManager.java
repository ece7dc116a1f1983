package com.ibm.team.fulltext.common.internal.query;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.UUID;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Searches the full-text indexes. Contexts and owners, where given, restrict the hits to those
 * readable in one of the contexts or owned by one of the owners; a scope names the artifact types
 * searched, null for all; a constraint type turns hits of other types into their container of
 * that type.
 */
public interface IQueryManager {

	/**
	 * Taken when the interface is first initialized, so the first use of IQueryManager runs
	 * QueryManagerImpl.getInstance.
	 */
	IQueryManager INSTANCE = QueryManagerImpl.getInstance();

	List<IScoredResult> find(Collection<UUID> context, UUID[] owners, String text, String language, String[] searchScope, String constrainType, boolean sortByDate) throws FulltextException;

	List<IScoredResult> findByContainerReferences(Set<UUID> contexts, UUID[] owners, URIReference[] containerReferences, String[] searchScope, String constrainType) throws FulltextException;

	List<IScoredResult> findDuplicateByReference(Collection<UUID> context, UUID[] owners, String id, String name, String content, String language, String type, String[] searchScope) throws FulltextException;

	List<IScoredResult> findDuplicate(Collection<UUID> context, UUID[] owners, String name, String content, String language, String type, String[] searchScope) throws FulltextException;

	List<IScoredResult> findRelatedByReference(Collection<UUID> context, String id, String type) throws FulltextException;

	List<IScoredResult> findRelated(Collection<UUID> context, String name, String content, String language) throws FulltextException;
}
