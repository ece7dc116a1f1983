/*
 * Replaces the text of a token that carries this step with its stem, looked up through the
 * per-thread stem cache. Exactly one token is queued for each input token.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;
import com.ibm.team.fulltext.common.internal.query.PorterStemmingCache;

import org.apache.lucene.analysis.TokenStream;
import org.tartarus.snowball.SnowballProgram;

/**
 * Stems tokens (step PORTER_STEM_WORDS) with a Snowball stemmer; tokens with wildcards stay.
 */
public class PorterStemFilter extends SplitTokenFilter {

	private final SnowballProgram fStemmer;

	public PorterStemFilter(TokenStream input, SnowballProgram stemmer) {
		super(input);
		fStemmer = stemmer;
	}

	@Override
	protected final void splitToken(ArtifactAttribute token) {
		ArtifactToken t = token.toToken();
		String term = t.term();
		// Stemming a term with '*' or '?' could alter the pattern it matches, so such terms skip
		// the stemmer.
		if (t.getTokenizerTypes().contains(TokenizerTypes.PORTER_STEM_WORDS) && term.indexOf('*') < 0 && term.indexOf('?') < 0) {
			t.setEmpty().append(PorterStemmingCache.stem(term, fStemmer));
		}
		// Queued whether stemmed or not, because the base filter drops any token for which nothing
		// is queued.
		addToQueue(t);
	}
}
