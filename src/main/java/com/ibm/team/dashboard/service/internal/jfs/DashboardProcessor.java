/*
 * Walks a dashboard's parsed XML and rewrites each RDF about or resource attribute in place
 * through a given URIProcessor; a resource with no parsed document is left as it is.
 */
package com.ibm.team.dashboard.service.internal.jfs;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Rewrites the URIs of a dashboard: every rdf:about and rdf:resource.
 */
public class DashboardProcessor {

	/**
	 * Maps one URI.
	 */
	public interface URIProcessor {
		String process(String uri);
	}

	private DashboardProcessor() {
	}

	public static void processURIs(DashboardResource resource, URIProcessor processor) {
		if (resource.getEntity() == null) {
			return;
		}
		// "*" matches every element at any depth, in document order.
		NodeList elements = resource.getEntity().getElementsByTagName("*"); //$NON-NLS-1$
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				// The namespace is compared, not the prefix, so any prefix bound to the RDF
				// namespace counts; this depends on the namespace-aware parse in
				// DashboardResource.
				if (DashboardResource.RDF.equals(attribute.getNamespaceURI())
						&& ("about".equals(attribute.getLocalName()) || "resource".equals(attribute.getLocalName()))) { //$NON-NLS-1$ //$NON-NLS-2$
					attribute.setValue(processor.process(attribute.getValue()));
				}
			}
		}
	}
}
