package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.emf.ecore.EObject;

/**
 * The location of a repository resource.
 */
public class Location {

	/**
	 * Paths are relative with no leading slash, so joining them to a repository URI adds exactly
	 * one slash.
	 */
	private static final String CONTENT_PATH = "resource/content/"; //$NON-NLS-1$
	private static final String ITEM_PATH = "resource/itemOid/"; //$NON-NLS-1$
	private static final String NAME_PATH = "resource/itemName/"; //$NON-NLS-1$

	private final URI uri;

	private Location(URI uri) {
		this.uri = uri;
	}

	public static Location location(URI uri) {
		// Null is rejected here, so the other methods never see a null uri.
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		return new Location(uri);
	}

	public static Location contentLocation(IContent content, String repositoryUri) {
		String path = CONTENT_PATH + content.getContentId().getUuidValue();
		if (repositoryUri != null) {
			// A slash is added only when the repository URI lacks one, so "…/ccm/" and "…/ccm"
			// give the same location.
			path = repositoryUri + (repositoryUri.endsWith("/") ? "" : "/") + path; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// URI.create throws IllegalArgumentException when the joined text is not valid URI syntax.
		return new Location(URI.create(path));
	}

	/**
	 * The location of an item by its id: resource/itemOid/&lt;type&gt;/&lt;item id&gt;, under the
	 * repository's URI if one is given.
	 */
	public static Location itemLocation(IItemHandle item, String repositoryUri) {
		return under(repositoryUri, ITEM_PATH + ItemUtil.typeToName(item.getItemType()) + '/' + item.getItemId().getUuidValue());
	}

	/**
	 * The location of an item by the value of its class's id attribute:
	 * resource/itemName/&lt;type&gt;/&lt;value&gt;, under the repository's URI if one is given.
	 */
	public static Location namedLocation(IItem item, String repositoryUri) {
		EObject object = (EObject) item;
		Object id = object.eGet(object.eClass().getEIDAttribute());
		// URLEncoder writes spaces as "+", and these become "%20" in a path, so "a b" becomes
		// "a%20b". A "/" becomes "%2F", so the value stays one segment.
		return under(repositoryUri, NAME_PATH + ItemUtil.typeToName(item.getItemType()) + '/' + URLEncoder.encode(String.valueOf(id), StandardCharsets.UTF_8).replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Location under(String repositoryUri, String path) {
		if (repositoryUri != null) {
			path = repositoryUri + (repositoryUri.endsWith("/") ? "" : "/") + path; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return new Location(URI.create(path));
	}

	/**
	 * A new content reference to the content this location names (…/resource/content/&lt;content id&gt;),
	 * to be completed with its type, length and checksum.
	 */
	public Object getContent() {
		String path = uri.getPath();
		EObject content = RepositoryFactory.eINSTANCE.create(RepositoryPackage.eINSTANCE.getContent());
		content.eSet(RepositoryPackage.eINSTANCE.getContent_ContentId(),
				UUID.valueOf(path.substring(path.lastIndexOf(CONTENT_PATH) + CONTENT_PATH.length())));
		return content;
	}

	/**
	 * The location without scheme and host, so it does not depend on the name the server was
	 * reached by.
	 */
	public URI toRelativeUri() {
		try {
			// getPath is decoded, and this constructor quotes illegal characters again, so a "%20"
			// survives the round trip.
			return new URI(null, null, uri.getPath(), uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			// URISyntaxException becomes unchecked so callers need no handler.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
