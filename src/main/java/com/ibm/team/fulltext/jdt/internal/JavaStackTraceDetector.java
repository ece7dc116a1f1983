package com.ibm.team.fulltext.jdt.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the frames of Java stack traces in a line: <code>at package.Class.method(Source:line)</code>.
 */
public class JavaStackTraceDetector {

	private static final JavaStackTraceDetector fgDefault = new JavaStackTraceDetector();

	/**
	 * Group 1 is the qualified method, e.g. "com.acme.Foo.bar" in "at
	 * com.acme.Foo.bar(Foo.java:12)". It needs at least one dot, and constructors appear as
	 * <init>.
	 */
	private static final Pattern FRAME = Pattern.compile("\\bat\\s+((?:[\\w$]+\\.)+(?:[\\w$]+|<init>|<clinit>))\\s*\\([^()]*\\)"); //$NON-NLS-1$

	public static JavaStackTraceDetector getDefault() {
		return fgDefault;
	}

	/**
	 * @return the frames of the line, in order
	 */
	public Collection<StackTraceElement> getMatches(String line) {
		List<StackTraceElement> matches = new ArrayList<StackTraceElement>();
		Matcher matcher = FRAME.matcher(line);
		while (matcher.find()) {
			// The element spans from the start of the method reference to just past the closing
			// parenthesis.
			matches.add(new StackTraceElement(matcher.start(1), matcher.end(), matcher.group(1)));
		}
		return matches;
	}
}
