package com.ibm.team.fulltext.common;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.service.IContextManagerService;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes artifacts into the full-text indexes, one index per artifact type, and removes them.
 */
public interface IIndexManager {

	/**
	 * Indexes the artifacts; with mapTypeToModifed, notes there the newest modification per type.
	 */
	void index(Collection<IInformationArtifact> artifacts, boolean withDate, IContextManagerService contextManagerService, Map<String, Long> mapTypeToModifed, IProgressMonitor monitor) throws FulltextException;

	/**
	 * @return the time of the removal per type
	 */
	Map<String, Long> delete(Collection<IInformationArtifact> artifacts, IContextManagerService contextManagerService, IProgressMonitor monitor) throws FulltextException;

	Map<String, Long> deleteReferences(Collection<URIReference> references, IContextManagerService contextManagerService, IProgressMonitor monitor) throws FulltextException;

	void delete(URIReference reference, URIReference container, IContextManagerService contextManagerService, IProgressMonitor monitor) throws FulltextException;

	/**
	 * Stores each type's time from the map as that type's last indexed time; the client passes in
	 * the map that index has just filled.
	 */
	void storeLastIndexedTime(Map<String, Long> mapTypeToModifed);

	/**
	 * @return the last indexed time of the type, or -1
	 */
	long getLastIndexedTimestamp(String type);
}
