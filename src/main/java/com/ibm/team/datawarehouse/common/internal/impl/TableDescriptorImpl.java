package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A table descriptor, its values in EMF's reflective store.
 */
public class TableDescriptorImpl extends ModelObjectImpl implements ITableDescriptor {

	public TableDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String name) {
		eSet(eClass().getEStructuralFeature("name"), name); //$NON-NLS-1$
	}
}
