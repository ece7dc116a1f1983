package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ResultSetDTO extends ModelObjectImpl {

	/**
	 * The EClass given must declare the "count" and "elements" features; each accessor looks its
	 * feature up by name on every call.
	 */
	protected ResultSetDTO(EClass eClass) {
		super(eClass);
	}

	public int getCount() {
		// Unboxing throws NullPointerException if the count value is null.
		return ((Integer) eGet(eClass().getEStructuralFeature("count"))).intValue(); //$NON-NLS-1$
	}

	public void setCount(int value) {
		eSet(eClass().getEStructuralFeature("count"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public List getElements() {
		return (List) eGet(eClass().getEStructuralFeature("elements")); //$NON-NLS-1$
	}

}
