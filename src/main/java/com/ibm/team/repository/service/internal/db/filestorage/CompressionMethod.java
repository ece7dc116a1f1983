package com.ibm.team.repository.service.internal.db.filestorage;

/**
 * How the bytes of a stored content are encoded. Content is stored as it is given; the method
 * tells a reader how to get the original bytes back.
 */
public enum CompressionMethod {

	/** The stored bytes are the content. */
	NONE,

	/** The stored bytes are the content compressed in the GZIP format. */
	GZIP
}
