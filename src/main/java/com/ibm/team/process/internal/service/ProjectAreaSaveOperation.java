package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IRepositoryRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saves a project area and the items that belong to it (lines, iteration types, links, access
 * list, attachments).
 */
public class ProjectAreaSaveOperation extends AbstractProcessItemSaveOperation {

	public static final String OPERATION_ID = "com.ibm.team.process.server.saveProjectArea"; //$NON-NLS-1$

	public ProjectAreaSaveOperation(IProjectArea projectArea, ProcessService processService, IRepositoryRoot repositoryRoot) {
		super(OPERATION_ID, projectArea, processService, repositoryRoot);
	}

	/**
	 * @return the changes of the project area's own fields, leaving out its team area hierarchy:
	 *         "modifyName", "modifyDescription", "modifyMembers", "modifyAdministrators",
	 *         "modifyProcess", "modifyArchived"
	 */
	public static List computeProjectAreaSaveActions(IProjectArea newArea, IProjectArea previousArea) {
		// Actions are always added in the same order: name, description, members, administrators,
		// process, archived. The list is empty when nothing changed.
		List actions = new ArrayList();
		if (!equal(newArea.getName(), previousArea.getName())) {
			actions.add("modifyName"); //$NON-NLS-1$
		}
		if (!equal(newArea.getDescription(), previousArea.getDescription())) {
			actions.add("modifyDescription"); //$NON-NLS-1$
		}
		if (!sameHandles(newArea.getMembers(), previousArea.getMembers())) {
			actions.add("modifyMembers"); //$NON-NLS-1$
		}
		if (!sameHandles(newArea.getAdministrators(), previousArea.getAdministrators())) {
			actions.add("modifyAdministrators"); //$NON-NLS-1$
		}
		// Process data is compared as a whole with equals, so any changed, added or removed entry
		// gives "modifyProcess".
		if (!equal(newArea.getProcessData(), previousArea.getProcessData())) {
			actions.add("modifyProcess"); //$NON-NLS-1$
		}
		if (newArea.isArchived() != previousArea.isArchived()) {
			actions.add("modifyArchived"); //$NON-NLS-1$
		}
		return actions;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static boolean sameHandles(com.ibm.team.repository.common.IItemHandle[] a, com.ibm.team.repository.common.IItemHandle[] b) {
		// Handles are compared by item id, ignoring order. Arrays of different lengths always
		// differ.
		if (a.length != b.length) {
			return false;
		}
		List<Object> ids = new ArrayList<Object>();
		for (com.ibm.team.repository.common.IItemHandle handle : b) {
			ids.add(handle.getItemId());
		}
		for (com.ibm.team.repository.common.IItemHandle handle : a) {
			if (!ids.contains(handle.getItemId())) {
				return false;
			}
		}
		return true;
	}
}
