package net.galbenia.ensemble.catalog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The catalog of the gadgets the server offers, in one locale, as RDF/XML: built once, and
 * again only if the public URL of the web app changes.
 */
public class GadgetCatalogDescriptor {

	private static final String BUNDLE_NAME = "net.galbenia.ensemble.catalog.messages"; //$NON-NLS-1$

	private final Locale locale;
	private String frontsideUrl;
	private String content;
	private String etag;

	public GadgetCatalogDescriptor(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Whether the catalog was built, so it has an ETag.
	 */
	public synchronized boolean isInitalized() {
		// This stays false until getContent has run once, and the ETag is null until then.
		return content != null;
	}

	public synchronized String getETag() {
		return etag;
	}

	/**
	 * The catalog, whose URIs start with the public URL of the web app.
	 */
	public synchronized String getContent(String frontsideUrl) {
		// The catalog is rebuilt on first use or when the public URL differs from the last one. A
		// null frontsideUrl throws NullPointerException.
		if (content == null || !frontsideUrl.equals(this.frontsideUrl)) {
			String title = ResourceBundle.getBundle(BUNDLE_NAME, locale).getString("GadgetCatalog.title"); //$NON-NLS-1$
			content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n") //$NON-NLS-1$
					.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\">\n") //$NON-NLS-1$
					.append("  <rdf:Description rdf:about=\"").append(escape(frontsideUrl)).append("/gadgets/catalog\">\n") //$NON-NLS-1$ //$NON-NLS-2$
					.append("    <dcterms:title xml:lang=\"").append(locale.toLanguageTag()).append("\">").append(escape(title)).append("</dcterms:title>\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append("  </rdf:Description>\n</rdf:RDF>\n").toString(); //$NON-NLS-1$
			this.frontsideUrl = frontsideUrl;
			// The ETag is the quoted, unpadded base64url SHA-256 of the content, so it changes
			// whenever the text does. 32 digest bytes give 43 characters, 45 with the quotes.
			etag = '"' + digest(content) + '"';
		}
		return content;
	}

	private static String escape(String text) {
		// '&' is replaced first, so the '&' of the entities added after it is not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	private static String digest(String text) {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
