package com.ibm.team.datawarehouse.service;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A data configuration (XDC) file contributed to the extension point
 * com.ibm.team.datawarehouse.service.xdcFile.
 */
public class XdcFileElementDescriptor {

	/**
	 * The registry's element; this class only hands it on and keeps no copy.
	 */
	private final IConfigurationElement element;

	public XdcFileElementDescriptor(IConfigurationElement element) {
		this.element = element;
	}

	public IConfigurationElement getConfigurationElement() {
		return element;
	}
}
