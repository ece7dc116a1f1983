package com.ibm.team.process.internal.common.model;

/**
 * An edit of a model as a change of its source: the text from the start offset up to the end
 * offset is replaced by the XML source change.
 */
public class ProcessModelChange {

	private final int fStartOffset;
	private final int fEndOffset;
	private final String fXMLSourceChange;

	/**
	 * Equal start and end offsets make a pure insertion. The offsets are kept as given, without
	 * checks.
	 */
	public ProcessModelChange(int startOffset, int endOffset, String xmlSourceChange) {
		fStartOffset = startOffset;
		fEndOffset = endOffset;
		fXMLSourceChange = xmlSourceChange;
	}

	public int getStartOffset() {
		return fStartOffset;
	}

	public int getEndOffset() {
		return fEndOffset;
	}

	public String getXMLSourceChange() {
		return fXMLSourceChange;
	}
}
