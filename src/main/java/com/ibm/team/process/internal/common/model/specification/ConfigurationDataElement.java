package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import java.io.StringWriter;
import java.util.Properties;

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
		return "true".equals(getAttribute("final")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return whether the data comes from the process provider the project area's process is
	 *         shared from
	 */
	public boolean isInheritedFromProcessProvider() {
		return fInheritedFromProcessProvider;
	}

	public void setInheritedFromProcessProvider(boolean inherited) {
		fInheritedFromProcessProvider = inherited;
	}

	/**
	 * @param encoding the encoding the declaration names, UTF-8 when null
	 * @param outputProperties further output properties of javax.xml.transform.OutputKeys, or
	 *            null
	 * @return the element as an XML document's text, with its declaration
	 */
	public String toXML(String encoding, Properties outputProperties) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			if (outputProperties != null) {
				transformer.setOutputProperties(outputProperties);
			}
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding : "UTF-8"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(getElement()), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private boolean fInheritedFromProcessProvider;
}
