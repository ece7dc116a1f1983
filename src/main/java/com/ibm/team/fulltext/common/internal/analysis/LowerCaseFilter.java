/*
 * Lower-cases the term of each token that carries the LOWERCASE_TOKENS step and passes every token
 * on, changed or not, in order.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;

import java.util.Locale;

import org.apache.lucene.analysis.TokenStream;

/**
 * Puts tokens in lower case (step LOWERCASE_TOKENS).
 */
public final class LowerCaseFilter extends SplitTokenFilter {

	public LowerCaseFilter(TokenStream input) {
		super(input);
	}

	@Override
	protected void splitToken(ArtifactAttribute token) {
		ArtifactToken t = token.toToken();
		if (t.getTokenizerTypes().contains(TokenizerTypes.LOWERCASE_TOKENS)) {
			// The English locale keeps the mapping the same whatever the default locale is.
			String lowerCase = t.term().toLowerCase(Locale.ENGLISH);
			t.setEmpty().append(lowerCase);
		}
		addToQueue(t);
	}
}
