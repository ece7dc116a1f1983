package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The URLs a server's root services document (RDF/XML) names, read once per document.
 */
public class RootServicesUtil {

    private static final String JFS_NAMESPACE = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

    private static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

    /**
     * There is one instance per URL for the life of the JVM, and a held document is never fetched
     * again.
     */
    private static final Map<String, RootServicesUtil> INSTANCES = new ConcurrentHashMap<String, RootServicesUtil>();

    /**
     * One client serves all fetches and is never shut down; only each response's body is released.
     */
    private static final JazzHttpClient CLIENT = new JazzHttpClient();

    private final Document document;

    private final String url;

    private RootServicesUtil(Document document, String url) {
        this.document = document;
        this.url = url;
    }

    /**
     * The root services document at the URL, fetched at the first call.
     *
     * @throws UncheckedIOException if it cannot be read
     */
    public static RootServicesUtil instance(String rootServicesUrl) {
        // The get and the put are separate steps, so two first calls for one URL may both fetch.
        // The last put wins.
        RootServicesUtil instance = INSTANCES.get(rootServicesUrl);
        if (instance == null) {
            // A failed fetch throws before the put, so nothing is cached and the next call tries
            // again.
            instance = new RootServicesUtil(fetch(rootServicesUrl), rootServicesUrl);
            INSTANCES.put(rootServicesUrl, instance);
        }
        return instance;
    }

    private static Document fetch(String url) {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            HttpResponse response = CLIENT.execute(get);
            try {
                // Anything but 200 fails, and the message names the URL and the status line.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException(String.format("The root services \"%s\" answered %s", url, response.getStatusLine())); //$NON-NLS-1$
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness is required for getElementsByTagNameNS and getAttributeNS.
                factory.setNamespaceAware(true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
                // External entities, DTDs and XIncludes are not loaded.
                factory.setXIncludeAware(false);
                InputStream in = response.getEntity().getContent();
                return factory.newDocumentBuilder().parse(in);
            } finally {
                // This releases the body on success and failure alike, while the shared client
                // stays open.
                EntityUtils.consume(response.getEntity());
            }
        } catch (IOException e) {
            // Callers get an unchecked exception. IOExceptions keep their own message, and other
            // failures are wrapped with one that names the URL.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new UncheckedIOException(new IOException(String.format("The root services \"%s\" cannot be read: %s", url, e.getMessage()), e)); //$NON-NLS-1$
        }
    }

    /**
     * The rdf:resource, or else the text, of the first jfs element of the name; null if none.
     */
    private String get(String name) {
        return getService(JFS_NAMESPACE, name);
    }

    /**
     * The rdf:resource, or else the text, of the first element of the namespace and name; null if none.
     */
    public synchronized String getService(String namespace, String name) {
        NodeList nodes = document.getElementsByTagNameNS(namespace, name);
        if (nodes.getLength() == 0) {
            return null;
        }
        Element element = (Element) nodes.item(0);
        String resource = element.getAttributeNS(RDF_NAMESPACE, "resource"); //$NON-NLS-1$
        // The rdf:resource attribute wins; an element with neither gives an empty string, not
        // null. <jfs:storage rdf:resource="u"/> gives u, and <jfs:oauthDomain> d
        // </jfs:oauthDomain> gives d.
        return resource.length() > 0 ? resource : element.getTextContent().trim();
    }

    /**
     * The URL of the root services document.
     */
    public String getUrl() {
        return url;
    }

    public String getOauthRequestTokenUrl() {
        return get("oauthRequestTokenUrl"); //$NON-NLS-1$
    }

    public String getOauthUserAuthorizationUrl() {
        return get("oauthUserAuthorizationUrl"); //$NON-NLS-1$
    }

    public String getOauthAccessTokenUrl() {
        return get("oauthAccessTokenUrl"); //$NON-NLS-1$
    }

    public String getOauthRequestConsumerKeyUrl() {
        return get("oauthRequestConsumerKeyUrl"); //$NON-NLS-1$
    }

    public String getOauthDomain() {
        return get("oauthDomain"); //$NON-NLS-1$
    }

    /**
     * The URL of the server's project-areas feed.
     */
    public String getProjectAreasService() {
        // This element lives in the process namespace rather than the jfs one, hence getService
        // and not get.
        return getService("http://galbenia.net/xmlns/prod/jazz/process/0.6/", "projectAreas"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getCheckAuthUrl() {
        return get("checkAuthUrl"); //$NON-NLS-1$
    }

    public String getStorageService() {
        return get("storage"); //$NON-NLS-1$
    }
}
