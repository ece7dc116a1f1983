/*
 * Holds the items an operation returns together with its operation report, both kept as features
 * of AdvicePackage.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The items an operation gives back to the client, with its report.
 */
public class ItemsResponseImpl extends ModelObjectImpl implements IItemsResponse {

	public ItemsResponseImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Copies the stored list into a new array on each call, so changing the array leaves the
	 * response unchanged.
	 */
	public IItem[] getClientItems() {
		List<?> values = (List<?>) eGet(AdvicePackage.eINSTANCE.getItemsResponse_ClientItems());
		return values.toArray(new IItem[values.size()]);
	}

	/**
	 * The array is wrapped as a list and handed to eSet, which replaces the stored items; a null
	 * array throws in Arrays.asList.
	 */
	public void setClientItems(IItem[] value) {
		eSet(AdvicePackage.eINSTANCE.getItemsResponse_ClientItems(), Arrays.asList(value));
	}

	public IOperationReport getOperationReport() {
		return (IOperationReport) eGet(AdvicePackage.eINSTANCE.getItemsResponse_OperationReport());
	}

	public void setOperationReport(IOperationReport value) {
		eSet(AdvicePackage.eINSTANCE.getItemsResponse_OperationReport(), value);
	}
}
