package com.ibm.team.fulltext.common;

import java.io.IOException;

import org.apache.lucene.analysis.Token;

/**
 * Splits one line of text, handed in as a token, into tokens.
 */
public interface ILineTokenizer {

	/**
	 * Starts on a new line; the tokens of an earlier line not yet read are dropped.
	 */
	void tokenize(Token lineToken) throws IOException;

	/**
	 * @return the next token of the line, or null at its end
	 */
	Token next() throws IOException;
}
