/*
 * Enumerates six tokenizer step kinds, from splitting to Porter stemming.
 */
package com.ibm.team.fulltext.common;

public enum TokenizerTypes {
	SPLIT_WHITESPACE,
	SPLIT_NON_ALPHANUM,
	EXPAND_CAMELCASE,
	LOWERCASE_TOKENS,
	FILTER_STOP_WORDS,
	PORTER_STEM_WORDS
}
