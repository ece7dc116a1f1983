/*
 * Adds no fields to the process-area model; team-area queries use the inherited ones, and
 * TeamAreaQueryModel supplies the dynamic contract and the ROOT instance.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.TeamAreaQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The query model of team areas.
 */
public interface BaseTeamAreaQueryModel extends BaseProcessAreaQueryModel {

	public interface TeamAreaQueryModel extends BaseTeamAreaQueryModel, IDynamicItemQueryModel {

		public static final TeamAreaQueryModel ROOT = new TeamAreaQueryModelImpl(null, null);
	}
}
