/*
 * EMF data object with one node's diagnostic result. DiagnosticTestResultDTO holds these in its
 * contained, many-valued nodesResults list, and both classes get the same error, warning,
 * executionTime and executionDuration attributes.
 */
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

/**
 * The result of a diagnostic on one node of the server.
 */
public interface NodeDiagnosticTestResultDTO extends EObject {

	String getNodeID();

	void setNodeID(String nodeID);

	String getStatus();

	void setStatus(String status);

	boolean isError();

	void setError(boolean error);

	boolean isWarning();

	void setWarning(boolean warning);

	Timestamp getExecutionTime();

	void setExecutionTime(Timestamp time);

	long getExecutionDuration();

	void setExecutionDuration(long duration);
}
