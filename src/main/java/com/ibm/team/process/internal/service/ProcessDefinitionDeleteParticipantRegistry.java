/*
 * Collects the delete participants for process definitions from the process service's extension
 * point, in the registry's element order. Each participant is either instantiated from its class
 * or looked up in the service registry by interface name. A contribution that fails stops the
 * whole call: it throws, and no participants are returned.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IProcessDefinitionDeleteParticipantService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * The participants contributed to com.ibm.team.process.service.processDefinitionDeleteParticipants:
 * elements &lt;participant service="interface name"/&gt; (the service registered for it) or
 * &lt;participant class="..."/&gt;.
 */
public class ProcessDefinitionDeleteParticipantRegistry {

	public IProcessDefinitionDeleteParticipantService[] getDeleteParticipants() throws CoreException, TeamServiceRegistryException {
		List<IProcessDefinitionDeleteParticipantService> participants = new ArrayList<IProcessDefinitionDeleteParticipantService>();
		if (Platform.getExtensionRegistry() != null) {
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.team.process.service", "processDefinitionDeleteParticipants")) { //$NON-NLS-1$ //$NON-NLS-2$
				// On one element, a class attribute wins over a service attribute.
				if (element.getAttribute("class") != null) { //$NON-NLS-1$
					participants.add((IProcessDefinitionDeleteParticipantService) element.createExecutableExtension("class")); //$NON-NLS-1$
					continue;
				}
				Object service = ServiceRegistry.getInstance().getService(element.getAttribute("service")); //$NON-NLS-1$
				// A missing service, or one that doesn't implement the participant interface,
				// fails the call with a registry exception naming the service attribute.
				if (!(service instanceof IProcessDefinitionDeleteParticipantService)) {
					throw new TeamServiceRegistryException(NLS.bind(Messages.getServerString("ProcessDefinitionDeleteParticipantRegistry.0"), element.getAttribute("service"))); //$NON-NLS-1$ //$NON-NLS-2$
				}
				participants.add((IProcessDefinitionDeleteParticipantService) service);
			}
		}
		return participants.toArray(new IProcessDefinitionDeleteParticipantService[participants.size()]);
	}
}
