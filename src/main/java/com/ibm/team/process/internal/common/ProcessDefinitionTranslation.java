package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A process definition with its name and summary in each locale it has messages for.
 */
public class ProcessDefinitionTranslation {

	private final IProcessDefinition fProcessDefinition;
	/**
	 * Starts empty and is filled by callers through getInternalTranslationEntries.
	 */
	private final List<TranslationEntry> fEntries = new ArrayList<TranslationEntry>();

	public ProcessDefinitionTranslation(IProcessDefinition processDefinition) {
		fProcessDefinition = processDefinition;
	}

	public IProcessDefinition getProcessDefinition() {
		return fProcessDefinition;
	}

	/**
	 * @return the entries: one "defaultLocale", then one per translated locale
	 */
	public List<TranslationEntry> getInternalTranslationEntries() {
		// Returns the live list, not a copy, so callers add entries to it directly.
		return fEntries;
	}
}
