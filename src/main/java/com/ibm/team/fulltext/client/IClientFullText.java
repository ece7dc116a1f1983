package com.ibm.team.fulltext.client;

import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.UUID;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The full-text index of the client: indexes artifacts and searches them.
 */
public interface IClientFullText {

	/**
	 * Indexes the artifacts, replacing those of the same id, and notes the time of indexing.
	 */
	void index(Collection<IInformationArtifact> artifacts, IProgressMonitor monitor) throws FulltextException;

	/**
	 * Searches in the indexing language.
	 * 
	 * @param searchScope the artifact types searched, null for all
	 * @param constrainType the type of the results: a hit of another type is given as its
	 *            container of this type; null for hits as they are
	 * @param owners null, or the owners whose artifacts are kept
	 * @param sortByDate newest indexed first, instead of best first
	 */
	List<IScoredResult> find(String text, String[] searchScope, String constrainType, UUID[] owners, boolean sortByDate, IProgressMonitor monitor) throws FulltextException;

	/**
	 * Searches in the language of the ISO 639 code.
	 */
	List<IScoredResult> find(String text, String language, String[] searchScope, String constrainType, UUID[] owners, boolean sortByDate, IProgressMonitor monitor) throws FulltextException;
}
