package com.ibm.team.repository.common;

/**
 * Refers to stored content by its id.
 */
public interface IContent {

	/**
	 * Identifies the stored bytes; the other properties describe them.
	 */
	UUID getContentId();

	String getContentType();

	/**
	 * The encoding of text content, or null.
	 */
	String getCharacterEncoding();

	/**
	 * The number of bytes of the content as it was given.
	 */
	long getRawLength();

	/**
	 * @return the line delimiter the content was stored with
	 */
	LineDelimiter getLineDelimiter();
}
