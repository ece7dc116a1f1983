package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists what the process extensions declare for the web UI, as ExtensionDTO trees of categories,
 * then operations, then their entries. For permissions an operation's entries are its actions
 * (nested &lt;action id name/&gt; elements; an operation without any has the one action "any");
 * for operation behavior they are its "preconditions" (the operationAdvisors of the operation)
 * and its "followup-actions" (its operationParticipants), each advisor or participant naming
 * the operation by its operationId attribute. An operation's category is its category
 * attribute, else the namespace that contributes it. Ids are configuration paths.
 */
public class ProcessExtensionDataReader {

	public enum ConfigurationType {
		PERMISSIONS, OPERATION_BEHAVIOR
	}

	private final IProcessExtensionData fData;

	/**
	 * The extensions are those of the area's application; the lists do not depend on the area
	 * itself.
	 */
	public ProcessExtensionDataReader(IProcessExtensionData data, IProcessArea processArea, IServiceContext serviceContext) {
		// When data is null, every list is empty and getName returns null.
		fData = data;
	}

	public ExtensionDTO[] getProjectPermissions() {
		return read("projectOperation", AbstractConfigurationReader.Context.PROJECT, ConfigurationType.PERMISSIONS); //$NON-NLS-1$
	}

	public ExtensionDTO[] getTeamPermissions() {
		return read("operation", AbstractConfigurationReader.Context.TEAM, ConfigurationType.PERMISSIONS); //$NON-NLS-1$
	}

	public ExtensionDTO[] getProjectOperationBehavior() {
		return read("projectOperation", AbstractConfigurationReader.Context.PROJECT, ConfigurationType.OPERATION_BEHAVIOR); //$NON-NLS-1$
	}

	public ExtensionDTO[] getTeamOperationBehavior() {
		return read("operation", AbstractConfigurationReader.Context.TEAM, ConfigurationType.OPERATION_BEHAVIOR); //$NON-NLS-1$
	}

	/**
	 * @return the name the extensions give the path's operation or action, or null
	 */
	public String getName(ConfigurationPath path) {
		// The first segment selects a configuration point by id, and each further segment selects
		// a child by id. For example, the segments op, a, b name child b of child a of point op.
		String[] segments = path.getSegments();
		for (Object object : elements("configurationPoints")) { //$NON-NLS-1$
			ConfigurationElement element = (ConfigurationElement) object;
			// Only the first point with that id is searched. A missing child along the path gives
			// null.
			if (segments[0].equals(element.getAttributes().get("id"))) { //$NON-NLS-1$
				for (int i = 1; element != null && i < segments.length; i++) {
					element = child(element, segments[i]);
				}
				return element != null ? (String) element.getAttributes().get("name") : null; //$NON-NLS-1$
			}
		}
		return null;
	}

	private static ConfigurationElement child(ConfigurationElement parent, String id) {
		for (Object child : parent.getInternalChildren()) {
			if (id.equals(((ConfigurationElement) child).getAttributes().get("id"))) { //$NON-NLS-1$
				return (ConfigurationElement) child;
			}
		}
		return null;
	}

	private List elements(String kind) {
		// Returns an empty list when there is no extension data.
		return fData != null ? fData.getConfigurationElements(kind) : new ArrayList();
	}

	private ExtensionDTO[] read(String operationKind, int context, ConfigurationType type) {
		// Insertion order keeps the categories in the order their first operation appears.
		Map<String, ExtensionDTO> categories = new LinkedHashMap<String, ExtensionDTO>();
		for (Object object : elements("configurationPoints")) { //$NON-NLS-1$
			ConfigurationElement element = (ConfigurationElement) object;
			// Only the element kind for this context is listed: projectOperation for project,
			// operation for team.
			if (!operationKind.equals(element.getName())) {
				continue;
			}
			String categoryId = (String) element.getAttributes().get("category"); //$NON-NLS-1$
			if (categoryId == null) {
				// Without a category attribute, the contributing namespace serves as both the
				// category's id and its name, so that namespace's operations are grouped together.
				categoryId = element.getInternalNamespaceIdentifier();
			}
			ExtensionDTO category = categories.get(categoryId);
			if (category == null) {
				category = create(categoryId, categoryId, null, context);
				categories.put(categoryId, category);
			}
			String operationId = (String) element.getAttributes().get("id"); //$NON-NLS-1$
			ExtensionDTO operation = create(operationId, (String) element.getAttributes().get("name"), (String) element.getAttributes().get("description"), context); //$NON-NLS-1$ //$NON-NLS-2$
			category.getItems().add(operation);
			ConfigurationPath path = new ConfigurationPath(operationId);
			if (type == ConfigurationType.PERMISSIONS) {
				addActions(operation, element, path, context);
				// An operation without actions still gets one entry, its own path plus the segment
				// any, named like the operation. So every operation lists at least one action.
				if (operation.getItems().isEmpty()) {
					operation.getItems().add(create(path.append("any").toString(), operation.getName(), null, context)); //$NON-NLS-1$
				}
			} else {
				// Preconditions always come before follow-up actions in the operation's items.
				addBehavior(operation, "operationAdvisors", "preconditions", path, context); //$NON-NLS-1$ //$NON-NLS-2$
				addBehavior(operation, "operationParticipants", "followup-actions", path, context); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// The categories are returned in first-seen order, with each one's operations in
		// contribution order.
		return categories.values().toArray(new ExtensionDTO[categories.size()]);
	}

	private void addActions(ExtensionDTO parent, ConfigurationElement element, ConfigurationPath path, int context) {
		for (Object object : element.getInternalChildren()) {
			ConfigurationElement action = (ConfigurationElement) object;
			// Only action children count. Nested actions recurse, and their paths extend the
			// parent action's path.
			if ("action".equals(action.getName())) { //$NON-NLS-1$
				ConfigurationPath actionPath = path.append((String) action.getAttributes().get("id")); //$NON-NLS-1$
				ExtensionDTO dto = create(actionPath.toString(), (String) action.getAttributes().get("name"), (String) action.getAttributes().get("description"), context); //$NON-NLS-1$ //$NON-NLS-2$
				parent.getItems().add(dto);
				addActions(dto, action, actionPath, context);
			}
		}
	}

	private void addBehavior(ExtensionDTO operation, String kind, String group, ConfigurationPath path, int context) {
		ConfigurationPath groupPath = path.append(group);
		ExtensionDTO groupDTO = create(groupPath.toString(), group, null, context);
		// For each operation, every advisor or participant of all extensions is scanned and
		// matched by its operationId attribute.
		for (Object object : elements(kind)) {
			ConfigurationElement element = (ConfigurationElement) object;
			if (operation.getId().equals(element.getAttributes().get("operationId"))) { //$NON-NLS-1$
				String id = (String) element.getAttributes().get("id"); //$NON-NLS-1$
				groupDTO.getItems().add(create(groupPath.append(id).toString(), (String) element.getAttributes().get("name"), (String) element.getAttributes().get("description"), context)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// The group is added even when it is empty, so each operation always carries both groups.
		operation.getItems().add(groupDTO);
	}

	private static ExtensionDTO create(String id, String name, String description, int context) {
		ExtensionDTO dto = RestFactory.eINSTANCE.createExtensionDTO();
		dto.setId(id);
		dto.setName(name);
		// The description is set only when one is given, so an absent description keeps the DTO's
		// default.
		if (description != null) {
			dto.setDescription(description);
		}
		dto.setContext(context);
		return dto;
	}
}
