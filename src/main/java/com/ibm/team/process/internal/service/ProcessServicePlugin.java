/*
 * Holds one shared instance, created eagerly, that gives the process service a log and an
 * operation advice manager. The log adapts Eclipse status objects to a commons-logging logger.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;

/**
 * The process service's plug-in: its log and its operation advice manager.
 */
public class ProcessServicePlugin {

	private static final ProcessServicePlugin fgDefault = new ProcessServicePlugin();

	private final OperationAdviceManager fAdviceManager = new OperationAdviceManager();
	private final ILog fLog = new ILog() {
		private final Log log = LogFactory.getLog("com.ibm.team.process.service"); //$NON-NLS-1$

		public void log(IStatus status) {
			// ERROR and CANCEL go to error, WARNING to warn, and every other severity, such as OK
			// or INFO, to info; each call passes the status exception along.
			switch (status.getSeverity()) {
			case IStatus.ERROR:
			case IStatus.CANCEL:
				log.error(status.getMessage(), status.getException());
				break;
			case IStatus.WARNING:
				log.warn(status.getMessage(), status.getException());
				break;
			default:
				log.info(status.getMessage(), status.getException());
			}
		}

		public Bundle getBundle() {
			return null;
		}

		// Listeners are not kept, so none is told of logged statuses.
		public void addLogListener(ILogListener listener) {
		}

		public void removeLogListener(ILogListener listener) {
		}
	};

	private ProcessServicePlugin() {
	}

	public static ProcessServicePlugin getDefault() {
		return fgDefault;
	}

	public ILog getLog() {
		return fLog;
	}

	public OperationAdviceManager getOperationAdviceManager() {
		return fAdviceManager;
	}
}
