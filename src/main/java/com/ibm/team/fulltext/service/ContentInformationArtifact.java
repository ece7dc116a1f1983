package com.ibm.team.fulltext.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * An artifact whose content is a stored content of the repository (UTF-8 text), read only when
 * the indexer asks for it, into a temporary file that {@link #dispose()} deletes.
 */
public class ContentInformationArtifact extends InformationArtifactAdapter {

	private final IContent fStoredContent;
	private final IContentService fContentService;
	private File fFile;

	public ContentInformationArtifact(URIReference id, IContent content, IContentService contentService) {
		super(id);
		fStoredContent = content;
		fContentService = contentService;
	}

	/**
	 * Synchronized with dispose, so two callers never fetch the content twice and dispose never
	 * clears the file while it is being written.
	 */
	@Override
	public synchronized Reader getContent() {
		try {
			// The content is fetched once; later calls read the same file.
			if (fFile == null) {
				fFile = File.createTempFile("fulltext", ".content", new File(fContentService.getTemporaryDirectoryPath())); //$NON-NLS-1$ //$NON-NLS-2$
				OutputStream out = new FileOutputStream(fFile);
				// Closed even when retrieval fails.
				try {
					fContentService.retrieveContent(fStoredContent, out);
				} finally {
					out.close();
				}
			}
			// Each call opens a new reader, which the caller must close; the file is decoded as
			// UTF-8.
			return new InputStreamReader(new FileInputStream(fFile), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Both failures surface unchecked, since getContent declares no exceptions.
			throw new IllegalStateException(e);
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes the content read.
	 */
	public synchronized void dispose() {
		// Calling again does nothing; a later getContent fetches the content anew into a new file.
		if (fFile != null) {
			fFile.delete();
			fFile = null;
		}
	}
}
