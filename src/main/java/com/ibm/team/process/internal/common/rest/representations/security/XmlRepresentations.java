/*
 * Parses XML strings into DOM roots and reads direct children and their text for the security
 * representations.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reading of the representations' XML.
 */
class XmlRepresentations {

	/**
	 * Secure processing is on, and external entities, external DTD loading and XInclude are off.
	 * Any failure, including a parser that rejects one of these features, is rethrown as
	 * IllegalArgumentException.
	 */
	static Element parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// Walks only direct children, unlike getElementsByTagName, and matches the full tag name,
		// prefix included.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	static String text(Element parent, String name) {
		List<Element> elements = children(parent, name);
		// Uses the first match. getTextContent joins all descendant text without trimming, so an
		// empty element gives an empty string, not null.
		return elements.isEmpty() ? null : elements.get(0).getTextContent();
	}
}
