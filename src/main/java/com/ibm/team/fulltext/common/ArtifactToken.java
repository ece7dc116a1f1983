package com.ibm.team.fulltext.common;

import java.util.EnumSet;

import org.apache.lucene.analysis.Token;

/**
 * A token that names the analysis steps still to be applied to it, and the token it was split
 * from, if any. Without a set of steps, no step touches it.
 */
public class ArtifactToken extends Token {

	private final EnumSet<TokenizerTypes> fTokenizerTypes;
	private final ArtifactToken fParent;

	public ArtifactToken(String text, int start, int end, String type) {
		this(text, start, end, type, null, EnumSet.noneOf(TokenizerTypes.class));
	}

	public ArtifactToken(String text, int start, int end, String type, ArtifactToken parent) {
		this(text, start, end, type, parent, EnumSet.noneOf(TokenizerTypes.class));
	}

	public ArtifactToken(String text, int start, int end, String type, EnumSet<TokenizerTypes> tokenizerTypes) {
		this(text, start, end, type, null, tokenizerTypes);
	}

	public ArtifactToken(String text, int start, int end, String type, ArtifactToken parent, EnumSet<TokenizerTypes> tokenizerTypes) {
		super(text, start, end, type);
		fParent = parent;
		// Copied so later changes to the caller's set do not reach this token; copying an EnumSet
		// works even when it is empty.
		fTokenizerTypes = EnumSet.copyOf(tokenizerTypes);
	}

	/**
	 * The token's own set is returned, so changing it changes the steps of this token.
	 */
	public EnumSet<TokenizerTypes> getTokenizerTypes() {
		return fTokenizerTypes;
	}

	public ArtifactToken getParent() {
		return fParent;
	}
}
