package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IRepositoryRoot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves team areas: changes of a team area, or team areas created under ("create") or removed from
 * ("remove") a parent area, with the development line of a root team area.
 */
public class TeamAreaSaveOperation extends AbstractProcessItemSaveOperation {

	public static final String OPERATION_ID = "com.ibm.team.process.server.saveTeamArea"; //$NON-NLS-1$

	private final IDevelopmentLine fDevelopmentLine;
	/**
	 * Actions are kept in the order added, duplicates included.
	 */
	private final List<String> fActions = new ArrayList<String>();
	/**
	 * The areas keep the order of their first recorded action.
	 */
	private final Map<IProcessArea, List<String>> fSecondaryActions = new LinkedHashMap<IProcessArea, List<String>>();

	public TeamAreaSaveOperation(IProcessArea processArea, IDevelopmentLine developmentLine, ProcessService processService, IRepositoryRoot repositoryRoot) {
		super(OPERATION_ID, processArea, processService, repositoryRoot);
		fDevelopmentLine = developmentLine;
	}

	public void addAction(String action) {
		fActions.add(action);
	}

	/**
	 * Records an action on another area than the operation's, such as the removal from the old
	 * parent of a team area moved under this one.
	 */
	public void addSecondaryAction(IProcessArea area, String action) {
		// An area's first action creates its list.
		List<String> actions = fSecondaryActions.get(area);
		if (actions == null) {
			actions = new ArrayList<String>();
			fSecondaryActions.put(area, actions);
		}
		actions.add(action);
	}

	/**
	 * This is the operation's own list, not a copy, so changes to it change the operation.
	 */
	public List<String> getActions() {
		return fActions;
	}

	/**
	 * This is the operation's own map, not a copy.
	 */
	public Map<IProcessArea, List<String>> getSecondaryActions() {
		return fSecondaryActions;
	}

	public IDevelopmentLine getDevelopmentLine() {
		return fDevelopmentLine;
	}
}
