package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.service.IXMLConverter;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The converters an extension point of the process service names:
 * &lt;converter id="configuration id" class="an IXMLConverter"/&gt;, read on first use.
 */
class ConverterRegistry {

	private static final Log LOG = LogFactory.getLog(ConverterRegistry.class);

	private final String fExtensionPoint;
	private Map<String, IXMLConverter> fConverters;

	ConverterRegistry(String extensionPoint) {
		fExtensionPoint = extensionPoint;
	}

	/**
	 * @return the converter for the configuration id, or null when none is contributed
	 */
	public synchronized IXMLConverter getConverter(String id) {
		// The map is built under the method's lock, so the extension registry is read only once
		// per registry. A converter that failed to load is never retried.
		if (fConverters == null) {
			fConverters = new HashMap<String, IXMLConverter>();
			for (IConfigurationElement element : ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", fExtensionPoint)) { //$NON-NLS-1$
				try {
					// If two converters give the same id, the later one replaces the earlier one
					// in the map.
					fConverters.put(element.getAttribute("id"), (IXMLConverter) element.createExecutableExtension("class")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (CoreException e) {
					// A converter that cannot be created is logged and left out, so lookups for
					// its id return null.
					LOG.error("Could not create the converter " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return fConverters.get(id);
	}
}
