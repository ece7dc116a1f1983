package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;

import org.eclipse.core.runtime.CoreException;

/**
 * A contributed project area updater: the id of the template it updates, and the updater.
 */
public interface IProjectAreaUpdaterDescriptor {

	String getTemplateId();

	/**
	 * In the registry's descriptors, each call creates a new updater instance from the contributed
	 * class.
	 */
	AbstractProjectAreaUpdater getUpdater() throws CoreException;
}
