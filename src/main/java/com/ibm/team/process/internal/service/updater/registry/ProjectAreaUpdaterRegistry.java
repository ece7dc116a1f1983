/*
 * Turns each element contributed to the projectAreaUpdaters extension point into a descriptor,
 * reading the registry again on every call with no caching. Descriptors stay lazy: the templateId
 * attribute is read, and the updater class is created, only when a descriptor's methods are
 * called. getUpdatableTemplateIds builds on getDescriptors and reduces the descriptors to their
 * distinct template ids.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The updaters contributed to com.ibm.team.process.service.projectAreaUpdaters: elements
 * &lt;updater templateId="..." class="..."/&gt;.
 */
public class ProjectAreaUpdaterRegistry {

	public static final ProjectAreaUpdaterRegistry INSTANCE = new ProjectAreaUpdaterRegistry();

	private ProjectAreaUpdaterRegistry() {
	}

	public List<IProjectAreaUpdaterDescriptor> getDescriptors() {
		List<IProjectAreaUpdaterDescriptor> descriptors = new ArrayList<IProjectAreaUpdaterDescriptor>();
		// With no extension registry running, the list comes back empty instead of failing.
		if (Platform.getExtensionRegistry() == null) {
			return descriptors;
		}
		for (final IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.team.process.service", "projectAreaUpdaters")) { //$NON-NLS-1$ //$NON-NLS-2$
			descriptors.add(new IProjectAreaUpdaterDescriptor() {
				public String getTemplateId() {
					return element.getAttribute("templateId"); //$NON-NLS-1$
				}

				public AbstractProjectAreaUpdater getUpdater() throws CoreException {
					// createExecutableExtension makes a new updater instance on every call, so
					// callers should keep the instance they get. A contributed class that is not
					// an AbstractProjectAreaUpdater fails here with a ClassCastException.
					return (AbstractProjectAreaUpdater) element.createExecutableExtension("class"); //$NON-NLS-1$
				}
			});
		}
		return descriptors;
	}

	public Set<String> getUpdatableTemplateIds() {
		// Several updaters for one template collapse to a single id. An element without a
		// templateId attribute adds null to the set.
		Set<String> ids = new HashSet<String>();
		for (IProjectAreaUpdaterDescriptor descriptor : getDescriptors()) {
			ids.add(descriptor.getTemplateId());
		}
		return ids;
	}
}
