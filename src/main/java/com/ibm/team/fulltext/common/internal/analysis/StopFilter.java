package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;

import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Drops English stop words (step FILTER_STOP_WORDS) without leaving a gap, so a phrase reads over
 * them. A token stacked on a dropped one takes its place.
 */
public final class StopFilter extends SplitTokenFilter {

	/**
	 * The largest position increment among the stop words dropped since the last kept token.
	 */
	private int fDroppedIncrement;

	public StopFilter(TokenStream input) {
		super(input);
	}

	@Override
	protected void splitToken(ArtifactAttribute token) {
		ArtifactToken t = token.toToken();
		if (t.getTokenizerTypes().contains(TokenizerTypes.FILTER_STOP_WORDS) && StopAnalyzer.ENGLISH_STOP_WORDS_SET.contains(t.term())) {
			// The largest is kept, so a stacked token still gets a step of 1 after a run of
			// dropped words.
			fDroppedIncrement = Math.max(fDroppedIncrement, t.getPositionIncrement());
			return;
		}
		// A token stacked (increment 0) on a dropped word takes over its step; with "the" at 1
		// dropped, it gets 1.
		if (t.getPositionIncrement() == 0) {
			t.setPositionIncrement(fDroppedIncrement);
		}
		fDroppedIncrement = 0;
		addToQueue(t);
	}
}
