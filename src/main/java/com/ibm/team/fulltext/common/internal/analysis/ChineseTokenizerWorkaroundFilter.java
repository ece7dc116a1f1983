package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;

import org.apache.lucene.analysis.TokenStream;

/**
 * Joins the halves of a character outside the basic plane (such as the CJK extension B
 * ideographs), which the Chinese tokenizer puts out as two tokens, into one token.
 */
public final class ChineseTokenizerWorkaroundFilter extends SplitTokenFilter {

	/**
	 * A high-surrogate token held back until the next token shows whether its low half follows.
	 */
	private ArtifactToken fHighSurrogate;

	public ChineseTokenizerWorkaroundFilter(TokenStream input) {
		super(input);
	}

	@Override
	protected void splitToken(ArtifactAttribute token) {
		ArtifactToken t = token.toToken();
		String term = t.term();
		if (fHighSurrogate != null) {
			ArtifactToken high = fHighSurrogate;
			fHighSurrogate = null;
			// The joined token runs from the high half's start to the low half's end, with the
			// high half's increment, type, parent and steps.
			if (term.length() == 1 && Character.isLowSurrogate(term.charAt(0))) {
				ArtifactToken joined = new ArtifactToken(high.term() + term, high.startOffset(), t.endOffset(), high.type(), high.getParent(), high.getTokenizerTypes());
				joined.setPositionIncrement(high.getPositionIncrement());
				addToQueue(joined);
				return;
			}
			// With no low half after it, the held token goes out alone, ahead of this one.
			addToQueue(high);
		}
		if (term.length() == 1 && Character.isHighSurrogate(term.charAt(0))) {
			fHighSurrogate = t;
		} else {
			addToQueue(t);
		}
	}
}
