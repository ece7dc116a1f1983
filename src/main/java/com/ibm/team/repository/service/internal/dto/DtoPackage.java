/*
 * Builds the services' transfer model in code. It makes three data types and six classes, adds
 * their features through one helper and registers the finished package under its namespace URI.
 * DtoFactoryImpl compares the EClass objects returned by the getters here to decide which
 * implementation to create.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ModelPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The services' transfer model, built in code.
 */
public class DtoPackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.repository.service.internal.dto"; //$NON-NLS-1$

	public static final DtoPackage eINSTANCE = new DtoPackage();

	private final EClass oauthConsumerRegistrationDTO;
	private final EClass contributorDTO;
	private final EClass createContributorResultDTO;
	private final EClass resultSetDTO;
	private final EClass statusDTO;
	private final EClass userRegistryInfoDTO;

	private DtoPackage() {
		super(eNS_URI, DtoFactory.eINSTANCE);
		setName("dto"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("dto"); //$NON-NLS-1$
		// Each data type is added to this package's classifiers, so the two enums and UUID belong
		// to this package.
		EDataType status = createEDataType("ConsumerRegistrationStatus", ConsumerRegistrationStatus.class); //$NON-NLS-1$
		EDataType statusCode = createEDataType("StatusCode", StatusCode.class); //$NON-NLS-1$
		EDataType uuid = createEDataType("UUID", UUID.class); //$NON-NLS-1$
		// The string and primitive boolean types are taken from Ecore rather than made here.
		EDataType string = EcorePackage.Literals.ESTRING;
		EDataType bool = EcorePackage.Literals.EBOOLEAN;
		// a value of a nullable type is set (and written) even when it is false or 0
		EDataType boolValue = EcorePackage.Literals.EBOOLEAN_OBJECT;

		oauthConsumerRegistrationDTO = createEClass("OAuthConsumerRegistrationDTO", OAuthConsumerRegistrationDTO.class); //$NON-NLS-1$
		createFeature(oauthConsumerRegistrationDTO, "key", string, false); //$NON-NLS-1$
		createFeature(oauthConsumerRegistrationDTO, "name", string, false); //$NON-NLS-1$
		// Unlike the contributor flags, trusted uses the primitive boolean type.
		createFeature(oauthConsumerRegistrationDTO, "trusted", bool, false); //$NON-NLS-1$
		createFeature(oauthConsumerRegistrationDTO, "registrationStatus", status, false); //$NON-NLS-1$

		contributorDTO = createEClass("ContributorDTO", ContributorDTO.class); //$NON-NLS-1$
		// The six string features of a contributor are made in the order of this array, and the
		// feature order follows the order of the createFeature calls.
		for (String name : new String[] { "name", "emailAddress", "userId", "itemId", "stateId", "photoPath" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			createFeature(contributorDTO, name, string, false);
		}
		createFeature(contributorDTO, "archived", boolValue, false); //$NON-NLS-1$
		createFeature(contributorDTO, "photoExists", boolValue, false); //$NON-NLS-1$
		// Roles is many-valued, so getRoles in ContributorDTOImpl gets a list rather than a single
		// string.
		createFeature(contributorDTO, "roles", string, true); //$NON-NLS-1$

		createContributorResultDTO = createEClass("CreateContributorResultDTO", CreateContributorResultDTO.class); //$NON-NLS-1$
		createFeature(createContributorResultDTO, "contributorId", uuid, false); //$NON-NLS-1$
		// Because the type is EOBJECT, createFeature makes a reference here, not an attribute.
		createFeature(createContributorResultDTO, "licenseAssignmentResults", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$

		resultSetDTO = createEClass("ResultSetDTO", ResultSetDTO.class); //$NON-NLS-1$
		// The count uses the nullable integer type, so a count of 0 is still stored once it is
		// set.
		createFeature(resultSetDTO, "count", EcorePackage.Literals.EINTEGER_OBJECT, false); //$NON-NLS-1$
		createFeature(resultSetDTO, "elements", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$

		statusDTO = createEClass("StatusDTO", StatusDTO.class); //$NON-NLS-1$
		createFeature(statusDTO, "code", statusCode, false); //$NON-NLS-1$
		createFeature(statusDTO, "message", string, false); //$NON-NLS-1$

		userRegistryInfoDTO = createEClass("UserRegistryInfoDTO", UserRegistryInfoDTO.class); //$NON-NLS-1$
		createFeature(userRegistryInfoDTO, "writable", boolValue, false); //$NON-NLS-1$
		createFeature(userRegistryInfoDTO, "queryable", boolValue, false); //$NON-NLS-1$
		createFeature(userRegistryInfoDTO, "readOnlyAttributes", string, true); //$NON-NLS-1$

		// Registration runs last, once every class and feature exists, so a lookup by eNS_URI
		// finds the complete package.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Makes a data type wrapping an existing Java class and adds it to this package's classifiers
	 * before returning it.
	 */
	private EDataType createEDataType(String name, Class<?> instanceClass) {
		EDataType type = EcoreFactory.eINSTANCE.createEDataType();
		type.setName(name);
		type.setInstanceClass(instanceClass);
		getEClassifiers().add(type);
		return type;
	}

	/**
	 * An attribute of a data type, or a containment-free reference to any EObject (EOBJECT).
	 */
	private void createFeature(EClass owner, String name, EClassifier type, boolean many) {
		EStructuralFeature feature;
		// EOBJECT is checked by identity. Only that type gives a reference, and its proxies are
		// not resolved. Any other type gives an attribute.
		if (type == EcorePackage.Literals.EOBJECT) {
			EReference reference = EcoreFactory.eINSTANCE.createEReference();
			reference.setResolveProxies(false);
			feature = reference;
		} else {
			// A non-unique attribute lets a many-valued list hold the same value twice, for
			// example a role name listed two times.
			feature = EcoreFactory.eINSTANCE.createEAttribute();
			((EAttribute) feature).setUnique(false);
		}
		feature.setName(name);
		feature.setEType(type);
		// A many-valued feature gets an unbounded upper bound. Otherwise the bound stays at its
		// default of one.
		if (many) {
			feature.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		}
		owner.getEStructuralFeatures().add(feature);
	}

	/**
	 * The factory compares these EClass objects by identity, so they must be the same instances
	 * that the constructor built.
	 */
	public EClass getOAuthConsumerRegistrationDTO() {
		return oauthConsumerRegistrationDTO;
	}

	public EClass getContributorDTO() {
		return contributorDTO;
	}

	public EClass getCreateContributorResultDTO() {
		return createContributorResultDTO;
	}

	public EClass getResultSetDTO() {
		return resultSetDTO;
	}

	public EClass getStatusDTO() {
		return statusDTO;
	}

	public EClass getUserRegistryInfoDTO() {
		return userRegistryInfoDTO;
	}
}
