package com.ibm.team.process.common;

/**
 * The team areas of a project area as a forest: each root team area works on a development line,
 * and its descendants on the same line. Asked about a team area it does not hold, a hierarchy
 * throws {@link TeamAreaHierarchyException}.
 */
public interface ITeamAreaHierarchy {

	IProjectAreaHandle getProjectArea();

	ITeamAreaHandle[] getRoots();

	/**
	 * Every team area of the hierarchy.
	 */
	ITeamAreaHandle[] getTeamAreas();

	ITeamAreaHandle[] getChildren(ITeamAreaHandle teamArea);

	/**
	 * The parent of a team area, or null for a root.
	 */
	ITeamAreaHandle getParent(ITeamAreaHandle teamArea);

	/**
	 * The development line of the team area's root.
	 */
	IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea);

	void addRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine);

	void addChild(ITeamAreaHandle parent, ITeamAreaHandle child);

	/**
	 * Moves a team area, with its descendants, under another parent.
	 */
	void reparent(ITeamAreaHandle teamArea, ITeamAreaHandle newParent);

	/**
	 * Makes a team area, with its descendants, a root working on the development line.
	 */
	void promoteToRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine);

	/**
	 * Removes a team area with its descendants.
	 */
	void remove(ITeamAreaHandle teamArea);
}
