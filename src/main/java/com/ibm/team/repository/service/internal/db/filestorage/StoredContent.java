package com.ibm.team.repository.service.internal.db.filestorage;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.internal.IContentClaimInfo;

import java.io.InputStream;
import java.sql.Timestamp;

/**
 * A content as the content storage keeps it: its metadata and, when it is written or read with
 * its data, the stream of its stored bytes. The stored bytes are the content encoded with the
 * compression method; the length is that of the original content, the stored length that of
 * the stored bytes.
 */
public class StoredContent implements IContentClaimInfo {

	/**
	 * Built either for a store, with modified left null, or from a read, with both lengths and the
	 * compression method as the storage has them.
	 */
	private final UUID contentId;
	private final boolean claimed;
	private final UUID ownerId;
	private final int ownerTypeDbId;
	/**
	 * Nothing in this class reads or closes the stream; whoever reads it has to close it.
	 */
	private final InputStream in;
	/**
	 * With compression the two lengths differ: 10,000 bytes of content kept as 3,000 stored bytes
	 * give length 10000 and stored length 3000.
	 */
	private final long length;
	private final long storedLength;
	private final String contentType;
	private final LineDelimiter lineDelimiter;
	private final Timestamp modified;
	private final UUID parentId;
	private final CompressionMethod compressionMethod;
	private final HashCode hashCode;
	private final String encoding;

	/**
	 * @param claimed whether an item references the content; unclaimed content is owned by the
	 *            contributor who stored it
	 * @param ownerId the owning item or contributor
	 * @param ownerTypeDbId the database id of the owner's item type
	 * @param in the stored bytes, or null for metadata only
	 * @param modified when the content was stored or last claimed; null when storing, for the
	 *            time of the store
	 * @param parentId the content this one was derived from (the predecessor given when it was
	 *            stored), or null
	 */
	public StoredContent(UUID contentId, boolean claimed, UUID ownerId, int ownerTypeDbId, InputStream in, long length,
			long storedLength, String contentType, LineDelimiter lineDelimiter, Timestamp modified, UUID parentId,
			CompressionMethod compressionMethod, HashCode hashCode, String encoding) {
		this.contentId = contentId;
		this.claimed = claimed;
		this.ownerId = ownerId;
		this.ownerTypeDbId = ownerTypeDbId;
		this.in = in;
		this.length = length;
		this.storedLength = storedLength;
		this.contentType = contentType;
		this.lineDelimiter = lineDelimiter;
		this.modified = modified;
		this.parentId = parentId;
		this.compressionMethod = compressionMethod;
		this.hashCode = hashCode;
		this.encoding = encoding;
	}

	public UUID getContentId() {
		return contentId;
	}

	public boolean isClaimed() {
		return claimed;
	}

	public UUID getOwnerId() {
		return ownerId;
	}

	public int getOwnerTypeDbId() {
		return ownerTypeDbId;
	}

	/**
	 * @return the stored bytes, or null if this content carries metadata only
	 */
	public InputStream getInputStream() {
		// Every call returns the same stream, so the bytes can be read only once.
		return in;
	}

	public long getLength() {
		return length;
	}

	public long getStoredLength() {
		return storedLength;
	}

	public String getContentType() {
		return contentType;
	}

	public LineDelimiter getLineDelimiter() {
		return lineDelimiter;
	}

	/**
	 * Null for content built for a store, where the time of the store is used.
	 */
	public Timestamp getModified() {
		return modified;
	}

	public UUID getParentId() {
		return parentId;
	}

	public CompressionMethod getCompressionMethod() {
		return compressionMethod;
	}

	public HashCode getHashCode() {
		return hashCode;
	}

	public String getEncoding() {
		return encoding;
	}

	@Override
	public String toString() {
		// The stream is left out, so logging this does not touch it.
		StringBuilder sb = new StringBuilder("StoredContent[contentId="); //$NON-NLS-1$
		sb.append(contentId);
		sb.append(", claimed=").append(claimed); //$NON-NLS-1$
		sb.append(", owner=").append(ownerId); //$NON-NLS-1$
		sb.append(", length=").append(length); //$NON-NLS-1$
		sb.append(", storedLength=").append(storedLength); //$NON-NLS-1$
		sb.append(", compression=").append(compressionMethod); //$NON-NLS-1$
		sb.append(", contentType=").append(contentType); //$NON-NLS-1$
		return sb.append(']').toString();
	}
}
