package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;

import org.eclipse.emf.ecore.EObject;

/**
 * One iteration on the way from a timeline's top to its current iteration, with its type.
 */
public interface CurrentIterationInfo extends EObject {

	/**
	 * Holds a handle, not a full item, for both the iteration and its type.
	 */
	IIterationHandle getIteration();

	void setIteration(IIterationHandle value);

	IIterationTypeHandle getIterationType();

	void setIterationType(IIterationTypeHandle value);
}
