/*
 * Serves as a test diagnostic whose result status comes from the data the extension registry
 * passes in. setInitializationData must run before execute, which builds a result item carrying
 * that status, a message made from it and the current time. It always reports itself enabled,
 * while the user-disabled flag is only stored and read back.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A diagnostic of the tests, which reports the status its declaration names in its data
 * (class="CheckDiagnostic:ERROR").
 */
public class CheckDiagnostic implements IDiagnostic, IExecutableExtension {

	private String status;
	private boolean disabled;

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// The registry passes the text after the colon of the class attribute, so a class
		// attribute ending in :ERROR gives the status ERROR.
		status = (String) data;
	}

	public IDiagnosticTestResult execute(IProgressMonitor monitor) {
		return new DiagnosticTestResultItem(status, "checked " + status, new Timestamp(System.currentTimeMillis()), 5);
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isDisabledByUser() {
		return disabled;
	}

	public void setDisabledByUser(boolean disabled) {
		this.disabled = disabled;
	}
}
