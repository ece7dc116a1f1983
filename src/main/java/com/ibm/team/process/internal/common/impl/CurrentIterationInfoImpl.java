/*
 * Pairs an iteration handle with an iteration type handle, both features of ProcessPackage; each
 * getter returns the stored handle by cast and each setter passes the given one straight to eSet,
 * unlike DevelopmentLineImpl, which passes handles through handle(...) first.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * One iteration on the way to a timeline's current iteration.
 */
public class CurrentIterationInfoImpl extends ModelObjectImpl implements CurrentIterationInfo {

	public CurrentIterationInfoImpl(EClass eClass) {
		super(eClass);
	}

	public IIterationHandle getIteration() {
		return (IIterationHandle) eGet(ProcessPackage.eINSTANCE.getCurrentIterationInfo_Iteration());
	}

	public void setIteration(IIterationHandle value) {
		eSet(ProcessPackage.eINSTANCE.getCurrentIterationInfo_Iteration(), value);
	}

	public IIterationTypeHandle getIterationType() {
		return (IIterationTypeHandle) eGet(ProcessPackage.eINSTANCE.getCurrentIterationInfo_IterationType());
	}

	public void setIterationType(IIterationTypeHandle value) {
		eSet(ProcessPackage.eINSTANCE.getCurrentIterationInfo_IterationType(), value);
	}
}
