package com.ibm.team.dashboard.service.internal.jfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A dashboard: RDF/XML whose jdb:Dashboard element has its rdf:about and names its owner by
 * jdb:relation.
 */
public class DashboardResource extends JfsResource {

	public static final String JDB = "http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/"; //$NON-NLS-1$
	public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	private Document entity;
	/**
	 * Cached jdb:relation value, cleared whenever the content is replaced.
	 */
	private String relation;

	public DashboardResource() {
		setContentType("application/rdf+xml"); //$NON-NLS-1$
	}

	/**
	 * @return the RDF/XML document, or null if none was read
	 */
	public Document getEntity() {
		return entity;
	}

	/**
	 * @return the rdf:resource of jdb:relation, or null
	 */
	public String getRelation() {
		if (relation == null && entity != null) {
			NodeList relations = entity.getElementsByTagNameNS(JDB, "relation"); //$NON-NLS-1$
			if (relations.getLength() > 0) {
				// Taken from the first jdb:relation. When that element has no rdf:resource, DOM
				// gives an empty string, which validate rejects.
				relation = ((Element) relations.item(0)).getAttributeNS(RDF, "resource"); //$NON-NLS-1$
			}
		}
		return relation;
	}

	public void setRDFAbout(String about) {
		// Validates first, so a dashboard without exactly one jdb:Dashboard and a relation throws
		// IllegalArgumentException.
		getDashboardElement().setAttributeNS(RDF, "rdf:about", about); //$NON-NLS-1$
	}

	/**
	 * @throws IllegalArgumentException if there is no jdb:Dashboard with a jdb:relation
	 */
	public void validate() {
		// Zero dashboards and more than one are both rejected.
		if (entity == null || entity.getElementsByTagNameNS(JDB, "Dashboard").getLength() != 1) { //$NON-NLS-1$
			throw new IllegalArgumentException("The content has not one jdb:Dashboard"); //$NON-NLS-1$
		}
		if (getRelation() == null || getRelation().length() == 0) {
			throw new IllegalArgumentException("The dashboard has no jdb:relation"); //$NON-NLS-1$
		}
	}

	private Element getDashboardElement() {
		validate();
		return (Element) entity.getElementsByTagNameNS(JDB, "Dashboard").item(0); //$NON-NLS-1$
	}

	@Override
	public void setContent(byte[] content) {
		// Empty content means no document. The relation is reset so that it is read from the new
		// content.
		entity = content.length > 0 ? parse(content) : null;
		relation = null;
	}

	@Override
	public byte[] getContent() {
		if (entity == null) {
			// No document gives empty content, matching setContent of an empty array.
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An identity transform; any failure is rethrown unchecked.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(entity), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException if the content is not XML
	 */
	static Document parse(byte[] content) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS and getNamespaceURI
			// checks against RDF and JDB.
			factory.setNamespaceAware(true);
			// External entities, external DTDs and XInclude are turned off, so references in the
			// content to outside files are not resolved.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
		} catch (Exception e) {
			// Any failure, including an unsupported parser feature, is reported as
			// IllegalArgumentException.
			throw new IllegalArgumentException("The content is not XML: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
