package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A configuration-data element of a specification, found by its id.
 */
public class ConfigurationDataElement extends ProcessConfigurationElement {

	public ConfigurationDataElement(Element element) {
		super(element);
	}

	public String getId() {
		return getAttribute("id"); //$NON-NLS-1$
	}

	/**
	 * @return whether the data is final: process areas below may not change it
	 */
	public boolean isFinal() {
		// Only the exact value "true" counts. An absent attribute or "TRUE" gives false.
		return "true".equals(getAttribute("final")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return whether the data comes from the process provider the project area's process is
	 *         shared from
	 */
	public boolean isInheritedFromProcessProvider() {
		// This flag is not read from the XML. It is false until set.
		return fInheritedFromProcessProvider;
	}

	public void setInheritedFromProcessProvider(boolean inherited) {
		fInheritedFromProcessProvider = inherited;
	}

	/**
	 * @param indent the indent of each nesting level, or null or empty for none
	 * @param lineDelimiter the line delimiter of the text, or null for the transformer's own
	 * @return the element as an XML document's text, with its declaration, in UTF-8
	 */
	public String toXML(String indent, String lineDelimiter) {
		try {
			// A new transformer is made on each call, so no output property carries over from an
			// earlier call.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			if (indent != null && indent.length() > 0) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
				// Only the indent's length is used, never its characters, so a tab indent gives an
				// amount of one.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent.length())); //$NON-NLS-1$
			}
			StringWriter writer = new StringWriter();
			// The element alone is transformed, so it becomes the root of the text produced.
			transformer.transform(new DOMSource(getElement()), new StreamResult(writer));
			String xml = writer.toString();
			// Both "\r\n" and "\n" are replaced; a lone "\r" is left as it is.
			return lineDelimiter == null ? xml : xml.replaceAll("\r?\n", lineDelimiter); //$NON-NLS-1$
		} catch (TransformerException e) {
			// The checked exception is rethrown unchecked, keeping its cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private boolean fInheritedFromProcessProvider;
}
