/*
 * Holds the plain objects an operation returns together with its operation report, the same way
 * ItemsResponseImpl holds items.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The objects an operation gives back to the client, with its report.
 */
public class ObjectsResponseImpl extends ModelObjectImpl implements IObjectsResponse {

	public ObjectsResponseImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Returns a fresh Object array each call, holding the stored objects in their stored order.
	 */
	public Object[] getClientObjects() {
		List<?> values = (List<?>) eGet(AdvicePackage.eINSTANCE.getObjectsResponse_ClientObjects());
		return values.toArray(new Object[values.size()]);
	}

	/**
	 * Replaces the stored objects with the array's elements in order; the array must not be null.
	 */
	public void setClientObjects(Object[] value) {
		eSet(AdvicePackage.eINSTANCE.getObjectsResponse_ClientObjects(), Arrays.asList(value));
	}

	public IOperationReport getOperationReport() {
		return (IOperationReport) eGet(AdvicePackage.eINSTANCE.getObjectsResponse_OperationReport());
	}

	public void setOperationReport(IOperationReport value) {
		eSet(AdvicePackage.eINSTANCE.getObjectsResponse_OperationReport(), value);
	}
}
