package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores contents (the bytes items refer to) and reads them back byte for byte. A content is
 * stored on its own, owned by the contributor who stored it, until the item that refers to it is
 * saved and claims it.
 */
public interface IContentService {

	/**
	 * Stores a new content.
	 *
	 * @param contentType the MIME type of the content
	 * @param characterEncoding the encoding of text content, or null
	 * @param lineDelimiter how the lines of text content end
	 * @param in the bytes of the content
	 * @param length the number of bytes in the stream
	 * @param predecessorContentId the content this one was derived from, or null
	 * @param hashCode the hash of the bytes, or null
	 * @return the reference to the new content, which an item can hold
	 */
	IContent storeContent3(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream in, long length,
			UUID predecessorContentId, HashCode hashCode) throws TeamRepositoryException;

	/**
	 * Writes the bytes of the content to the stream, as they were stored, then closes the stream.
	 *
	 * @throws com.ibm.team.repository.common.TeamRepositoryException if the content does not exist
	 */
	void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException;

	/**
	 * @return the folder where the services keep their temporary files
	 */
	String getTemporaryDirectoryPath();
}
