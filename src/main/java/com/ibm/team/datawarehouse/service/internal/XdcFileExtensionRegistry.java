package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The data configuration (XDC) files contributed to com.ibm.team.datawarehouse.service.xdcFile,
 * each element one file.
 */
public class XdcFileExtensionRegistry extends ExtensionRegistryReader<XdcFileElementDescriptor> {

	public XdcFileExtensionRegistry() {
		super("com.ibm.team.datawarehouse.service", "xdcFile"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected XdcFileElementDescriptor handleExtensionAdded(IConfigurationElement element) {
		return new XdcFileElementDescriptor(element);
	}
}
