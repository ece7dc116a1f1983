/*
 * Holds four strings, name, details, type and URI, as features of the result package. They are
 * read and written through eGet and eSet with the package's attribute objects. Equality and
 * hashing use only type and URI, so name and details never decide whether two references match.
 */
package com.ibm.team.fulltext.common.internal.result;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A reference to an artifact as a search result carries it. Two references are equal when their
 * type and URI are, so hits on one artifact merge.
 */
public class URIReferenceDTO extends ModelObjectImpl {

	protected URIReferenceDTO(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(ResultPackage.eINSTANCE.getURIReferenceDTO_Name());
	}

	public void setName(String value) {
		eSet(ResultPackage.eINSTANCE.getURIReferenceDTO_Name(), value);
	}

	public String getDetails() {
		return (String) eGet(ResultPackage.eINSTANCE.getURIReferenceDTO_Details());
	}

	public void setDetails(String value) {
		eSet(ResultPackage.eINSTANCE.getURIReferenceDTO_Details(), value);
	}

	public String getTypeVal() {
		return (String) eGet(ResultPackage.eINSTANCE.getURIReferenceDTO_TypeVal());
	}

	public void setTypeVal(String value) {
		eSet(ResultPackage.eINSTANCE.getURIReferenceDTO_TypeVal(), value);
	}

	public String getUriVal() {
		return (String) eGet(ResultPackage.eINSTANCE.getURIReferenceDTO_UriVal());
	}

	public void setUriVal(String value) {
		eSet(ResultPackage.eINSTANCE.getURIReferenceDTO_UriVal(), value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URIReferenceDTO)) {
			return false;
		}
		URIReferenceDTO other = (URIReferenceDTO) obj;
		// Compared field by field. For example, a reference with a null URI equals only another
		// with a null URI and the same type.
		return same(getTypeVal(), other.getTypeVal()) && same(getUriVal(), other.getUriVal());
	}

	/**
	 * Null is equal only to null; otherwise String.equals decides.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		String type = getTypeVal();
		String uri = getUriVal();
		// Combines the two hashes as type*31 + uri, with null counted as 0; both null gives 0. Int
		// overflow just wraps, and because equals uses the same two fields, equal references hash
		// alike.
		return (type == null ? 0 : type.hashCode()) * 31 + (uri == null ? 0 : uri.hashCode());
	}
}
