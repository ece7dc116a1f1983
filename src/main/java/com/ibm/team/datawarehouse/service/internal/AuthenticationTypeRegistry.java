package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.AuthenticationTypeDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The authentication types contributed to com.ibm.team.datawarehouse.service.authenticationType:
 * <code>&lt;authenticationType name="…" default="true|false"/&gt;</code>.
 */
public class AuthenticationTypeRegistry extends ExtensionRegistryReader<AuthenticationTypeDescriptor> {

	private final List<AuthenticationTypeDescriptor> descriptors = new ArrayList<AuthenticationTypeDescriptor>();

	public AuthenticationTypeRegistry() {
		super("com.ibm.team.datawarehouse.service", "authenticationType"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected AuthenticationTypeDescriptor handleExtensionAdded(IConfigurationElement element) {
		AuthenticationTypeDescriptor descriptor = new AuthenticationTypeDescriptor(element.getAttribute("name"), //$NON-NLS-1$
				Boolean.parseBoolean(element.getAttribute("default"))); //$NON-NLS-1$
		synchronized (descriptors) {
			descriptors.add(descriptor);
		}
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, AuthenticationTypeDescriptor descriptor) {
		synchronized (descriptors) {
			descriptors.remove(descriptor);
		}
	}

	@Override
	protected void handleStopped() {
		synchronized (descriptors) {
			descriptors.clear();
		}
	}

	public List<AuthenticationTypeDescriptor> getDescriptors() {
		synchronized (descriptors) {
			return new ArrayList<AuthenticationTypeDescriptor>(descriptors);
		}
	}
}
