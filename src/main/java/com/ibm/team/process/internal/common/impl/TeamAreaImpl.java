package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.TeamArea;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type TeamArea.
 */
public class TeamAreaImpl extends ProcessAreaImpl implements TeamArea {

	public TeamAreaImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		return 2;
	}
}
