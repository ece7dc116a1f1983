package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IDescription;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of the description of a process area or definition.
 */
public interface ProcessDescription extends IDescription, EObject {

	/**
	 * @return the name of the process described
	 */
	String getName();

	/**
	 * These correspond to the summary attribute and the details reference to repository content in
	 * ProcessPackage.
	 */
	String getDescSummary();

	com.ibm.team.repository.common.IContent getDescDetails();
}
