/*
 * Finds service descriptions in an RDF/XML document. getHelper makes a helper for a URL. The
 * helper's first getService call fetches and parses the document over HTTP and keeps it for later
 * calls, until releaseHelper drops it. A service is any element whose joined namespace and local
 * name equals the type, or that has an rdf:type child whose rdf:resource equals the type. A
 * dc:title child's trimmed text can narrow the match further. Resources wrap DOM elements, and
 * property lookups match child elements by the same joined name that name builds.
 */
package com.ibm.team.jfs.app.discovery;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers over the RDF/XML discovery document at a URL, which each helper fetches when first asked.
 */
public class Discovery {

	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	private static final String DC_TITLE = "http://purl.org/dc/terms/title"; //$NON-NLS-1$

	public static IDiscoveryHelper getHelper(String discoveryUri) {
		return new Helper(discoveryUri);
	}

	/**
	 * Forgets the helper's document.
	 */
	public static void releaseHelper(IDiscoveryHelper helper) {
		((Helper) helper).document = null;
	}

	private static class Helper implements IDiscoveryHelper {
		private final String uri;
		/**
		 * Null until the first getService call, and null again after releaseHelper, in which case
		 * the next getService fetches the document anew.
		 */
		Document document;

		Helper(String uri) {
			this.uri = uri;
		}

		public IServiceResource getService(String type, String title) throws IOException {
			if (document == null) {
				document = fetch(uri);
			}
			// Scans every element at any depth in document order, so the first matching element
			// wins.
			NodeList all = document.getElementsByTagName("*"); //$NON-NLS-1$
			for (int i = 0; i < all.getLength(); i++) {
				Element element = (Element) all.item(i);
				if (hasType(element, type)) {
					Resource resource = new Resource(element);
					IServiceResource titleValue = resource.getProperty(DC_TITLE);
					// A null title accepts the first element of the type. Otherwise the trimmed
					// title text must equal the title exactly, and an element with no title child
					// is passed over.
					if (title == null || (titleValue != null && title.equals(((Resource) titleValue).text()))) {
						return resource;
					}
				}
			}
			return null;
		}

		private static boolean hasType(Element element, String type) {
			// The type is compared as a full URI: the namespace immediately followed by the local
			// name, with nothing between them.
			if (type.equals(name(element))) {
				return true;
			}
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && (RDF + "type").equals(name(child)) //$NON-NLS-1$
						&& type.equals(((Element) child).getAttributeNS(RDF, "resource"))) { //$NON-NLS-1$
					return true;
				}
			}
			return false;
		}
	}

	private static String name(Node node) {
		// An element with no namespace gives just its local name.
		return (node.getNamespaceURI() == null ? "" : node.getNamespaceURI()) + node.getLocalName(); //$NON-NLS-1$
	}

	private static class Resource implements IServiceResource {
		private final Element element;

		Resource(Element element) {
			this.element = element;
		}

		String text() {
			return element.getTextContent().trim();
		}

		public String getResourceURI() {
			String about = element.getAttributeNS(RDF, "about"); //$NON-NLS-1$
			// getAttributeNS answers an empty string for a missing attribute, hence the length
			// checks; rdf:about takes precedence over rdf:resource.
			if (about.length() > 0) {
				return about;
			}
			String resource = element.getAttributeNS(RDF, "resource"); //$NON-NLS-1$
			return resource.length() > 0 ? resource : null;
		}

		public IServiceResource getProperty(String propertyURI) {
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Only direct children are examined, and the first one with the property's name is
				// returned.
				if (child instanceof Element && propertyURI.equals(name(child))) {
					return new Resource((Element) child);
				}
			}
			return null;
		}
	}

	static Document fetch(String url) throws IOException {
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each fetch uses a new client and shuts down its connection manager in the finally, so no
		// connection outlives the call.
		JazzHttpClient client = new JazzHttpClient();
		HttpResponse response = client.execute(get);
		try {
			// Any status other than 200 fails, with the URL and status line in the message.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(url + " answered " + response.getStatusLine()); //$NON-NLS-1$
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is what lets getNamespaceURI, getLocalName and getAttributeNS
			// return the values that name and the attribute lookups depend on.
			factory.setNamespaceAware(true);
			// These three features stop the parser from reading external general entities,
			// external parameter entities and external DTDs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			InputStream in = response.getEntity().getContent();
			return factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// IOExceptions are rethrown unchanged above; parser configuration and parse errors are
			// wrapped in IOException here.
			throw new IOException(e);
		} finally {
			// The entity is consumed even when parsing failed, and before the connection manager
			// is shut down.
			EntityUtils.consume(response.getEntity());
			client.getConnectionManager().shutdown();
		}
	}
}
