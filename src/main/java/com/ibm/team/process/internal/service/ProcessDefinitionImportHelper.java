/*
 * Builds a new process definition from a directory holding process.properties, a data folder and
 * an attachments tree, then saves the definition and its attachments in one call to the process
 * service. The public method reads the properties and fills the process data, then walks the
 * attachments recursively. Every item goes into one list, with the definition first. Both data
 * files and attachment files are stored through store, which pushes their bytes to the content
 * service.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Saves a process definition from an extracted archive of the export's form, with its process
 * data and attachments, as a new definition.
 */
public class ProcessDefinitionImportHelper {

	private final ProcessService fProcessService;

	public ProcessDefinitionImportHelper(ProcessService processService) {
		fProcessService = processService;
	}

	/**
	 * @param processAreaId, forceProcessAreaDeletion, groupMembersAndRolesApplicationId the archive
	 *        holds no process area, members or roles, so they change nothing
	 */
	public IProcessDefinition saveProcessDefinitionImportWithParticipants(File directory, String processAreaId, String processDefinitionName,
			boolean forceProcessAreaDeletion, String groupMembersAndRolesApplicationId) throws IOException, TeamRepositoryException {
		Properties properties = new Properties();
		File propertiesFile = new File(directory, "process.properties"); //$NON-NLS-1$
		// A missing or non-regular properties file stops the import before any content is stored.
		if (!propertiesFile.isFile()) {
			throw new TeamRepositoryException(Messages.getClientString("ProcessService.46")); //$NON-NLS-1$
		}
		try (InputStream in = new FileInputStream(propertiesFile)) {
			properties.load(in);
		}
		IProcessDefinition definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
		definition.setProcessId(properties.getProperty("processId")); //$NON-NLS-1$
		// A non-null name argument wins; otherwise the archive's name property is used, and that
		// may itself be null.
		definition.setName(processDefinitionName != null ? processDefinitionName : properties.getProperty("name")); //$NON-NLS-1$
		// listFiles gives null when the data folder is absent, so such an archive gets no process
		// data; each file becomes one entry keyed by its bare file name.
		File[] data = new File(directory, "data").listFiles(); //$NON-NLS-1$
		if (data != null) {
			for (File file : data) {
				definition.getProcessData().put(file.getName(), store(file));
			}
		}
		List<IProcessItem> items = new ArrayList<IProcessItem>();
		items.add(definition);
		File attachments = new File(directory, "attachments"); //$NON-NLS-1$
		// The attachments folder is passed as both root and starting directory, so stored paths
		// come out relative to it.
		addAttachments(attachments, attachments, definition, items);
		// Only the first definition among the saved client items is returned; if none comes back,
		// the method yields null.
		for (com.ibm.team.repository.common.IItem item : fProcessService.saveProcessDefinitionImport(items.toArray(new IProcessItem[items.size()])).getClientItems()) {
			if (item instanceof IProcessDefinition) {
				return (IProcessDefinition) item;
			}
		}
		return null;
	}

	private void addAttachments(File root, File directory, IProcessDefinition definition, List<IProcessItem> items) throws IOException, TeamRepositoryException {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addAttachments(root, file, definition, items);
			} else {
				IProcessAttachment attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
				// For root .../attachments and file .../attachments/icons/a.gif, the stored path
				// is icons/a.gif.
				attachment.setPath(root.toURI().relativize(file.toURI()).getPath());
				attachment.setProcessContainer(definition);
				attachment.setContent(store(file));
				definition.addAttachment(attachment);
				items.add(attachment);
			}
		}
	}

	/**
	 * The file is opened twice: first to hash its bytes, then to stream them to the content
	 * service with that hash and the file length, as untyped binary with no line-delimiter
	 * conversion.
	 */
	private IContent store(File file) throws IOException, TeamRepositoryException {
		IContentService contentService = fProcessService.getService(IContentService.class);
		HashCode hashCode;
		try (InputStream in = new FileInputStream(file)) {
			hashCode = HashCode.createHashCode(in);
		}
		try (InputStream in = new FileInputStream(file)) {
			return contentService.storeContent3("application/octet-stream", null, LineDelimiter.LINE_DELIMITER_NONE, in, file.length(), null, hashCode); //$NON-NLS-1$
		}
	}
}
