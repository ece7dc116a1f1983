package com.ibm.team.process.internal.common.model.settings;

import org.w3c.dom.Element;

/**
 * The configuration of an iteration in a process specification: its element, where that
 * element stands in the source, and the element it is in (a development line or the iteration
 * above).
 */
public class IterationConfiguration extends ProcessConfigurationElement {

	private final ProcessConfigurationElement fParent;
	private final int fStartOffset;
	private final int fEndOffset;

	/**
	 * The offsets are kept as given. The specification model passes the start of the start tag and
	 * the end of the whole element.
	 */
	public IterationConfiguration(Element element, ProcessConfigurationElement parent, int startOffset, int endOffset) {
		super(element);
		fParent = parent;
		fStartOffset = startOffset;
		fEndOffset = endOffset;
	}

	public int getStartOffset() {
		return fStartOffset;
	}

	public int getEndOffset() {
		return fEndOffset;
	}

	public ProcessConfigurationElement getParentElement() {
		return fParent;
	}

	/**
	 * This widens the protected getter to public, so a model in another package can import the
	 * element.
	 */
	public Element getElement() {
		return super.getElement();
	}
}
