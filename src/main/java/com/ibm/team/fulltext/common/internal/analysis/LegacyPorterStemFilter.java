package com.ibm.team.fulltext.common.internal.analysis;

import org.apache.lucene.analysis.TokenStream;
import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Stems tokens with the original Porter algorithm, whatever the language.
 */
public final class LegacyPorterStemFilter extends PorterStemFilter {

	public LegacyPorterStemFilter(TokenStream input) {
		// Each filter gets its own stemmer, since a Snowball stemmer holds the word it is working
		// on.
		super(input, new PorterStemmer());
	}
}
