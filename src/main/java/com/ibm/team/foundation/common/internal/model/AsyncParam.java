package com.ibm.team.foundation.common.internal.model;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * The parameter of an asynchronous task, such as the artifacts it indexes, handed on in memory.
 */
public class AsyncParam extends ModelObjectImpl {

	protected AsyncParam(EClass eClass) {
		super(eClass);
	}

	public Object getParameter() {
		// The feature comes from InternalPackage, where it is typed EJavaObject, so any object may
		// be set.
		return eGet(InternalPackage.eINSTANCE.getAsyncParam_Parameter());
	}

	public void setParameter(Object value) {
		eSet(InternalPackage.eINSTANCE.getAsyncParam_Parameter(), value);
	}
}
