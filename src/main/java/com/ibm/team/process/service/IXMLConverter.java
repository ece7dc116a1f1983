package com.ibm.team.process.service;

/**
 * Converts the content of a configuration (configuration data, an operation behavior entry)
 * between the XML a process specification holds and the form a client edits. Contributed
 * through the converter extension points of the process service.
 */
public interface IXMLConverter {

	/**
	 * Paired with convertFromXml: one text in, one text out, with no checked exceptions declared.
	 */
	String convertToXml(String content);

	String convertFromXml(String xml);
}
