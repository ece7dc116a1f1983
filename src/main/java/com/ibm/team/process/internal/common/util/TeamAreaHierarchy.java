/*
 * Keeps a team-area tree as flat records in the project area's team-area-hierarchy list. Each
 * record holds a team area handle and either a parent handle or, for a root, a development line
 * handle. Every query scans that list, matching by item id, and an area's development line is
 * found by walking parent records up to its root. Changes edit the list and its records in place,
 * so they land in the wrapped ProjectArea object. reparent refuses moves that would form a cycle,
 * which keeps the upward walks finite.
 */
package com.ibm.team.process.internal.common.util;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.TeamAreaHierarchyException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The team area hierarchy kept in a project area: one record for each team area, naming its
 * parent, or for a root its development line. Changes are made in the project area, so they are
 * saved with it.
 */
public class TeamAreaHierarchy implements ITeamAreaHierarchy {

	private static final ProcessPackage P = ProcessPackage.eINSTANCE;

	private final ProjectArea projectArea;

	public TeamAreaHierarchy(ProjectArea projectArea) {
		this.projectArea = projectArea;
	}

	@SuppressWarnings("unchecked")
	private List<EObject> records() {
		// EMF's eGet returns the live list for a many-valued feature, so the add and remove calls
		// below change the project area itself.
		return (List<EObject>) projectArea.eGet(P.getProjectArea_TeamAreaHierarchy());
	}

	private static ITeamAreaHandle teamArea(EObject record) {
		return (ITeamAreaHandle) record.eGet(P.getTeamAreaHierarchyRecord_TeamArea());
	}

	private static ITeamAreaHandle parent(EObject record) {
		return (ITeamAreaHandle) record.eGet(P.getTeamAreaHierarchyRecord_Parent());
	}

	/**
	 * A linear scan by item id that returns the first matching record, or null when none matches.
	 */
	private EObject find(IItemHandle teamArea) {
		for (EObject record : records()) {
			if (teamArea(record).sameItemId(teamArea)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Turns a null or absent team area into a TeamAreaHierarchyException. The public methods call
	 * it first so that they fail before changing anything.
	 */
	private EObject record(ITeamAreaHandle teamArea) {
		EObject record = teamArea == null ? null : find(teamArea);
		if (record == null) {
			throw new TeamAreaHierarchyException(NLS.bind("The team area {0} is not in the hierarchy of {1}", //$NON-NLS-1$
					teamArea == null ? null : teamArea.getItemId(), projectArea.getName()));
		}
		return record;
	}

	/**
	 * Stores a new handle holding only the item type and item id, rather than the caller's handle
	 * object.
	 */
	private static ITeamAreaHandle handle(ITeamAreaHandle teamArea) {
		return (ITeamAreaHandle) teamArea.getItemType().createItemHandle(teamArea.getItemId(), null);
	}

	private static IDevelopmentLineHandle handle(IDevelopmentLineHandle line) {
		return line == null ? null : (IDevelopmentLineHandle) line.getItemType().createItemHandle(line.getItemId(), null);
	}

	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) projectArea.getItemHandle();
	}

	public Set getRoots() {
		return children(null);
	}

	public List getTeamAreas() {
		List<ITeamAreaHandle> result = new ArrayList<ITeamAreaHandle>();
		for (EObject record : records()) {
			result.add(teamArea(record));
		}
		return result;
	}

	public Set getChildren(ITeamAreaHandle teamArea) {
		record(teamArea);
		return children(teamArea);
	}

	/**
	 * A null parent selects records with no parent, which is how getRoots gets the roots.
	 */
	private Set<ITeamAreaHandle> children(ITeamAreaHandle parent) {
		Set<ITeamAreaHandle> result = new ItemHandleAwareHashSet<ITeamAreaHandle>();
		for (EObject record : records()) {
			ITeamAreaHandle recordParent = parent(record);
			if (parent == null ? recordParent == null : parent.sameItemId(recordParent)) {
				result.add(teamArea(record));
			}
		}
		return result;
	}

	public ITeamAreaHandle getParent(ITeamAreaHandle teamArea) {
		return parent(record(teamArea));
	}

	/**
	 * Only a root record holds a development line, so the walk climbs parent records until it
	 * reaches a record with no parent. An unknown parent along the way throws.
	 */
	public IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea) {
		EObject record = record(teamArea);
		while (parent(record) != null) {
			record = record(parent(record));
		}
		return (IDevelopmentLineHandle) record.eGet(P.getTeamAreaHierarchyRecord_DevelopmentLine());
	}

	public void addRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine) {
		EObject record = EcoreUtil.create(P.getTeamAreaHierarchyRecord());
		record.eSet(P.getTeamAreaHierarchyRecord_TeamArea(), handle(teamArea));
		record.eSet(P.getTeamAreaHierarchyRecord_DevelopmentLine(), handle(developmentLine));
		records().add(record);
	}

	public void setDevelopmentLine(ITeamAreaHandle root, IDevelopmentLineHandle developmentLine) {
		record(root).eSet(P.getTeamAreaHierarchyRecord_DevelopmentLine(), handle(developmentLine));
	}

	public void addChild(ITeamAreaHandle parent, ITeamAreaHandle child) {
		record(parent);
		EObject record = EcoreUtil.create(P.getTeamAreaHierarchyRecord());
		record.eSet(P.getTeamAreaHierarchyRecord_TeamArea(), handle(child));
		record.eSet(P.getTeamAreaHierarchyRecord_Parent(), handle(parent));
		records().add(record);
	}

	/**
	 * The loop climbs from newParent to its root. If teamArea turns up on that way, newParent is
	 * teamArea itself or one of its descendants. For A over B over C, reparent(C, A) visits C, B
	 * and A, matches A, and throws.
	 */
	public void reparent(ITeamAreaHandle newParent, ITeamAreaHandle teamArea) {
		EObject record = record(teamArea);
		for (EObject ancestor = record(newParent); ancestor != null; ancestor = parent(ancestor) == null ? null : record(parent(ancestor))) {
			if (teamArea(ancestor).sameItemId(teamArea)) {
				throw new TeamAreaHierarchyException(NLS.bind("The team area {0} cannot be placed under itself or one of its descendants in {1}", //$NON-NLS-1$
						teamArea.getItemId(), projectArea.getName()));
			}
		}
		record.eSet(P.getTeamAreaHierarchyRecord_Parent(), handle(newParent));
		// A record with a parent does not keep a development line; after this move the line is
		// found through the new root.
		record.eUnset(P.getTeamAreaHierarchyRecord_DevelopmentLine());
	}

	public void promoteToRoot(ITeamAreaHandle teamArea) {
		EObject record = record(teamArea);
		// The line is read before the parent is unset, because getDevelopmentLine walks the parent
		// chain, and after the unset it would read this record's own unset line.
		IDevelopmentLineHandle developmentLine = getDevelopmentLine(teamArea);
		record.eUnset(P.getTeamAreaHierarchyRecord_Parent());
		record.eSet(P.getTeamAreaHierarchyRecord_DevelopmentLine(), developmentLine);
	}

	public void remove(ITeamAreaHandle teamArea) {
		record(teamArea);
		// Descendants are removed depth first, so no record is left pointing at a removed parent.
		for (ITeamAreaHandle child : children(teamArea)) {
			remove(child);
		}
		// Removes every record with this item id, not just the first one.
		for (Iterator<EObject> it = records().iterator(); it.hasNext();) {
			if (teamArea(it.next()).sameItemId(teamArea)) {
				it.remove();
			}
		}
	}
}
