/*
 * Stores which process area an operation is configured for as the area's item UUID in string form,
 * plus a flag telling whether that area is a team area.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * The process area an operation is configured for.
 */
public class OperationAreaInfoImpl extends ModelObjectImpl implements OperationAreaInfo {

	public OperationAreaInfoImpl(EClass eClass) {
		super(eClass);
	}

	public String getAreaItemUuid() {
		return (String) eGet(AdvicePackage.eINSTANCE.getOperationAreaInfo_AreaItemUuid());
	}

	public void setAreaItemUuid(String value) {
		eSet(AdvicePackage.eINSTANCE.getOperationAreaInfo_AreaItemUuid(), value);
	}

	public boolean isAreaIsTeamArea() {
		// The feature holds a boxed Boolean that is unboxed here; the setter boxes with
		// Boolean.valueOf.
		return ((Boolean) eGet(AdvicePackage.eINSTANCE.getOperationAreaInfo_AreaIsTeamArea())).booleanValue();
	}

	public void setAreaIsTeamArea(boolean value) {
		eSet(AdvicePackage.eINSTANCE.getOperationAreaInfo_AreaIsTeamArea(), Boolean.valueOf(value));
	}
}
