package com.ibm.team.process.common;

import java.util.List;
import java.util.Set;

/**
 * The team areas of a project area as a forest: each root team area works on a development line,
 * and its descendants on the same line. Asked about a team area it does not hold, a hierarchy
 * throws {@link TeamAreaHierarchyException}.
 */
public interface ITeamAreaHierarchy {

	IProjectAreaHandle getProjectArea();

	/**
	 * The {@link ITeamAreaHandle handles} of the roots, as a set that compares handles by item id.
	 */
	Set getRoots();

	/**
	 * The {@link ITeamAreaHandle handles} of every team area of the hierarchy.
	 */
	List getTeamAreas();

	/**
	 * The {@link ITeamAreaHandle handles} of the children, as a set that compares handles by item id.
	 */
	Set getChildren(ITeamAreaHandle teamArea);

	/**
	 * The parent of a team area, or null for a root.
	 */
	ITeamAreaHandle getParent(ITeamAreaHandle teamArea);

	/**
	 * The development line of the team area's root.
	 */
	IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea);

	/**
	 * A root must name its development line; children added with addChild work on their root's
	 * line.
	 */
	void addRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine);

	/**
	 * Sets the development line a root works on.
	 */
	void setDevelopmentLine(ITeamAreaHandle root, IDevelopmentLineHandle developmentLine);

	/**
	 * The parent comes first, as in reparent. A parent the hierarchy does not hold throws
	 * TeamAreaHierarchyException.
	 */
	void addChild(ITeamAreaHandle parent, ITeamAreaHandle child);

	/**
	 * Moves a team area, with its descendants, under another parent.
	 */
	void reparent(ITeamAreaHandle newParent, ITeamAreaHandle teamArea);

	/**
	 * Makes a team area, with its descendants, a root working on the development line it works
	 * on now.
	 */
	void promoteToRoot(ITeamAreaHandle teamArea);

	/**
	 * Removes a team area with its descendants.
	 */
	void remove(ITeamAreaHandle teamArea);
}
