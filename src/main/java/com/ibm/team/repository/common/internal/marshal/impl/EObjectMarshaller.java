package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.util.NLS;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Writes an EMF object, such as an item state, as an XML document and reads it back. Every
 * feature that is set and not transient is written, in the order of its class; referenced
 * objects (such as the handles an item holds) are written inside the object that references them,
 * like contained ones. Attribute values are written as their data type's factory converts them to
 * strings. The document is:
 *
 * <pre>
 * &lt;object ns="package namespace" class="class name"&gt;
 *   &lt;feature name="single attribute"&gt;text&lt;/feature&gt;
 *   &lt;feature name="many-valued attribute"&gt;&lt;value&gt;text&lt;/value&gt;...&lt;/feature&gt;
 *   &lt;feature name="reference"&gt;&lt;object ...&gt;...&lt;/object&gt;...&lt;/feature&gt;
 *   &lt;feature name="feature set to null" null="true"/&gt;
 * &lt;/object&gt;
 * </pre>
 *
 * A null in a list is written as &lt;null/&gt;. Features the class of a read object no longer has
 * are skipped.
 */
public class EObjectMarshaller {

	private static final String OBJECT = "object"; //$NON-NLS-1$
	private static final String NS = "ns"; //$NON-NLS-1$
	private static final String CLASS = "class"; //$NON-NLS-1$
	private static final String FEATURE = "feature"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String VALUE = "value"; //$NON-NLS-1$
	private static final String NULL = "null"; //$NON-NLS-1$

	private final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	private final XMLInputFactory inputFactory;

