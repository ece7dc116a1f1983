/*
 * Defines the result model in code: the constructor creates two classes with their attributes and
 * references, then registers the package under its namespace URI. The getters hand out those
 * feature objects, and the DTO accessors pass them to eGet and eSet. Each DTO therefore reads and
 * writes its values through this single instance.
 */
package com.ibm.team.fulltext.common.internal.result;

import com.ibm.team.repository.common.model.ModelPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The full-text result model package, built in code: a reference to an artifact, and a scored
 * hit with the references of its containers.
 */
public class ResultPackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.fulltext.result"; //$NON-NLS-1$

	/**
	 * Built at class initialization, and the constructor registers it, so loading this class is
	 * enough to make the package findable by eNS_URI.
	 */
	public static final ResultPackage eINSTANCE = new ResultPackage();

	private final EClass uriReferenceDTO;
	private final EAttribute uriReferenceDTOName;
	private final EAttribute uriReferenceDTODetails;
	private final EAttribute uriReferenceDTOTypeVal;
	private final EAttribute uriReferenceDTOUriVal;
	private final EClass scoredResultDTO;
	private final EAttribute scoredResultDTOScore;
	private final EReference scoredResultDTOResultValue;
	private final EReference scoredResultDTOContainerValues;

	/**
	 * Private, so eINSTANCE is the only instance and registration happens once.
	 */
	private ResultPackage() {
		super(eNS_URI, ResultFactory.eINSTANCE);
		setName("result"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("result"); //$NON-NLS-1$

		uriReferenceDTO = createEClass("URIReferenceDTO", URIReferenceDTO.class); //$NON-NLS-1$
		uriReferenceDTOName = createEAttribute(uriReferenceDTO, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		uriReferenceDTODetails = createEAttribute(uriReferenceDTO, "details", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		uriReferenceDTOTypeVal = createEAttribute(uriReferenceDTO, "typeVal", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		uriReferenceDTOUriVal = createEAttribute(uriReferenceDTO, "uriVal", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

		scoredResultDTO = createEClass("ScoredResultDTO", ScoredResultDTO.class); //$NON-NLS-1$
		// score is a long; ScoredResultDTO reads an unset score as 0.
		scoredResultDTOScore = createEAttribute(scoredResultDTO, "score", EcorePackage.Literals.ELONG); //$NON-NLS-1$
		// Both references target URIReferenceDTO through the helper below. resultValue holds one
		// reference, and containerValues holds many.
		scoredResultDTOResultValue = createEReference(scoredResultDTO, "resultValue", false); //$NON-NLS-1$
		scoredResultDTOContainerValues = createEReference(scoredResultDTO, "containerValues", true); //$NON-NLS-1$

		// Registration comes last, after every class and feature exists, so a lookup by eNS_URI
		// does not find a half-built package.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EAttribute createEAttribute(EClass owner, String name, EDataType type) {
		return createEAttribute(owner, name, type, false);
	}

	/**
	 * Every reference here targets uriReferenceDTO, so that class must be created before any
	 * reference; the constructor keeps this order.
	 */
	private EReference createEReference(EClass owner, String name, boolean isMany) {
		return createEReference(owner, name, uriReferenceDTO, true, isMany);
	}

	/**
	 * The cast matches the constructor, which hands ResultFactory.eINSTANCE to the superclass.
	 */
	public ResultFactory getResultFactory() {
		return (ResultFactory) getEFactoryInstance();
	}

	public EClass getURIReferenceDTO() {
		return uriReferenceDTO;
	}

	public EAttribute getURIReferenceDTO_Name() {
		return uriReferenceDTOName;
	}

	public EAttribute getURIReferenceDTO_Details() {
		return uriReferenceDTODetails;
	}

	public EAttribute getURIReferenceDTO_TypeVal() {
		return uriReferenceDTOTypeVal;
	}

	public EAttribute getURIReferenceDTO_UriVal() {
		return uriReferenceDTOUriVal;
	}

	public EClass getScoredResultDTO() {
		return scoredResultDTO;
	}

	public EAttribute getScoredResultDTO_Score() {
		return scoredResultDTOScore;
	}

	public EReference getScoredResultDTO_ResultValue() {
		return scoredResultDTOResultValue;
	}

	public EReference getScoredResultDTO_ContainerValues() {
		return scoredResultDTOContainerValues;
	}
}
