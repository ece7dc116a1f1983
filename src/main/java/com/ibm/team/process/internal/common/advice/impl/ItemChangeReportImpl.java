package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The items an operation saved and deleted.
 */
public class ItemChangeReportImpl extends ModelObjectImpl implements IItemChangeReport {

	public ItemChangeReportImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * A new array on each call; changing it leaves the report as it is.
	 */
	public IItemHandle[] getDeletedProcessItems() {
		List<?> values = (List<?>) eGet(AdvicePackage.eINSTANCE.getItemChangeReport_Deleted());
		return values.toArray(new IItemHandle[values.size()]);
	}

	@SuppressWarnings("unchecked")
	public void addUpdated(IItem item) {
		((List<Object>) eGet(AdvicePackage.eINSTANCE.getItemChangeReport_Updated())).add(item);
	}

	/**
	 * Adds in array order; a null array throws NullPointerException.
	 */
	public void addUpdated(IItem[] items) {
		for (IItem item : items) {
			addUpdated(item);
		}
	}

	/**
	 * A deleted item is kept as it was given, so a caller can read the deleted item's fields.
	 */
	@SuppressWarnings("unchecked")
	public void addDeleted(IItemHandle item) {
		((List<Object>) eGet(AdvicePackage.eINSTANCE.getItemChangeReport_Deleted())).add(item);
	}
}
