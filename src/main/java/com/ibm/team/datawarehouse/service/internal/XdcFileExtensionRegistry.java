package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The data configuration (XDC) files contributed to com.ibm.team.datawarehouse.service.xdcFile,
 * each element one file.
 */
public class XdcFileExtensionRegistry extends ExtensionRegistryReader<XdcFileElementDescriptor> {

	private final List<XdcFileElementDescriptor> descriptors = new ArrayList<XdcFileElementDescriptor>();

	public XdcFileExtensionRegistry() {
		super("com.ibm.team.datawarehouse.service", "xdcFile"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected XdcFileElementDescriptor handleExtensionAdded(IConfigurationElement element) {
		XdcFileElementDescriptor descriptor = new XdcFileElementDescriptor(element);
		synchronized (descriptors) {
			descriptors.add(descriptor);
		}
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, XdcFileElementDescriptor descriptor) {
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

	public List<XdcFileElementDescriptor> getDescriptors() {
		synchronized (descriptors) {
			return new ArrayList<XdcFileElementDescriptor>(descriptors);
		}
	}
}