	public EObjectMarshaller() {
		inputFactory = XMLInputFactory.newInstance();
		// DTDs and external entities are turned off, so a document cannot pull in outside content
		// or declare entities to expand.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	/**
	 * Writes the object; the stream is not closed.
	 *
	 * @param encoding the character encoding of the document, such as UTF-8
	 */
	public void marshalObjectToOutputStream(EObject object, OutputStream out, String encoding) throws MarshallingException {
		try {
			XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, encoding);
			// Declares the same encoding the writer encodes with, so the reader decodes the bytes
			// the way they were written.
			writer.writeStartDocument(encoding, "1.0"); //$NON-NLS-1$
			writeObject(writer, object);
			writer.writeEndDocument();
			writer.flush();
			// Closing a StAX writer leaves the underlying stream open.
			writer.close();
		} catch (XMLStreamException e) {
			throw new MarshallingException(NLS.bind("Failed to marshal {0}", object), e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			// Runtime failures, such as a data type that cannot convert a value, are wrapped so
			// callers see one checked exception.
			throw new MarshallingException(NLS.bind("Failed to marshal {0}", object), e); //$NON-NLS-1$
		}
	}

	/**
	 * Reads an object written by {@link #marshalObjectToOutputStream}; the stream is not closed.
	 *
	 * @param encoding the character encoding of the document
	 */
	public Object demarshalInputStreamToObject(InputStream in, String encoding) throws MarshallingException {
		try {
			XMLStreamReader reader = inputFactory.createXMLStreamReader(in, encoding);
			try {
				// Moves past whitespace, comments and processing instructions to the root element.
				// Other text there throws.
				reader.nextTag();
				expectStart(reader, OBJECT);
				return readObject(reader);
			} finally {
				// Closing a StAX reader leaves the input stream open.
				reader.close();
			}
		} catch (XMLStreamException e) {
			throw new MarshallingException("Failed to demarshal an object", e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			// Runtime failures, such as text a data type cannot parse, are wrapped so callers see
			// one checked exception.
			throw new MarshallingException("Failed to demarshal an object", e); //$NON-NLS-1$
		}
	}

	private void writeObject(XMLStreamWriter writer, EObject object) throws XMLStreamException {
		EClass eClass = object.eClass();
		writer.writeStartElement(OBJECT);
		writer.writeAttribute(NS, eClass.getEPackage().getNsURI());
		writer.writeAttribute(CLASS, eClass.getName());
		for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
			// Unset features are left out, so a read object keeps their defaults. Transient ones
			// are never written.
			if (feature.isTransient() || !object.eIsSet(feature)) {
				continue;
			}
			writer.writeStartElement(FEATURE);
			writer.writeAttribute(NAME, feature.getName());
			Object value = object.eGet(feature);
			if (feature.isMany()) {
				for (Object element : (List<?>) value) {
					if (element == null) {
						// A null keeps its place in the list, so indexes survive the round trip.
						writer.writeEmptyElement(NULL);
					} else if (feature instanceof EAttribute) {
						writer.writeStartElement(VALUE);
						writer.writeCharacters(EcoreUtil.convertToString(((EAttribute) feature).getEAttributeType(), element));
						writer.writeEndElement();
					} else {
						// References are written in full. An object referenced twice is written
						// twice and read back as two objects.
						writeObject(writer, (EObject) element);
					}
				}
			} else if (value == null) {
				// The attribute must come before any content of the element.
				writer.writeAttribute(NULL, Boolean.TRUE.toString());
			} else if (feature instanceof EAttribute) {
				writer.writeCharacters(EcoreUtil.convertToString(((EAttribute) feature).getEAttributeType(), value));
			} else {
				writeObject(writer, (EObject) value);
			}
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Reads the object whose start tag is the current event, up to its end tag.
	 */
	private EObject readObject(XMLStreamReader reader) throws XMLStreamException, MarshallingException {
		String nsURI = reader.getAttributeValue(null, NS);
		String className = reader.getAttributeValue(null, CLASS);
		// The package must be registered globally under the namespace writeObject wrote.
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURI);
		EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(className);
		if (!(classifier instanceof EClass)) {
			throw new MarshallingException(NLS.bind("Unknown class {0} of the package {1}", className, nsURI)); //$NON-NLS-1$
		}
		EClass eClass = (EClass) classifier;
		EObject object = EcoreUtil.create(eClass);
		// Each pass leaves the reader on a feature's end tag. The loop ends on this object's own
		// end tag.
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			expectStart(reader, FEATURE);
			// Features are matched by name. Ones the class no longer has, or that are transient,
			// are skipped along with their content.
			EStructuralFeature feature = eClass.getEStructuralFeature(reader.getAttributeValue(null, NAME));
			if (feature == null || feature.isTransient()) {
				skipElement(reader);
				continue;
			}
			readFeature(reader, object, feature);
		}
		return object;
	}

	@SuppressWarnings("unchecked")
	private void readFeature(XMLStreamReader reader, EObject object, EStructuralFeature feature) throws XMLStreamException, MarshallingException {
		// null="true" is checked first, and any content of the element is skipped.
		if (Boolean.parseBoolean(reader.getAttributeValue(null, NULL))) {
			object.eSet(feature, null);
			skipElement(reader);
			return;
		}
		if (feature.isMany()) {
			// Values are gathered first, then appended to the object's list once the feature's end
			// tag is reached.
			List<Object> values = new ArrayList<Object>();
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				String element = reader.getLocalName();
				if (NULL.equals(element)) {
					values.add(null);
					// An empty element gives both start and end events, so skipping consumes its
					// end tag.
					skipElement(reader);
				} else if (feature instanceof EAttribute) {
					expectStart(reader, VALUE);
					// getElementText leaves the reader on the value's end tag.
					values.add(createFromString((EAttribute) feature, reader.getElementText()));
				} else {
					expectStart(reader, OBJECT);
					values.add(readObject(reader));
				}
			}
			((List<Object>) object.eGet(feature)).addAll(values);
		} else if (feature instanceof EAttribute) {
			// Reads the text up to the feature's end tag. An empty element gives the factory an
			// empty string.
			object.eSet(feature, createFromString((EAttribute) feature, reader.getElementText()));
		} else {
			// Steps from the feature's start tag to the nested object's start tag.
			reader.nextTag();
			expectStart(reader, OBJECT);
			object.eSet(feature, readObject(reader));
			// readObject stopped on the object's end tag, so this steps onto the feature's end
			// tag.
			reader.nextTag();
		}
	}

	private static Object createFromString(EAttribute attribute, String text) {
		EDataType type = attribute.getEAttributeType();
		// The data type's factory does the conversion, mirroring convertToString in writeObject.
		return EcoreUtil.createFromString(type, text);
	}

	private static void expectStart(XMLStreamReader reader, String name) throws MarshallingException {
		// The reader must be on a start tag for the check to pass.
		if (!reader.isStartElement() || !name.equals(reader.getLocalName())) {
			throw new MarshallingException(NLS.bind("Expected the element {0} at {1}", name, reader.getLocation())); //$NON-NLS-1$
		}
	}

	/**
	 * Skips the element whose start tag is the current event, up to its end tag.
	 */
	private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
		// Starts at 1 for the current start tag and stops right after its matching end tag. An
		// empty element takes one step.
		int depth = 1;
		while (depth > 0) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				depth++;
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}
}
