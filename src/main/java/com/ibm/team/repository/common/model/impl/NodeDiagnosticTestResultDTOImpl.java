/*
 * Holds one node's diagnostic outcome: the node id, a status text, error and warning flags, when
 * it ran and how long it took. Each accessor looks its feature up by name and goes through eGet or
 * eSet, so ModelObjectImpl's immutability check covers every setter and an immutable object
 * refuses the change.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.NodeDiagnosticTestResultDTO;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

/**
 * The result of a diagnostic on one node; its values are the features of its class, by name.
 */
public class NodeDiagnosticTestResultDTOImpl extends ModelObjectImpl implements NodeDiagnosticTestResultDTO {

	public NodeDiagnosticTestResultDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The name must match a feature of this object's EClass, and the lookup is repeated on every
	 * call.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getNodeID() {
		return (String) get("nodeID"); //$NON-NLS-1$
	}

	public void setNodeID(String nodeID) {
		set("nodeID", nodeID); //$NON-NLS-1$
	}

	public String getStatus() {
		return (String) get("status"); //$NON-NLS-1$
	}

	public void setStatus(String status) {
		set("status", status); //$NON-NLS-1$
	}

	/**
	 * The cast and unboxing need the feature to hold a non-null Boolean; the same holds for the
	 * Long behind getExecutionDuration.
	 */
	public boolean isError() {
		return ((Boolean) get("error")).booleanValue(); //$NON-NLS-1$
	}

	public void setError(boolean error) {
		set("error", Boolean.valueOf(error)); //$NON-NLS-1$
	}

	public boolean isWarning() {
		return ((Boolean) get("warning")).booleanValue(); //$NON-NLS-1$
	}

	public void setWarning(boolean warning) {
		set("warning", Boolean.valueOf(warning)); //$NON-NLS-1$
	}

	public Timestamp getExecutionTime() {
		return (Timestamp) get("executionTime"); //$NON-NLS-1$
	}

	public void setExecutionTime(Timestamp time) {
		set("executionTime", time); //$NON-NLS-1$
	}

	public long getExecutionDuration() {
		return ((Long) get("executionDuration")).longValue(); //$NON-NLS-1$
	}

	public void setExecutionDuration(long duration) {
		set("executionDuration", Long.valueOf(duration)); //$NON-NLS-1$
	}
}
