/*
 * Drains the whole reader into memory on the first call, then walks the text one line at a time.
 * Each call returns the next non-blank line as a token, with its offsets corrected against the
 * reader. reset clears the buffered text and position, so the next reader is read afresh.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;

/**
 * Makes a token of each line of the text that is not blank, with every analysis step.
 */
public final class SplitLinesTokenizer extends Tokenizer {

	private final ArtifactAttributeImpl fArtifactAtt = ArtifactAttributeImpl.addAttributeToStream(this);
	private String fText;
	private int fPosition;

	public SplitLinesTokenizer(Reader reader) {
		super(reader);
	}

	@Override
	public boolean incrementToken() throws IOException {
		// fText is null only before the first call after construction or reset, so the reader is
		// drained once.
		if (fText == null) {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			for (int read; (read = input.read(buffer)) != -1;) {
				text.append(buffer, 0, read);
			}
			fText = text.toString();
		}
		while (fPosition < fText.length()) {
			int start = fPosition;
			int end = start;
			while (end < fText.length() && fText.charAt(end) != '\n' && fText.charAt(end) != '\r') {
				end++;
			}
			// Skips one break character. For a "\r\n" pair the '\n' then yields an empty line,
			// which the blank check drops.
			fPosition = end + 1;
			String line = fText.substring(start, end);
			// A kept line keeps its own leading and trailing spaces, and its offsets cover them.
			if (line.trim().length() > 0) {
				clearAttributes();
				fArtifactAtt.setToken(new org.apache.lucene.analysis.Token(line, correctOffset(start), correctOffset(end), "word")); //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	@Override
	public void reset(Reader reader) throws IOException {
		super.reset(reader);
		fText = null;
		fPosition = 0;
	}
}
