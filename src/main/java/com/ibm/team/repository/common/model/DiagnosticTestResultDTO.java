package com.ibm.team.repository.common.model;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The result of a diagnostic as the diagnostics service answers it: the diagnostic's description,
 * its state, and the results of the nodes it ran on.
 */
public interface DiagnosticTestResultDTO extends EObject {

	/**
	 * A plain string attribute of the model. It has no default, so a new result reads null.
	 */
	String getId();

	void setId(String id);

	String getTitle();

	void setTitle(String title);

	String getDescription();

	void setDescription(String description);

	/**
	 * @return the minutes between periodic runs, -1 if the diagnostic runs only when asked
	 */
	int getInvocationPeriod();

	/**
	 * The model gives this attribute no default, so a new result reads 0 until it is set.
	 */
	void setInvocationPeriod(int period);

	String getStatus();

	void setStatus(String status);

	boolean isNodeScopedTest();

	void setNodeScopedTest(boolean nodeScoped);

	boolean isError();

	void setError(boolean error);

	boolean isWarning();

	void setWarning(boolean warning);

	boolean isDisabled();

	void setDisabled(boolean disabled);

	/**
	 * @return the percent done of a run in progress, -1 if none runs
	 */
	int getCurrentProgress();

	/**
	 * The model's default is -1, so a newly created result reports that no run is in progress.
	 */
	void setCurrentProgress(int progress);

	Timestamp getNextInvocation();

	void setNextInvocation(Timestamp time);

	Timestamp getExecutionTime();

	void setExecutionTime(Timestamp time);

	long getExecutionDuration();

	void setExecutionDuration(long duration);

	/**
	 * Containment list: adding a node result here removes it from any other diagnostic result.
	 */
	List<NodeDiagnosticTestResultDTO> getNodesResults();
}
