/*
 * Holds the configuration source of an operation as a single OperationAreaInfo, its primary area,
 * stored as a feature of AdvicePackage and read back by cast.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * Where an operation takes its process configuration from.
 */
public class OperationConfigurationInfoImpl extends ModelObjectImpl implements OperationConfigurationInfo {

	public OperationConfigurationInfoImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The stored value is cast to OperationAreaInfo, so it must implement that interface;
	 * AdviceFactoryImpl builds one as OperationAreaInfoImpl.
	 */
	public OperationAreaInfo getPrimaryAreaInfo() {
		return (OperationAreaInfo) eGet(AdvicePackage.eINSTANCE.getOperationConfigurationInfo_PrimaryAreaInfo());
	}

	public void setPrimaryAreaInfo(OperationAreaInfo value) {
		eSet(AdvicePackage.eINSTANCE.getOperationConfigurationInfo_PrimaryAreaInfo(), value);
	}
}
