package com.ibm.team.process.internal.common.util;

import java.util.Arrays;

/**
 * A path in a process configuration, such as an operation and its actions, or a development
 * line and its iterations. Its text form joins the segments with "~#_~#".
 */
public class ConfigurationPath {

	public static final String SEPARATOR = "~#_~#"; //$NON-NLS-1$

	private final String[] fSegments;

	public ConfigurationPath(String path) {
		// The separator holds no regex metacharacters, so split matches it literally. The -1 limit
		// keeps trailing empty segments: "a~#_~#" gives "a" and "".
		this(path.split(SEPARATOR, -1));
	}

	private ConfigurationPath(String[] segments) {
		fSegments = segments;
	}

	/**
	 * @return a new path, this one followed by the segment
	 */
	public ConfigurationPath append(String segment) {
		String[] segments = Arrays.copyOf(fSegments, fSegments.length + 1);
		segments[fSegments.length] = segment;
		return new ConfigurationPath(segments);
	}

	public String[] getSegments() {
		// Returns a copy, so callers cannot change this path's segments.
		return fSegments.clone();
	}

	public String toString() {
		return String.join(SEPARATOR, fSegments);
	}
}
