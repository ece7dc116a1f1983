package com.ibm.team.process.common;

import com.ibm.team.repository.common.IContent;

/**
 * The description of a process area or definition: a summary, and details kept as content.
 */
public interface IDescription {

	String getSummary();

	void setSummary(String value);

	/**
	 * The longer text is kept as content rather than as a string.
	 */
	IContent getDetails();

	void setDetails(IContent value);
}
