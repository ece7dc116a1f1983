package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;

/**
 * Splits an inter-capped word of letters and digits (step EXPAND_CAMELCASE) into its humps:
 * "FeelFullyManager" into "Feel", "Fully", "Manager", "XMLParser" into "XML", "Parser". Expanding,
 * the word itself and its initials ("FFM") are put out first, on the same position as the first
 * hump.
 */
public final class CamelCaseFilter extends SplitTokenFilter {

	private final boolean fExpand;

	public CamelCaseFilter(TokenStream input, boolean expandCamelCaseTokens) {
		super(input);
		fExpand = expandCamelCaseTokens;
	}

	@Override
	protected void splitToken(ArtifactAttribute token) {
		ArtifactToken t = token.toToken();
		List<Integer> starts = t.getTokenizerTypes().contains(TokenizerTypes.EXPAND_CAMELCASE) ? humps(t.term()) : null;
		// Tokens without the step, with anything but letters and digits, or of a single hump pass
		// through unchanged.
		if (starts == null || starts.size() < 2) {
			addToQueue(t);
			return;
		}
		String text = t.term();
		int increment = t.getPositionIncrement();
		if (fExpand) {
			addToQueue(t);
			StringBuilder initials = new StringBuilder();
			for (int start : starts) {
				initials.append(text.charAt(start));
			}
			// The initials span the whole word and stack on its position: FeelFullyManager gives
			// FFM.
			addToQueue(newToken(t, initials.toString(), t.startOffset(), t.endOffset(), 0));
			// The first hump then stacks too: word at increment 1, FFM 0, Feel 0, Fully 1, Manager
			// 1.
			increment = 0;
		}
		for (int i = 0; i < starts.size(); i++) {
			int start = starts.get(i);
			int end = i + 1 < starts.size() ? starts.get(i + 1) : text.length();
			// Offsets are the word's start plus the hump's own; XMLParser starting at 10 gives XML
			// at 10 to 13 and Parser at 13 to 19.
			addToQueue(newToken(t, text.substring(start, end), t.startOffset() + start, t.startOffset() + end, i == 0 ? increment : 1));
		}
	}

	/**
	 * @return the starts of the humps, or null if the text is not letters and digits only
	 */
	private static List<Integer> humps(String text) {
		List<Integer> starts = new ArrayList<Integer>();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isLetterOrDigit(c)) {
				return null;
			}
			if (i == 0) {
				starts.add(0);
			} else if (Character.isUpperCase(c)) {
				char previous = text.charAt(i - 1);
				boolean nextLower = i + 1 < text.length() && Character.isLowerCase(text.charAt(i + 1));
				// An upper-case letter starts a hump after a non-upper one, or when a lower one
				// follows: in XMLParser only P starts one, not M or L.
				if (!Character.isUpperCase(previous) || nextLower) {
					starts.add(i);
				}
			}
		}
		return starts;
	}

	private static ArtifactToken newToken(ArtifactToken t, String text, int start, int end, int increment) {
		ArtifactToken token = new ArtifactToken(text, start, end, t.type(), t.getParent(), t.getTokenizerTypes());
		token.setPositionIncrement(increment);
		return token;
	}
}
