package com.ibm.team.fulltext.common.internal.index;

/**
 * The language texts are indexed in, unless an artifact names its own.
 */
public interface IIndexingLanguage {

	/**
	 * @return an ISO 639 code
	 */
	String getLanguage();
}
