package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;

import java.util.EnumSet;

import org.apache.lucene.analysis.TokenStream;

/**
 * Splits a token at white space into words (step SPLIT_WHITESPACE), and a word into its runs of
 * letters and digits (step SPLIT_NON_ALPHANUM). A word so split is put out whole, then its parts,
 * the first on the word's position and the others after it; each character of a script written
 * without spaces is a part of its own. Wildcard aware, '?' and '*' count as letters. Without keepWhole only the parts are put out, one after the other.
 */
public final class NonAlphaNumSplitFilter extends SplitTokenFilter {

	private final boolean fWildcardAware;
	private final boolean fKeepWhole;

	public NonAlphaNumSplitFilter(TokenStream input, boolean wildcardAware) {
		this(input, wildcardAware, true);
	}

	public NonAlphaNumSplitFilter(TokenStream input, boolean wildcardAware, boolean keepWhole) {
		super(input);
		fWildcardAware = wildcardAware;
		fKeepWhole = keepWhole;
	}

	@Override
	protected void splitToken(ArtifactAttribute token) {
		ArtifactToken t = token.toToken();
		EnumSet<TokenizerTypes> types = t.getTokenizerTypes();
		// Without either step the token passes through unchanged.
		if (!types.contains(TokenizerTypes.SPLIT_WHITESPACE) && !types.contains(TokenizerTypes.SPLIT_NON_ALPHANUM)) {
			addToQueue(t);
			return;
		}
		String text = t.term();
		// Carried from word to word: the first word takes the token's increment, later ones
		// whatever addWord returns.
		int increment = t.getPositionIncrement();
		int i = 0;
		while (i < text.length()) {
			int start = i;
			if (types.contains(TokenizerTypes.SPLIT_WHITESPACE)) {
				while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
					start++;
				}
				i = start;
				while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
					i++;
				}
			} else {
				// Without SPLIT_WHITESPACE the whole term is one word, white space included.
				i = text.length();
			}
			if (start < i) {
				increment = addWord(t, text.substring(start, i), t.startOffset() + start, increment);
			}
		}
	}

	/**
	 * @return the position increment of the next word
	 */
	private int addWord(ArtifactToken t, String word, int offset, int increment) {
		if (!t.getTokenizerTypes().contains(TokenizerTypes.SPLIT_NON_ALPHANUM)) {
			addToQueue(newToken(t, word, offset, increment));
			return 1;
		}
		int partIncrement = increment;
		boolean whole = true;
		for (int i = 0; i < word.length();) {
			int start = i;
			while (start < word.length() && !isWordChar(word.codePointAt(start))) {
				start += Character.charCount(word.codePointAt(start));
			}
			i = start;
			// A character that is a word of its own ends a run and is a part alone: ab日本 gives ab,
			// 日, 本.
			if (i < word.length() && isSingle(word.codePointAt(i))) {
				i += Character.charCount(word.codePointAt(i));
			} else {
				while (i < word.length() && isWordChar(word.codePointAt(i)) && !isSingle(word.codePointAt(i))) {
					i += Character.charCount(word.codePointAt(i));
				}
			}
			// Only non-word characters are left, so trailing punctuation yields no empty part.
			if (start == i) {
				break;
			}
			// The whole word goes out only when the parts do not cover it: foo.bar gives foo.bar,
			// then foo at increment 0, then bar at 1.
			if (whole && fKeepWhole && (start > 0 || i < word.length())) {
				addToQueue(newToken(t, word, offset, increment));
				partIncrement = 0;
			}
			whole = false;
			addToQueue(newToken(t, word.substring(start, i), offset + start, partIncrement));
			partIncrement = 1;
		}
		// A word with no word characters puts out nothing, so its increment passes on to the next
		// word.
		return whole ? increment : 1;
	}

	private boolean isWordChar(int c) {
		// Wildcard aware, foo*bar stays one part, so a query term keeps its wildcard.
		return Character.isLetterOrDigit(c) || isSingle(c) || (fWildcardAware && (c == '?' || c == '*'));
	}

	/**
	 * @return whether the character is a word of its own: a character of a script written without
	 *         spaces (Chinese, Japanese, Thai), or a numeric or other symbol such as a circled digit
	 */
	private static boolean isSingle(int c) {
		Character.UnicodeScript script = Character.UnicodeScript.of(c);
		int type = Character.getType(c);
		return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
				|| script == Character.UnicodeScript.THAI || type == Character.OTHER_NUMBER || type == Character.LETTER_NUMBER || type == Character.OTHER_SYMBOL;
	}

	private static ArtifactToken newToken(ArtifactToken t, String text, int offset, int increment) {
		// The end is the offset plus the part's length, which matches the source only while the
		// term has the source's length.
		ArtifactToken token = new ArtifactToken(text, offset, offset + text.length(), t.type(), t.getParent(), t.getTokenizerTypes());
		token.setPositionIncrement(increment);
		return token;
	}
}
