/*
 * Fetches each requested definition in full and queries its attachments. The messages files among
 * them become translation entries, one per locale suffix, plus a leading default entry. Names and
 * summaries go through resolve, which swaps a leading-% key for its message and otherwise keeps
 * the text. The result array lines up index for index with the handles passed in.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A translation entry per template_&lt;locale&gt;.messages attachment of a definition: its name and
 * summary with a "%key" replaced by the key's message in that file. The "defaultLocale" entry
 * resolves them against template.messages.
 */
public class ProcessDefinitionTranslationService extends AbstractService implements IProcessDefinitionTranslationService {

	/**
	 * Matches a path ending in template.messages or template_<suffix>.messages, either alone or
	 * after a slash; group 1 is the suffix. For example, "x/template_de.messages" gives "de" and
	 * "template.messages" gives null, and the suffix cannot contain a slash.
	 */
	private static final Pattern MESSAGES = Pattern.compile("(?:^|.*/)template(?:_([^/]+))?\\.messages"); //$NON-NLS-1$

	public ProcessDefinitionTranslation[] fetchWithTranslations(IProcessDefinitionHandle[] processDefinitions) throws TeamRepositoryException {
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		ProcessDefinitionTranslation[] result = new ProcessDefinitionTranslation[processDefinitions.length];
		for (int i = 0; i < processDefinitions.length; i++) {
			IProcessDefinition definition = (IProcessDefinition) itemService.fetchItem(processDefinitions[i], IRepositoryItemService.COMPLETE);
			ProcessDefinitionTranslation translation = new ProcessDefinitionTranslation(definition);
			String summary = definition.getDescription() != null ? definition.getDescription().getSummary() : null;
			// Starts empty, so the default entry still resolves to the raw texts when no
			// template.messages attachment exists.
			Properties defaults = new Properties();
			for (IProcessAttachment attachment : getAttachments(definition)) {
				Matcher matcher = MESSAGES.matcher(attachment.getPath());
				if (!matcher.matches()) {
					continue;
				}
				Properties messages = read(attachment);
				if (matcher.group(1) == null) {
					// If several paths match without a suffix, the last one read wins.
					defaults = messages;
				} else {
					translation.getInternalTranslationEntries().add(
							new TranslationEntry(matcher.group(1), resolve(definition.getName(), messages), resolve(summary, messages)));
				}
			}
			// Added after the loop at index 0, so the default entry comes first while the locale
			// entries keep attachment order.
			translation.getInternalTranslationEntries().add(0,
					new TranslationEntry("defaultLocale", resolve(definition.getName(), defaults), resolve(summary, defaults))); //$NON-NLS-1$
			result[i] = translation;
		}
		return result;
	}

	private IProcessAttachment[] getAttachments(IProcessDefinition definition) throws TeamRepositoryException {
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel model = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.internalOwningItem().itemId()._eq(query.newUUIDArg()));
		// The query's single UUID argument is filled with the definition's item id, which selects
		// the attachments it owns; each match is then fetched completely so its path and content
		// are available.
		IItemHandle[] handles = getService(IServerQueryService.class).queryItems(query, definition.getItemId()).toHandleArray();
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IProcessAttachment[] attachments = new IProcessAttachment[handles.length];
		for (int i = 0; i < handles.length; i++) {
			attachments[i] = (IProcessAttachment) itemService.fetchItem(handles[i], IRepositoryItemService.COMPLETE);
		}
		return attachments;
	}

	private Properties read(IProcessAttachment attachment) throws TeamRepositoryException {
		Properties messages = new Properties();
		// An attachment without content gives an empty set, so its entry keeps the unresolved
		// texts.
		if (attachment.getContent() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			getService(IContentService.class).retrieveContent(attachment.getContent(), out);
			try {
				// Decodes through a UTF-8 reader rather than Properties' byte-stream form, which
				// reads ISO-8859-1.
				messages.load(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return messages;
	}

	/**
	 * @return the message of a "%key" text, or the text itself
	 */
	private static String resolve(String text, Properties messages) {
		if (text != null && text.startsWith("%")) { //$NON-NLS-1$
			// For "%title" the key is "title"; a missing key, or a text without %, returns the
			// text unchanged, and null stays null.
			String message = messages.getProperty(text.substring(1));
			if (message != null) {
				return message;
			}
		}
		return text;
	}
}
