package com.ibm.team.repository.common;

/**
 * The line delimiter of stored text content, as the client that stored it gave it. Content is
 * stored as it is, so this only describes the bytes.
 */
public enum LineDelimiter {

	/** Binary content, or text whose line ends are not described. */
	LINE_DELIMITER_NONE,

	/** Lines end with a line feed. */
	LINE_DELIMITER_LF,

	/** Lines end with a carriage return. */
	LINE_DELIMITER_CR,

	/** Lines end with a carriage return and a line feed. */
	LINE_DELIMITER_CRLF
}
