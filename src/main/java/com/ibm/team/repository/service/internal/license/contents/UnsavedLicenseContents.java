package com.ibm.team.repository.service.internal.license.contents;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;

/**
 * The bytes of a licence key jar that is not stored yet; they are stored the first time the
 * content is asked for.
 */
public class UnsavedLicenseContents implements ILicenseContents {

    private static final String CONTENT_TYPE = "application/java-archive"; //$NON-NLS-1$

    private final IContentService contentService;
    private final byte[] bytes;
    private IContent stored;

    public UnsavedLicenseContents(IContentService contentService, byte[] bytes) {
        this.contentService = contentService;
        this.bytes = bytes;
    }

    /**
     * Returns the array itself, so a caller's change also changes what is stored later.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Synchronized so concurrent callers store the bytes once and share one IContent. If storing
     * throws, stored stays null and the next call tries again.
     */
    public synchronized IContent getStoredContent() throws TeamRepositoryException {
        if (stored == null) {
            stored = contentService.storeContent3(CONTENT_TYPE, null, LineDelimiter.LINE_DELIMITER_NONE, new ByteArrayInputStream(bytes), bytes.length, null, null);
        }
        return stored;
    }
}
