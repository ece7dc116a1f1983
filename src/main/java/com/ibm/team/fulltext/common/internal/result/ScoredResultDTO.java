/*
 * Stores a hit's score, its reference and its container references as features of the result
 * package, through eGet and eSet. On request it converts the stored references into URIReference
 * values. Equality and hashing depend only on the result reference. So two hits on the same
 * artifact with different scores or containers count as one in a set.
 */
package com.ibm.team.fulltext.common.internal.result;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.net.URI;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A search hit: the reference found, its score and the references of its containers. Two hits are
 * equal when their references are.
 */
public class ScoredResultDTO extends ModelObjectImpl implements IScoredResult {

	protected ScoredResultDTO(EClass eClass) {
		super(eClass);
	}

	public long getScore() {
		Long score = (Long) eGet(ResultPackage.eINSTANCE.getScoredResultDTO_Score());
		// An unset score reads as 0 instead of failing on unboxing.
		return score == null ? 0 : score.longValue();
	}

	public void setScore(long value) {
		eSet(ResultPackage.eINSTANCE.getScoredResultDTO_Score(), Long.valueOf(value));
	}

	public URIReferenceDTO getResultValue() {
		return (URIReferenceDTO) eGet(ResultPackage.eINSTANCE.getScoredResultDTO_ResultValue());
	}

	public void setResultValue(URIReferenceDTO value) {
		eSet(ResultPackage.eINSTANCE.getScoredResultDTO_ResultValue(), value);
	}

	@SuppressWarnings("unchecked")
	public List<URIReferenceDTO> getContainerValues() {
		return (List<URIReferenceDTO>) eGet(ResultPackage.eINSTANCE.getScoredResultDTO_ContainerValues());
	}

	/**
	 * Each call builds a new URIReference and needs a result value to be set. A null uriVal stays
	 * null; any other value goes through URI.create, which throws IllegalArgumentException on a
	 * malformed string.
	 */
	public URIReference getResult() {
		URIReferenceDTO value = getResultValue();
		return new URIReference(value.getName(), value.getDetails(), value.getTypeVal(), value.getUriVal() == null ? null : URI.create(value.getUriVal()));
	}

	public URIReference[] getContainers() {
		List<URIReferenceDTO> values = getContainerValues();
		URIReference[] containers = new URIReference[values.size()];
		// Same conversion as getResult, in list order; with no containers the array is empty.
		for (int i = 0; i < containers.length; i++) {
			URIReferenceDTO value = values.get(i);
			containers[i] = new URIReference(value.getName(), value.getDetails(), value.getTypeVal(), value.getUriVal() == null ? null : URI.create(value.getUriVal()));
		}
		return containers;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScoredResultDTO)) {
			return false;
		}
		URIReferenceDTO value = getResultValue();
		URIReferenceDTO other = ((ScoredResultDTO) obj).getResultValue();
		// Compares result references by URIReferenceDTO.equals, that is, by type and URI. Two hits
		// with no result reference are equal.
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal references give equal codes, and a missing reference gives 0.
		URIReferenceDTO value = getResultValue();
		return value == null ? 0 : value.hashCode();
	}
}
