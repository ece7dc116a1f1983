package com.ibm.team.process.internal.common.util;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reading and writing XML over the JDK's DOM.
 */
public class XMLUtil {

	/**
	 * @return the document the stream holds, read with its namespaces
	 * @throws TeamRepositoryException when the stream holds no XML document
	 */
	public static Document getXmlDocument(InputStream stream) throws TeamRepositoryException {
		// Any failure here, including a parser that does not know one of the features below,
		// reaches the caller as a TeamRepositoryException.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// With these settings the parser reads only the stream: it loads no external general
			// or parameter entities, no external DTD and no XInclude.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(stream);
		} catch (Exception e) {
			// Malformed XML, an I/O error on the stream and a factory configuration error all end
			// up here alike.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * @return the memento's element as XML text, without an XML declaration
	 */
	public static String asXMLString(XMLMemento memento) {
		// Only the element is written, so the text has no XML declaration before it.
		return AbstractModel.toXML(memento.getElement());
	}
}
