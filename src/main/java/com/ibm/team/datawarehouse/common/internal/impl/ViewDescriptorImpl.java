package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.IViewDescriptor;

import org.eclipse.emf.ecore.EClass;

/**
 * A view descriptor, its values in EMF's reflective store.
 */
public class ViewDescriptorImpl extends TableDescriptorImpl implements IViewDescriptor {

	public ViewDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	public String getSelect() {
		// This is the stored text as set, including any part before the first '@'. It is null when
		// unset.
		return (String) get("select"); //$NON-NLS-1$
	}

	public void setSelect(String select) {
		set("select", select); //$NON-NLS-1$
	}
}
