/*
 * Holds the inputs of the project-creating task as named values in the execution context, read and
 * written through AbstractTaskIO's get and set under fixed keys. Contexts is a map from template
 * id to URL, kept in insertion order.
 */
package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.app.templates.internal.model.LPAProject;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The lifecycle project CreateLPAProjectTask makes: name, description, role rules and contexts (URLs by their ids in the template).
 */
public class CreateLocalLPAProjectTaskInput extends AbstractTaskIO {

	public CreateLocalLPAProjectTaskInput(IExecutionContext context) {
		super(context);
	}

	public String getProjectName() {
		return (String) get("ProjectName"); //$NON-NLS-1$
	}

	public void setProjectName(String value) {
		set("ProjectName", value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) get("Description"); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		set("Description", value); //$NON-NLS-1$
	}

	public LPAProject.Config getProjectConfig() {
		return (LPAProject.Config) get("ProjectConfig"); //$NON-NLS-1$
	}

	public void setProjectConfig(LPAProject.Config value) {
		set("ProjectConfig", value); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getContexts() {
		Map<String, String> contexts = (Map<String, String>) get("Contexts"); //$NON-NLS-1$
		// Never returns null. When no map is stored it returns a new empty map that is not stored,
		// so changes made to that map are lost.
		return contexts == null ? new LinkedHashMap<String, String>() : contexts;
	}

	public void addContext(String refId, String url) {
		// Copies the current map, adds the entry and stores the copy, so a map returned earlier is
		// not changed. A repeated refId replaces the URL but keeps its first position.
		Map<String, String> contexts = new LinkedHashMap<String, String>(getContexts());
		contexts.put(refId, url);
		set("Contexts", contexts); //$NON-NLS-1$
	}

	/**
	 * Stores null, which getContexts turns back into an empty map.
	 */
	public void clearContexts() {
		set("Contexts", null); //$NON-NLS-1$
	}
}
