package com.ibm.team.foundation.common.util;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An XML element read from a text, as a tree of values to be read back.
 */
public class XMLMemento {

	private final Element fElement;

	private XMLMemento(Element element) {
		fElement = element;
	}

	/**
	 * @return the memento of the root element of the text
	 * @throws CoreException when the text is not XML
	 */
	public static XMLMemento createReadRoot(Reader reader) throws CoreException {
		try {
			return new XMLMemento(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
		} catch (Exception e) {
			// Any failure, in setting up the parser or in parsing, becomes a CoreException of
			// ERROR severity carrying the cause; its message is the cause's message, which may be
			// null.
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.foundation.common", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	public Element getElement() {
		return fElement;
	}
}
