/*
 * Fetches an application's publisher document once, in instance, and keeps only two values from
 * it. These are the trimmed text of the first dcterms:identifier element and of the first
 * oslc:version element, anywhere in the document. Instances are immutable. Either value is null
 * when the document has no such element. The fetch sends an RDF/XML Accept header, requires status
 * 200 and parses namespace-aware, with external entities and DTDs turned off.
 */
package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * An application's publisher document (RDF/XML): its identifier (dcterms:identifier) and version
 * (oslc:version).
 */
public class AboutServicesUtil {

	private static final String DCTERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	private static final String OSLC = "http://open-services.net/ns/core#"; //$NON-NLS-1$

	private final String identifier;
	private final String version;

	private AboutServicesUtil(String identifier, String version) {
		this.identifier = identifier;
		this.version = version;
	}

	/**
	 * @return the publisher document at the URL, or null for a null URL
	 * @throws IOException if it cannot be read
	 */
	public static AboutServicesUtil instance(String publisherUrl) throws IOException {
		if (publisherUrl == null) {
			return null;
		}
		HttpGet get = new HttpGet(publisherUrl);
		get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		JazzHttpClient client = new JazzHttpClient();
		// A new client per call; its connection manager is shut down in the finally, whether the
		// call succeeds or fails.
		HttpResponse response = client.execute(get);
		try {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(publisherUrl + " answered " + response.getStatusLine()); //$NON-NLS-1$
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			InputStream in = response.getEntity().getContent();
			Document document = factory.newDocumentBuilder().parse(in);
			// Both values are read before finally consumes the entity, so nothing refers to the
			// response afterwards.
			return new AboutServicesUtil(text(document, DCTERMS, "identifier"), text(document, OSLC, "version")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parser configuration and parse errors are wrapped in IOException; IOExceptions above
			// pass through unchanged.
			throw new IOException(e);
		} finally {
			EntityUtils.consume(response.getEntity());
			client.getConnectionManager().shutdown();
		}
	}

	private static String text(Document document, String namespace, String name) {
		NodeList nodes = document.getElementsByTagNameNS(namespace, name);
		// Only the first matching element counts: two oslc:version elements holding 1.0 and 2.0
		// give 1.0.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getVersion() {
		return version;
	}
}
