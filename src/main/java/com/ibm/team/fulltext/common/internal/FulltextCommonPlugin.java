/*
 * Exposes one shared log that forwards each status to a commons-logging log, choosing the level
 * from the status severity.
 */
package com.ibm.team.fulltext.common.internal;

import com.ibm.team.repository.common.LogFactory;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;

/**
 * The full-text common plug-in: its log writes statuses to the log of
 * <code>com.ibm.team.fulltext.common</code>.
 */
public final class FulltextCommonPlugin {

	private static final FulltextCommonPlugin fgDefault = new FulltextCommonPlugin();

	private final ILog fLog = new ILog() {
		public void log(IStatus status) {
			// The logger is looked up again on each call.
			Log log = LogFactory.getLog("com.ibm.team.fulltext.common"); //$NON-NLS-1$
			if (status.getSeverity() == IStatus.ERROR) {
				log.error(status.getMessage(), status.getException());
			} else if (status.getSeverity() == IStatus.WARNING) {
				log.warn(status.getMessage(), status.getException());
			} else {
				// Every other severity, such as INFO, OK or CANCEL, is logged as info.
				log.info(status.getMessage(), status.getException());
			}
		}

		// Listeners are not kept, so adding one has no effect.
		public void addLogListener(ILogListener listener) {
		}

		public void removeLogListener(ILogListener listener) {
		}

		// No bundle stands behind this log.
		public Bundle getBundle() {
			return null;
		}
	};

	public static FulltextCommonPlugin getDefault() {
		return fgDefault;
	}

	public ILog getLog() {
		return fLog;
	}
}
