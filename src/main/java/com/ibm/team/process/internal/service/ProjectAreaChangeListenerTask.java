package com.ibm.team.process.internal.service;

import com.ibm.team.repository.service.IPostTransactionTask;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;

/**
 * After a save that changed project areas, runs the listeners contributed to
 * com.ibm.team.process.service.projectAreaChangeListeners (&lt;listener class="an
 * IPostTransactionTask"/&gt;) with the changed project areas; a failing listener is logged and the
 * others still run.
 */
public class ProjectAreaChangeListenerTask implements IPostTransactionTask {

	public void run(EObject[] parameters) throws Exception {
		// A new listener instance is created for every run. An exception thrown while creating it,
		// including a ClassCastException when the class is not an IPostTransactionTask, is caught
		// and logged like a failing run.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.team.process.service", "projectAreaChangeListeners")) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				((IPostTransactionTask) element.createExecutableExtension("class")).run(parameters); //$NON-NLS-1$
			} catch (Exception e) {
				ProcessServicePlugin.getDefault().getLog().log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, "com.ibm.team.process.service", e.getMessage(), e)); //$NON-NLS-1$
			}
		}
	}
}
