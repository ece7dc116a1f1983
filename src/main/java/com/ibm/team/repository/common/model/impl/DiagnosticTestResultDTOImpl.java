/*
 * Stores a diagnostic's outcome (id, texts, status, flags, progress, timings and per-node results)
 * in the model features of its class, looked up by name on every access. Each accessor goes
 * through the private get and set helpers, so the class keeps no fields, and every string name
 * must match a feature name of the model class. Primitive getters unbox what the feature holds,
 * and primitive setters box the value before storing it.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.NodeDiagnosticTestResultDTO;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The result of a diagnostic; its values are the features of its class, by name.
 */
public class DiagnosticTestResultDTOImpl extends ModelObjectImpl implements DiagnosticTestResultDTO {

	public DiagnosticTestResultDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Finds the feature by name on this instance's own class on each call; a name the class does
	 * not define gives a null feature.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	/**
	 * Stores through the same by-name lookup as get, so a getter and its setter must use the same
	 * string to reach the same feature.
	 */
	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String id) {
		set("id", id); //$NON-NLS-1$
	}

	public String getTitle() {
		return (String) get("title"); //$NON-NLS-1$
	}

	public void setTitle(String title) {
		set("title", title); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) get("description"); //$NON-NLS-1$
	}

	public void setDescription(String description) {
		set("description", description); //$NON-NLS-1$
	}

	/**
	 * Unboxes the stored Integer, which throws NullPointerException if the feature holds null, so
	 * this read relies on the feature having a value.
	 */
	public int getInvocationPeriod() {
		return ((Integer) get("invocationPeriod")).intValue(); //$NON-NLS-1$
	}

	public void setInvocationPeriod(int period) {
		set("invocationPeriod", Integer.valueOf(period)); //$NON-NLS-1$
	}

	public String getStatus() {
		return (String) get("status"); //$NON-NLS-1$
	}

	public void setStatus(String status) {
		set("status", status); //$NON-NLS-1$
	}

	/**
	 * Uses the same unboxing as the other flags below: a null Boolean throws instead of reading as
	 * false.
	 */
	public boolean isNodeScopedTest() {
		return ((Boolean) get("nodeScopedTest")).booleanValue(); //$NON-NLS-1$
	}

	public void setNodeScopedTest(boolean nodeScoped) {
		set("nodeScopedTest", Boolean.valueOf(nodeScoped)); //$NON-NLS-1$
	}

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

	public boolean isDisabled() {
		return ((Boolean) get("disabled")).booleanValue(); //$NON-NLS-1$
	}

	public void setDisabled(boolean disabled) {
		set("disabled", Boolean.valueOf(disabled)); //$NON-NLS-1$
	}

	public int getCurrentProgress() {
		return ((Integer) get("currentProgress")).intValue(); //$NON-NLS-1$
	}

	public void setCurrentProgress(int progress) {
		set("currentProgress", Integer.valueOf(progress)); //$NON-NLS-1$
	}

	public Timestamp getNextInvocation() {
		return (Timestamp) get("nextInvocation"); //$NON-NLS-1$
	}

	public void setNextInvocation(Timestamp time) {
		set("nextInvocation", time); //$NON-NLS-1$
	}

	public Timestamp getExecutionTime() {
		return (Timestamp) get("executionTime"); //$NON-NLS-1$
	}

	public void setExecutionTime(Timestamp time) {
		set("executionTime", time); //$NON-NLS-1$
	}

	/**
	 * Reads the Long that the setter stores through Long.valueOf; a feature holding any other
	 * boxed number would fail this cast.
	 */
	public long getExecutionDuration() {
		return ((Long) get("executionDuration")).longValue(); //$NON-NLS-1$
	}

	public void setExecutionDuration(long duration) {
		set("executionDuration", Long.valueOf(duration)); //$NON-NLS-1$
	}

	/**
	 * With no setter, the results are changed through the list that eGet returns for this
	 * many-valued feature; the cast is unchecked, so a wrong element type only shows when an
	 * element is read.
	 */
	@SuppressWarnings("unchecked")
	public List<NodeDiagnosticTestResultDTO> getNodesResults() {
		return (List<NodeDiagnosticTestResultDTO>) get("nodesResults"); //$NON-NLS-1$
	}
}
