/*
 * Looks up process definition creators contributed to one extension point, given by namespace and
 * name. getCreatorExtension finds the element for a process id. createDefinitionCreator and
 * createAllCreators instantiate the class that each element names. The extension registry is read
 * again on every call; nothing is cached.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.service.IProcessDefinitionCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The contributed creators of predefined process definitions: elements
 * &lt;processDefinitionCreator processId="..." class="..."/&gt;.
 */
public class ProcessDefinitionCreatorRegistry {

	private final String fNamespace;
	private final String fExtensionPoint;

	public ProcessDefinitionCreatorRegistry(String namespace, String extensionPoint) {
		fNamespace = namespace;
		fExtensionPoint = extensionPoint;
	}

	private IConfigurationElement[] getElements() {
		// Without an extension registry there are no contributions, so lookups give null and
		// createAllCreators gives an empty list.
		if (Platform.getExtensionRegistry() == null) {
			return new IConfigurationElement[0];
		}
		return Platform.getExtensionRegistry().getConfigurationElementsFor(fNamespace, fExtensionPoint);
	}

	public IConfigurationElement getCreatorExtension(String processId) {
		for (IConfigurationElement element : getElements()) {
			// The first element whose processId matches is returned; processId must not be null,
			// and an id that no element names gives null.
			if (processId.equals(element.getAttribute("processId"))) { //$NON-NLS-1$
				return element;
			}
		}
		return null;
	}

	public IProcessDefinitionCreator createDefinitionCreator(IConfigurationElement element) throws CoreException {
		return (IProcessDefinitionCreator) element.createExecutableExtension("class"); //$NON-NLS-1$
	}

	/**
	 * @return a creator of each contribution; one that fails to load is logged and left out
	 */
	public Collection<IProcessDefinitionCreator> createAllCreators() {
		List<IProcessDefinitionCreator> creators = new ArrayList<IProcessDefinitionCreator>();
		for (IConfigurationElement element : getElements()) {
			try {
				creators.add(createDefinitionCreator(element));
			} catch (CoreException e) {
				ProcessServicePlugin.getDefault().getLog().log(e.getStatus());
			}
		}
		return creators;
	}
}
