package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.IDataDescriptor;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A data table descriptor, its values in EMF's reflective store.
 */
public class DataDescriptorImpl extends TableDescriptorImpl implements IDataDescriptor {

	public DataDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	@SuppressWarnings("unchecked")
	public List<Object[]> getRows() {
		// This is the live list of the rows attribute, so adding or removing rows here changes the
		// table.
		return (List<Object[]>) get("rows"); //$NON-NLS-1$
	}
}
