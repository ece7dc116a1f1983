package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

/**
 * Reads a stored content while its row is open.
 */
public interface IStoredContentExtractor {

	/**
	 * @param content the content with its metadata and its stored bytes in
	 *            {@link StoredContent#getInputStream()}, which can be read only during this call
	 */
	void extract(StoredContent content) throws TeamRepositoryException;
}
