/*
 * Describes stored content that an item points to: content id, content type, character encoding,
 * lengths, checksum and line delimiter, all kept as EMF features. The content id goes through the
 * package's named accessor. The other values are found by name on the object's own eClass(), so
 * they depend on that class having features with those names.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.LineDelimiter;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A reference from an item to stored content.
 */
public class ContentImpl extends ModelObjectImpl implements Content {

	public ContentImpl(EClass eClass) {
		super(eClass);
	}

	public UUID getContentId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getContent_ContentId());
	}

	public String getContentType() {
		return (String) eGet(eClass().getEStructuralFeature("contentType")); //$NON-NLS-1$
	}

	public String getCharacterEncoding() {
		return (String) eGet(eClass().getEStructuralFeature("characterEncoding")); //$NON-NLS-1$
	}

	/**
	 * Unboxes the Long stored under rawLength. If that feature holds null, the unboxing throws
	 * NullPointerException.
	 */
	public long getRawLength() {
		return ((Long) eGet(eClass().getEStructuralFeature("rawLength"))).longValue(); //$NON-NLS-1$
	}

	public LineDelimiter getLineDelimiter() {
		// The delimiter is stored as the name of its enum constant. Null maps to
		// LINE_DELIMITER_NONE, and a name with no matching constant makes valueOf throw
		// IllegalArgumentException.
		String name = (String) eGet(eClass().getEStructuralFeature("lineDelimiter")); //$NON-NLS-1$
		return name == null ? LineDelimiter.LINE_DELIMITER_NONE : LineDelimiter.valueOf(name);
	}

	public void setContentType(String contentType) {
		eSet(eClass().getEStructuralFeature("contentType"), contentType); //$NON-NLS-1$
	}

	public void setCharacterEncoding(String characterEncoding) {
		eSet(eClass().getEStructuralFeature("characterEncoding"), characterEncoding); //$NON-NLS-1$
	}

	public void setContentLength(long contentLength) {
		eSet(eClass().getEStructuralFeature("contentLength"), Long.valueOf(contentLength)); //$NON-NLS-1$
	}

	public void setChecksum(String checksum) {
		eSet(eClass().getEStructuralFeature("checksum"), checksum); //$NON-NLS-1$
	}
}
