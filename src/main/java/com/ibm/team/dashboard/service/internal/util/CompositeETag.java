package com.ibm.team.dashboard.service.internal.util;

/**
 * The entity tag of a dashboard: the tag of the JPI mappings with the tag of the stored resource,
 * as "mappings:storage". A tag without ':' is a storage tag alone.
 */
public class CompositeETag {

	private final String mappingsETag;
	private final String storageETag;

	public CompositeETag(String mappingsETag, String storageETag) {
		this.mappingsETag = mappingsETag;
		this.storageETag = storageETag;
	}

	public CompositeETag(String value) {
		// A weak prefix is dropped. The first colon splits the tag, so the storage part may hold
		// further colons. For example, W/"m1:s1" gives "m1" and "s1", and "s1" gives null and
		// "s1".
		String text = unquote(value.startsWith("W/") ? value.substring(2) : value); //$NON-NLS-1$
		int colon = text.indexOf(':');
		this.mappingsETag = colon < 0 ? null : quote(text.substring(0, colon));
		this.storageETag = quote(colon < 0 ? text : text.substring(colon + 1));
	}

	public String getMappingsETag() {
		return mappingsETag;
	}

	public String getStorageETag() {
		return storageETag;
	}

	public String getValue() {
		// Parts are unquoted before quoting, so quoted and bare parts both give one pair of
		// quotes. For example, "m1" and s1 give "m1:s1".
		return mappingsETag == null ? quote(unquote(storageETag)) : quote(unquote(mappingsETag) + ':' + unquote(storageETag));
	}

	private static String unquote(String tag) {
		// A lone '"' is shorter than two characters and is kept as is.
		return tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\"") ? tag.substring(1, tag.length() - 1) : tag; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String quote(String tag) {
		return '"' + tag + '"';
	}
}
