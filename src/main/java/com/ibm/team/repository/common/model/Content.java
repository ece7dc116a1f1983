package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of a reference from an item to stored content.
 */
public interface Content extends IContent, EObject {

	/**
	 * These setters describe the stored content the reference points to.
	 */
	void setContentType(String contentType);

	void setCharacterEncoding(String characterEncoding);

	void setContentLength(long contentLength);

	void setChecksum(String checksum);
}
