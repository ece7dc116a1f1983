package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.service.diagnostic.IDiagnostic;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The diagnostics contributed to the extension point {@link #EXTENSION_POINT}:
 * <code>&lt;diagnostic id="…" title="…" description="…" period="minutes, -1 for none"
 * visible="true|false" class="an IDiagnostic"/&gt;</code>. Each diagnostic is created once, when
 * it is first asked for.
 */
public class DiagnosticRegistry {

	public static final String EXTENSION_POINT = "com.ibm.team.repository.service.diagnostics"; //$NON-NLS-1$

	public static final DiagnosticRegistry INSTANCE = new DiagnosticRegistry();

	private static final Log LOG = LogFactory.getLog(DiagnosticRegistry.class);

	/**
	 * Insertion order is kept, so the descriptors are listed in contribution order. A later
	 * contribution with the same id replaces an earlier one but keeps its place.
	 */
	private final Map<String, DiagnosticDescriptor> descriptors = new LinkedHashMap<String, DiagnosticDescriptor>();
	private final Map<String, IConfigurationElement> elements = new LinkedHashMap<String, IConfigurationElement>();
	private final Map<String, IDiagnostic> diagnostics = new LinkedHashMap<String, IDiagnostic>();

	/**
	 * Reads the contributed diagnostics.
	 */
	public synchronized void start() {
		// The maps are emptied first, so a second start reads the contributions afresh instead of
		// mixing them with old descriptors or already created diagnostics.
		stop();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			String id = element.getAttribute("id"); //$NON-NLS-1$
			String period = element.getAttribute("period"); //$NON-NLS-1$
			try {
				// A missing period means -1. Any visible value but "false", including none, makes
				// the diagnostic visible.
				descriptors.put(id, new DiagnosticDescriptor(id, element.getAttribute("title"), element.getAttribute("description"), //$NON-NLS-1$ //$NON-NLS-2$
						period == null ? -1 : Integer.parseInt(period.trim()), !"false".equals(element.getAttribute("visible")))); //$NON-NLS-1$ //$NON-NLS-2$
				// An element is kept only when its period parsed, so a skipped diagnostic has
				// neither a descriptor nor an element, and can never be created.
				elements.put(id, element);
			} catch (NumberFormatException e) {
				LOG.error("The diagnostic " + id + " has no period in minutes: " + period); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public synchronized void stop() {
		descriptors.clear();
		elements.clear();
		diagnostics.clear();
	}

	public synchronized DiagnosticDescriptor[] getAllDiagnosticDescriptions() {
		return descriptors.values().toArray(new DiagnosticDescriptor[descriptors.size()]);
	}

	/**
	 * @return the descriptor of the diagnostic, or null if none has the id
	 */
	public synchronized DiagnosticDescriptor getDescriptionForId(String id) {
		return descriptors.get(id);
	}

	/**
	 * @return the diagnostic, or null if none has the id or it could not be created
	 */
	public synchronized IDiagnostic getDiagnosticForId(String id) {
		IDiagnostic diagnostic = diagnostics.get(id);
		IConfigurationElement element = elements.get(id);
		// A failed creation is not cached, so every later call for the id tries again and logs
		// again.
		if (diagnostic == null && element != null) {
			try {
				diagnostic = (IDiagnostic) element.createExecutableExtension("class"); //$NON-NLS-1$
				diagnostics.put(id, diagnostic);
			} catch (CoreException e) {
				LOG.error("Could not create the diagnostic " + id, e); //$NON-NLS-1$
			}
		}
		return diagnostic;
	}
}
