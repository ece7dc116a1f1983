package com.ibm.team.process.internal.common.rest.representations.enterprise;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The process about document of a process provider: the version of its process sharing and the
 * versions of its components, as
 * &lt;processAbout&gt;&lt;processVersion&gt;2&lt;/processVersion&gt;&lt;component id="..." version="..."/&gt;&lt;/processAbout&gt;.
 */
public class ProcessAboutRepresentation {

	public String processVersion;

	/**
	 * The component versions by component id.
	 */
	public Map<String, String> componentVersions = new LinkedHashMap<String, String>();

	public void fromXml(String xml) throws java.io.IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities, external DTD loading and XInclude are turned off so that parsing
			// reads only the given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList versions = document.getElementsByTagName("processVersion"); //$NON-NLS-1$
			// Only the first processVersion element counts, trimmed; null when there is none.
			processVersion = versions.getLength() > 0 ? versions.item(0).getTextContent().trim() : null;
			NodeList components = document.getElementsByTagName("component"); //$NON-NLS-1$
			for (int i = 0; i < components.getLength(); i++) {
				Element component = (Element) components.item(i);
				// Entries are added without clearing the map first; a repeated id keeps its first
				// position but takes the last version.
				componentVersions.put(component.getAttribute("id"), component.getAttribute("version")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (java.io.IOException e) {
			throw e;
		} catch (Exception e) {
			throw new java.io.IOException(e);
		}
	}
}
