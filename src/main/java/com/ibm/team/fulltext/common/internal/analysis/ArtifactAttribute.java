package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.util.Attribute;

/**
 * The current token of a stream as an artifact token: its text, offsets, type and position
 * increment, with the analysis steps still to apply to it.
 */
public interface ArtifactAttribute extends Attribute {

	/**
	 * The current token's text, read through the stream's term attribute.
	 */
	String term();

	/**
	 * @return a copy of the current token
	 */
	ArtifactToken toToken();

	/**
	 * Makes the token the current one; a token that is not an artifact token gets every step.
	 */
	void setToken(Token token);
}
