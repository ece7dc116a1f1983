package com.ibm.team.fulltext.jdt.internal;

/**
 * A frame of a Java stack trace found in a line: where its method reference starts in the line,
 * where the frame ends, and the method reference itself.
 */
public class StackTraceElement {

	/**
	 * Not java.lang.StackTraceElement: within this package the simple name means this class.
	 */
	private final int fStartPosition;
	private final int fEndPosition;
	private final String fMethodReference;

	public StackTraceElement(int startPosition, int endPosition, String methodReference) {
		fStartPosition = startPosition;
		fEndPosition = endPosition;
		fMethodReference = methodReference;
	}

	public int getStartPosition() {
		return fStartPosition;
	}

	public int getEndPosition() {
		return fEndPosition;
	}

	/**
	 * @return the qualified method, e.g. <code>com.acme.Foo.bar</code>
	 */
	public String getMethodReference() {
		return fMethodReference;
	}

	/**
	 * @return the simple class name and method, e.g. <code>Foo.bar</code>
	 */
	public String getUnqualifiedMethodReference() {
		// For "com.acme.Foo.bar" the last dot is at 12 and the one before it at 8, giving
		// "Foo.bar". With no earlier dot, lastIndexOf gives -1 and the whole reference is kept.
		int method = fMethodReference.lastIndexOf('.');
		return fMethodReference.substring(fMethodReference.lastIndexOf('.', method - 1) + 1);
	}
}
