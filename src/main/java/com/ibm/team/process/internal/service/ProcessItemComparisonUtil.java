/*
 * Compares process structures by item id rather than object identity. One method checks that two
 * project areas arrange the same team areas the same way; the other checks that two timelines
 * agree field by field and iteration by iteration. Null-tolerant helpers do the value and handle
 * checks.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IItemHandle;

import java.util.List;

/**
 * Comparisons of process items.
 */
public class ProcessItemComparisonUtil {

	/**
	 * @return whether both project areas have the same team areas, each under the same parent and
	 *         on the same development line
	 */
	public static boolean isSameTeamAreaHierarchy(ProjectArea newArea, ProjectArea oldArea) {
		ITeamAreaHierarchy newHierarchy = newArea.getTeamAreaHierarchy();
		ITeamAreaHierarchy oldHierarchy = oldArea.getTeamAreaHierarchy();
		List newAreas = newHierarchy.getTeamAreas();
		List oldAreas = oldHierarchy.getTeamAreas();
		// The team area lists are compared by equal counts plus a check that each new area is
		// found among the old ones.
		if (newAreas.size() != oldAreas.size()) {
			return false;
		}
		for (Object o : newAreas) {
			ITeamAreaHandle teamArea = (ITeamAreaHandle) o;
			if (!contains(oldAreas, teamArea)) {
				return false;
			}
			// Both hierarchies are asked about the same handle, so an area moved to another parent
			// or switched to another line makes the result false.
			if (!same(newHierarchy.getParent(teamArea), oldHierarchy.getParent(teamArea))
					|| !same(newHierarchy.getDevelopmentLine(teamArea), oldHierarchy.getDevelopmentLine(teamArea))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return whether both timelines have the same id, name, label, dates, archived flag, current
	 *         iteration and iterations in the same order
	 */
	public static boolean equalTimeline(IDevelopmentLine a, IDevelopmentLine b) {
		if (!equal(a.getId(), b.getId()) || !equal(a.getName(), b.getName()) || !equal(a.getLabel(), b.getLabel())
				|| !equal(a.getStartDate(), b.getStartDate()) || !equal(a.getEndDate(), b.getEndDate()) || a.isArchived() != b.isArchived()
				|| !same(a.getCurrentIteration(), b.getCurrentIteration())) {
			return false;
		}
		IItemHandle[] aIterations = a.getIterations();
		IItemHandle[] bIterations = b.getIterations();
		if (aIterations.length != bIterations.length) {
			return false;
		}
		// Iterations are compared by position, so the same iterations in a different order count
		// as different.
		for (int i = 0; i < aIterations.length; i++) {
			if (!same(aIterations[i], bIterations[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static boolean contains(List handles, IItemHandle handle) {
		for (Object o : handles) {
			if (handle.sameItemId((IItemHandle) o)) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(IItemHandle a, IItemHandle b) {
		// Two nulls match; a null and a handle do not.
		return a == null ? b == null : b != null && a.sameItemId(b);
	}
}
