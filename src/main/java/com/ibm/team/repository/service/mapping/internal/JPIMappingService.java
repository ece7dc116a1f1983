/*
 * Parses the mapping property once, in activate, into two one-to-one prefix maps: JPI to URL and
 * URL to JPI. After that, each lookup picks the longest matching prefix and replaces it. Parsing
 * fills local maps and publishes them only at the end, so a property that fails to parse leaves
 * the earlier maps in place.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IUrlAliasMappingService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL mappings of a renamed server, read at start from the configuration property
 * {@value #JPI_MAPPINGS}: pairs <code>jpiPrefix=urlPrefix</code> separated by commas or white
 * space, for example <code>https://old:9443/jts=https://new.example.com/jts</code>. Without
 * the property there are no mappings.
 */
public class JPIMappingService extends AbstractService implements IJPIMappingService, IUrlAliasMappingService {

	static final String JPI_MAPPINGS = "jpiMappings"; //$NON-NLS-1$

	/**
	 * These maps are volatile and replaced whole rather than changed, so each lookup sees either
	 * the old mappings or the new ones. Both start empty until activate has run.
	 */
	private volatile Map<String, String> jpiToUrlPrefixes = Collections.emptyMap();
	private volatile Map<String, String> urlToJpiPrefixes = Collections.emptyMap();

	/**
	 * @throws IllegalArgumentException if a pair has no '=' or an empty side, or a prefix is
	 *             mapped twice
	 */
	@Override
	protected void activate() {
		// The maps keep the property's order, which the log line shows. Lookups do not depend on
		// that order, because two different prefixes of the same length cannot both match one
		// value.
		Map<String, String> jpiToUrl = new LinkedHashMap<String, String>();
		Map<String, String> urlToJpi = new LinkedHashMap<String, String>();
		String value = getStringConfigProperty(JPI_MAPPINGS);
		if (value != null) {
			// Trimming first stops leading white space from yielding an empty first pair. The
			// empty check still covers a blank property, which splits into one empty string.
			for (String pair : value.trim().split("[,\\s]+")) { //$NON-NLS-1$
				if (pair.length() == 0) {
					continue;
				}
				int separator = pair.indexOf('=');
				// Rejects a pair with no '=' (index -1), one starting with '=' (index 0) and one
				// ending with '='. Only the first '=' separates, so "a=b=c" maps "a" to "b=c".
				if (separator <= 0 || separator == pair.length() - 1) {
					throw new IllegalArgumentException(NLS.bind("The URL mapping \"{0}\" is not of the form jpiPrefix=urlPrefix", pair)); //$NON-NLS-1$
				}
				String jpiPrefix = pair.substring(0, separator);
				String urlPrefix = pair.substring(separator + 1);
				// A key already present in either map is an error, which keeps both directions
				// one-to-one. Because the check short-circuits, the second put is skipped once the
				// first has failed.
				if (jpiToUrl.put(jpiPrefix, urlPrefix) != null || urlToJpi.put(urlPrefix, jpiPrefix) != null) {
					throw new IllegalArgumentException(NLS.bind("The URL mapping \"{0}\" maps a prefix that is mapped already", pair)); //$NON-NLS-1$
				}
			}
		}
		// The new maps are published only after every pair has parsed.
		jpiToUrlPrefixes = jpiToUrl;
		urlToJpiPrefixes = urlToJpi;
		if (!jpiToUrl.isEmpty()) {
			getLog().info(NLS.bind("URL mappings: {0}", jpiToUrl)); //$NON-NLS-1$
		}
	}

	public boolean hasMappings() {
		return !jpiToUrlPrefixes.isEmpty();
	}

	public String getMappingsEtag() {
		// The same mappings give the same hash, and so the same tag. The tag is wrapped in double
		// quotes as an HTTP entity tag.
		return "\"" + Integer.toHexString(jpiToUrlPrefixes.hashCode()) + '"'; //$NON-NLS-1$
	}

	public String jpiToUrl(String jpi) {
		return map(jpi, jpiToUrlPrefixes);
	}

	public String urlToJpi(String url) {
		return map(url, urlToJpiPrefixes);
	}

	public String getMappedUrlAlias(String url) {
		// The URL alias is the JPI the URL maps back to.
		return urlToJpi(url);
	}

	private static String map(String value, Map<String, String> prefixes) {
		// A null value is returned unchanged, without a lookup.
		if (value == null) {
			return null;
		}
		String longest = null;
		for (String prefix : prefixes.keySet()) {
			if (value.startsWith(prefix) && (longest == null || prefix.length() > longest.length())) {
				longest = prefix;
			}
		}
		if (longest == null) {
			// A value that no prefix matches is returned as it is.
			return value;
		}
		return prefixes.get(longest) + value.substring(longest.length());
	}
}
