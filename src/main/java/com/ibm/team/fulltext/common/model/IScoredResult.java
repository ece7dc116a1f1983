package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;

/**
 * A search hit: the artifact found and its score, 100000 for the best possible.
 */
public interface IScoredResult {

	URIReference getResult();

	/**
	 * Higher is better; 50000 is half the best possible score.
	 */
	long getScore();

	/**
	 * @return the containers of the artifact found, empty if it has none
	 */
	URIReference[] getContainers();
}
