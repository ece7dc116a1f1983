/*
 * Holds a licence key jar that the repository already stores: its bytes are fetched from the
 * content service when asked for, and the content handle is returned as it was given.
 */
package com.ibm.team.repository.service.internal.license.contents;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a licence key jar already stored as content.
 */
public class StoredContentBasedLicenseContents implements ILicenseContents {

    private final IContentService contentService;
    private final IContent content;

    public StoredContentBasedLicenseContents(IContentService contentService, IContent content) {
        this.contentService = contentService;
        this.content = content;
    }

    public byte[] getBytes() throws TeamRepositoryException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call reads the whole stored content again into a fresh in-memory buffer; nothing is
        // cached between calls.
        contentService.retrieveContent(content, out);
        return out.toByteArray();
    }

    /**
     * The content is already stored, so nothing is written here.
     */
    public IContent getStoredContent() {
        return content;
    }
}
