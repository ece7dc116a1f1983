package com.ibm.team.lpa.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and localizes XML documents.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * The namespace-aware document the stream holds; the stream is closed.
	 */
	public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External general and parameter entities are not resolved and no external DTD is
			// loaded, so the parser reads only the stream. A factory lacking one of these features
			// throws ParserConfigurationException.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			return factory.newDocumentBuilder().parse(in);
		} finally {
			// Closed whether parsing succeeds or fails.
			in.close();
		}
	}

	/**
	 * Replaces each text and attribute value "%key" by the key's string in the bundle of the name
	 * (the properties file &lt;dir&gt;&lt;name&gt; beside the caller's class), in the locale, and
	 * records the bundle's locale in the root element's attribute "locale".
	 */
	public static void convertNLSKeys(Document document, Object caller, String name, Locale locale, String dir) {
		// For dir "/nls/" and name "messages" the base name is "nls.messages": one leading slash
		// is dropped and the rest become dots.
		String baseName = (dir + name).replaceFirst("^/", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
		// There is no fallback to the default locale, so a bundle family that is not found throws
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, caller.getClass().getClassLoader(),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		convert(document.getDocumentElement(), bundle);
		String bundleLocale = bundle.getLocale().toString();
		// The base bundle's locale is empty, so then the requested locale is recorded instead.
		document.getDocumentElement().setAttribute("locale", bundleLocale.length() > 0 ? bundleLocale : locale.toString()); //$NON-NLS-1$
	}

	private static void convert(Node node, ResourceBundle bundle) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			node.setNodeValue(localize(node.getNodeValue(), bundle));
			return;
		}
		NamedNodeMap attributes = node.getAttributes();
		// Only elements have attributes; other nodes give null.
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			attribute.setValue(localize(attribute.getValue(), bundle));
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			convert(children.item(i), bundle);
		}
	}

	private static String localize(String value, ResourceBundle bundle) {
		String trimmed = value.trim();
		// A lone "%", or a value that does not start with "%" after trimming, is kept. A found key
		// replaces the whole value, including its surrounding whitespace.
		if (!trimmed.startsWith("%") || trimmed.length() == 1) //$NON-NLS-1$
			return value;
		try {
			return bundle.getString(trimmed.substring(1));
		} catch (MissingResourceException e) {
			// An unknown key leaves the value unchanged.
			return value;
		}
	}
}
