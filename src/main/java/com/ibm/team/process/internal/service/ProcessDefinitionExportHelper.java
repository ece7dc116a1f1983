/*
 * Packs a process definition into a temporary zip archive, and stores a file as binary content.
 * The export writes the properties entry first. It then writes one entry per content value of the
 * process data, then one per attachment that has content, fetching each attachment in full through
 * the item service. createBinaryContentFromFile stores such a file in the content service.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a process definition to a zip archive: process.properties (processId, name), data/&lt;key&gt;
 * for each content of its process data and attachments/&lt;path&gt; for each attachment.
 */
public class ProcessDefinitionExportHelper {

	private final ProcessService fProcessService;

	public ProcessDefinitionExportHelper(ProcessService processService) {
		fProcessService = processService;
	}

	public File exportProcessDefinitionToArchive(IProcessDefinition definition) throws IOException, TeamRepositoryException {
		IContentService contentService = fProcessService.getService(IContentService.class);
		IRepositoryItemService itemService = fProcessService.getService(IRepositoryItemService.class);
		// The archive is created in the content service's temporary directory and is not deleted
		// here, so the caller owns the file.
		File archive = File.createTempFile("com.ibm.team.process.export-", ".zip", new File(contentService.getTemporaryDirectoryPath())); //$NON-NLS-1$ //$NON-NLS-2$
		// Closing the zip stream at the end of this block writes the archive's central directory;
		// the file is complete only after that.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			Properties properties = new Properties();
			properties.setProperty("processId", definition.getProcessId()); //$NON-NLS-1$
			properties.setProperty("name", definition.getName()); //$NON-NLS-1$
			out.putNextEntry(new ZipEntry("process.properties")); //$NON-NLS-1$
			// Properties.store writes into the open zip entry without closing the stream, and
			// closeEntry ends the entry before the next one begins.
			properties.store(out, null);
			out.closeEntry();
			for (Iterator iterator = definition.getProcessData().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Values of the process data that are not content are left out of the archive.
				if (entry.getValue() instanceof IContent) {
					out.putNextEntry(new ZipEntry("data/" + entry.getKey())); //$NON-NLS-1$
					contentService.retrieveContent((IContent) entry.getValue(), out);
					out.closeEntry();
				}
			}
			for (IProcessAttachmentHandle handle : definition.getAttachments()) {
				IProcessAttachment attachment = (IProcessAttachment) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
				if (attachment.getContent() != null) {
					// Entry names come from attachment paths; two attachments with the same path
					// make putNextEntry throw a ZipException for the duplicate name.
					out.putNextEntry(new ZipEntry("attachments/" + attachment.getPath())); //$NON-NLS-1$
					contentService.retrieveContent(attachment.getContent(), out);
					out.closeEntry();
				}
			}
		}
		return archive;
	}

	public IContent createBinaryContentFromFile(File file) throws IOException, TeamRepositoryException {
		IContentService contentService = fProcessService.getService(IContentService.class);
		HashCode hashCode;
		// The file is read twice, once to compute its hash and again to stream it into storage, so
		// it must not change between the two reads.
		try (InputStream in = new FileInputStream(file)) {
			hashCode = HashCode.createHashCode(in);
		}
		try (InputStream in = new FileInputStream(file)) {
			// The content is stored as zip data with no line-delimiter conversion, declaring the
			// file's length in bytes and the hash computed above.
			return contentService.storeContent3("application/zip", null, LineDelimiter.LINE_DELIMITER_NONE, in, file.length(), null, hashCode); //$NON-NLS-1$
		}
	}
}
