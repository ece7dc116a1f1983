package com.ibm.team.fulltext.common.internal.analysis;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Splits a text into its words of letters and digits, then as the word splitter's options say. A
 * phrase in quotes gives only these words, one after the other, so that it matches the words of
 * an indexed text in order; other text also gives each word joined by other characters, as
 * written.
 */
public final class QuoteAnalyzer extends Analyzer {

	private final WordSpliter.Options fOptions;

	public QuoteAnalyzer(WordSpliter.Options options) {
		fOptions = options;
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// The whole text is read first, because the check for a leading quote needs all of it
		// before the tokenizer reads it again.
		StringBuilder text = new StringBuilder();
		try {
			char[] buffer = new char[1024];
			for (int read; (read = reader.read(buffer)) != -1;) {
				text.append(buffer, 0, read);
			}
		} catch (IOException e) {
			// The IOException is wrapped because tokenStream cannot throw a checked exception.
			throw new IllegalStateException(e);
		}
		SplitLinesTokenizer lines = new SplitLinesTokenizer(new StringReader(text.toString()));
		switch (fOptions.language) {
		// Chinese and Japanese text goes straight to the word splitter and gets no phrase
		// handling.
		case CHINESE:
		case JAPANESE:
			return WordSpliter.newWordSpliter(lines, fOptions);
		default:
			// Only a quote at the very start, after white space, makes a phrase; a quote later in
			// the text does not.
			boolean phrase = text.toString().trim().startsWith("\""); //$NON-NLS-1$
			return WordSpliter.defaultTokenizer(new NonAlphaNumSplitFilter(lines, false, !phrase), fOptions);
		}
	}
}
