package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of team areas: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class TeamAreaQueryModelImpl extends ProcessAreaQueryModelImpl implements BaseTeamAreaQueryModel.TeamAreaQueryModel {

	public TeamAreaQueryModelImpl(AstQueryModel parent, String featureName) {
		// Only the item class differs from ProcessAreaQueryModelImpl. All fields are inherited.
		this(parent, featureName, ProcessPackage.eINSTANCE.getTeamArea());
	}

	protected TeamAreaQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}
}
