/*
 * Keeps a remote consumer entry's cache URL as a single EMF feature.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A consumer of a project area's process on another server.
 */
public class RemoteProcessConsumerEntryImpl extends ModelObjectImpl implements RemoteProcessConsumerEntry {

	public RemoteProcessConsumerEntryImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Each call finds the feature by the name "cacheUrl" on the RemoteProcessConsumerEntry class
	 * from ProcessPackage. The getter and the setter share this lookup, so renaming the feature
	 * affects both.
	 */
	public String getCacheUrl() {
		return (String) eGet(ProcessPackage.eINSTANCE.getRemoteProcessConsumerEntry().getEStructuralFeature("cacheUrl")); //$NON-NLS-1$
	}

	public void setCacheUrl(String value) {
		eSet(ProcessPackage.eINSTANCE.getRemoteProcessConsumerEntry().getEStructuralFeature("cacheUrl"), value); //$NON-NLS-1$
	}
}
