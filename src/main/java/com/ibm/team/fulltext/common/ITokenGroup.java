package com.ibm.team.fulltext.common;

import java.util.List;
import java.util.Set;

/**
 * The tokens an analyzer made of a search text, by token type.
 */
public interface ITokenGroup {

	/**
	 * Each type once; TokenGroup keeps them in the order the types first appear among the tokens.
	 */
	Set<String> getTokenTypes();

	/**
	 * @return the text the tokens were made of; their offsets point into it
	 */
	String getText();

	/**
	 * @return all tokens, in the order the analyzer made them
	 */
	List<ArtifactToken> getTokens();
}
