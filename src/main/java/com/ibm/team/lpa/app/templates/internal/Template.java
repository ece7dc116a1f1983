package com.ibm.team.lpa.app.templates.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A project template: an XML document whose root is lpa:template, with its id, title, description,
 * locale, artifact containers and the lifecycle projects it makes.
 */
public class Template {

	public static final String NS = "http://galbenia.net/xmlns/foundation/lpa/1.0/"; //$NON-NLS-1$

	private static final String DC_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

	private static final String DIR = "/com/ibm/team/lpa/app/templates/"; //$NON-NLS-1$

	/** Shipped templates that deployPredefinedTemplates stores. */
	public static final String[] PREDEFINED_TEMPLATES = { "simple-lifecycle-project" }; //$NON-NLS-1$

	/** Shipped templates always listed and read from the classpath. */
	public static final String[] PERMANENT_TEMPLATES = { "blank-lifecycle-project" }; //$NON-NLS-1$

	/** Shipped templates read from the classpath but never listed. */
	public static final String[] HIDDEN_TEMPLATES = {};

	private final Document document;
	private final Element root;
	private final byte[] content;

	/**
	 * The document is serialized once, here. Later changes to the document do not reach
	 * getContentString or getContentInputStream. The default identity transformer writes UTF-8,
	 * which getContentString and TemplateClient.save rely on.
	 */
	private Template(Document document) throws TransformerException {
		this.document = document;
		this.root = document.getDocumentElement();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		this.content = out.toByteArray();
	}

	/**
	 * @throws IllegalArgumentException if the document is not a template with an id
	 */
	public static Template create(Document document) throws TransformerException {
		Element root = document.getDocumentElement();
		// A document parsed without namespace awareness has a null namespace and local name, so it
		// fails this check too. The id must be present and non-empty.
		if (!NS.equals(root.getNamespaceURI()) || !"template".equals(root.getLocalName()) || root.getAttribute("id").length() == 0) //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException("Not a template: " + root.getNodeName()); //$NON-NLS-1$
		return new Template(document);
	}

	public static String getFilesystemDir(String id) {
		return DIR;
	}

	public static String getFilesystemPath(String id) {
		// For example, id "blank-lifecycle-project" gives
		// "/com/ibm/team/lpa/app/templates/blank-lifecycle-project.xml". The leading slash makes
		// it an absolute classpath path.
		return DIR + id + ".xml"; //$NON-NLS-1$
	}

	public static String getPropertiesPath(String id) {
		return DIR + id + ".properties"; //$NON-NLS-1$
	}

	public String getId() {
		return root.getAttribute("id"); //$NON-NLS-1$
	}

	/** The name of the template's resource in the templates storage area. */
	public String getResourceName() {
		// getTemplate fetches stored templates by id. This must therefore stay equal to getId, or
		// a created template cannot be read back.
		return getId();
	}

	public boolean isSample() {
		// An absent attribute gives "", which parses as false. Only "true", in any case, gives
		// true.
		return Boolean.parseBoolean(root.getAttribute("sample")); //$NON-NLS-1$
	}

	public String getTitle() {
		// Null when the root has no direct dc:title child.
		return childText(root, DC_NS, "title"); //$NON-NLS-1$
	}

	public String getDescription() {
		return childText(root, DC_NS, "description"); //$NON-NLS-1$
	}

	public String getScenarioDescription() {
		return childText(root, NS, "scenarioDescription"); //$NON-NLS-1$
	}

	public String getProjectNamePrefix() {
		return root.getAttribute("projectNamePrefix"); //$NON-NLS-1$
	}

	/** The locale the template's texts are in, when it was localized. */
	public List<String> getLocales() {
		// The list has at most one entry, and is empty when the attribute is absent or empty.
		List<String> locales = new ArrayList<String>();
		if (root.getAttribute("locale").length() > 0) //$NON-NLS-1$
			locales.add(root.getAttribute("locale")); //$NON-NLS-1$
		return locales;
	}

	public List<ArtifactContainer> getArtifactContainers() {
		List<ArtifactContainer> containers = new ArrayList<ArtifactContainer>();
		// Only direct children of the root in NS count, in document order.
		for (Element element : children(root, "artifactContainer")) { //$NON-NLS-1$
			ArtifactContainer container = new ArtifactContainer(element.getAttribute("id"), element.getAttribute("domain"), //$NON-NLS-1$ //$NON-NLS-2$
					childText(element, DC_NS, "subject"), childText(element, DC_NS, "title")); //$NON-NLS-1$ //$NON-NLS-2$
			for (Element e : children(element, "processTemplate")) //$NON-NLS-1$
				container.getProcessTemplates().add(new NamedIdentifier(e.getAttribute("id"), e.getAttribute("name"))); //$NON-NLS-1$ //$NON-NLS-2$
			for (Element e : children(element, "projectTemplate")) //$NON-NLS-1$
				container.getProjectTemplates().add(new NamedIdentifier(e.getAttribute("id"), e.getAttribute("name"))); //$NON-NLS-1$ //$NON-NLS-2$
			for (Element e : children(element, "providesAssociation")) //$NON-NLS-1$
				container.getProvidedAssociations().add(new AssociationProvider(e.getAttribute("serviceLabel"), e.getAttribute("linkType"), e.getAttribute("target"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			containers.add(container);
		}
		return containers;
	}

	public Document getDocument() {
		return document;
	}

	public String getContentString() throws UnsupportedEncodingException {
		return new String(content, "UTF-8"); //$NON-NLS-1$
	}

	public InputStream getContentInputStream() {
		return new ByteArrayInputStream(content);
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> elements = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Matches only NS, unlike childText, so dc elements are never returned here.
			if (n instanceof Element && NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
				elements.add((Element) n);
		}
		return elements;
	}

	private static String childText(Element parent, String ns, String localName) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
				return n.getTextContent().trim();
		}
		// Null, not "", when no child matches.
		return null;
	}
}
