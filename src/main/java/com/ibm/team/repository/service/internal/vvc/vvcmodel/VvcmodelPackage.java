/*
 * Declares the versioned-configurations model as an EMF package built by hand in the constructor:
 * the configuration type enumeration, then the configuration and version classes with their handle
 * classes, attributes and handle references. The single instance is created when the class is
 * first used, and it registers itself under its namespace URI. The implementation classes and
 * query models read and write their state through the feature objects the getters return, and the
 * factory picks which class to instantiate by comparing against the same objects. Because every
 * feature is a final field set once in the constructor, the getters are only valid after
 * construction has finished.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The versioned-configurations model package, built in code: the configuration item and the
 * version item, which maps a concept to one of its versions in a configuration, with their
 * handle classes and the configuration type.
 */
public class VvcmodelPackage extends ModelPackage {

	/**
	 * Serves both as the package's namespace URI and as its key in the global EMF package
	 * registry.
	 */
	public static final String eNS_URI = "com.ibm.team.vvc"; //$NON-NLS-1$

	/**
	 * Building this instance runs the whole constructor, so every feature exists and the package
	 * is registered before any code can reach it through this field.
	 */
	public static final VvcmodelPackage eINSTANCE = new VvcmodelPackage();

	/**
	 * Features of the configuration class. Each is set once in the constructor and then only
	 * handed out by its getter.
	 */
	private final EClass configurationHandle;
	private final EClass configuration;
	private final EAttribute configurationId;
	private final EAttribute configurationType;
	private final EReference configurationParent;
	private final EReference configurationDependents;
	private final EAttribute configurationArchived;
	private final EAttribute configurationImmutable;
	private final EAttribute configurationCreationTime;

	/**
	 * Features of the version class, built in the same way as the configuration features above.
	 */
	private final EClass versionHandle;
	private final EClass version;
	private final EReference versionConfiguration;
	private final EAttribute versionConcept;
	private final EAttribute versionVersion;
	private final EAttribute versionStorage;
	private final EAttribute versionCurrent;
	private final EAttribute versionDeleted;
	private final EAttribute versionUnreferenced;
	private final EAttribute versionCreationTime;

	private VvcmodelPackage() {
		// Hands the package its factory, so EMF creates instances of these classes through
		// VvcmodelFactoryImpl.
		super(eNS_URI, VvcmodelFactory.eINSTANCE);
		setName("vvcmodel"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("vvcmodel"); //$NON-NLS-1$

		// The enumeration is copied from the Java enum constant by constant, so name, value and
		// literal always agree with ConfigurationType. setInstance ties each literal to its Java
		// constant, which is what the type attribute holds.
		EEnum configurationTypeEnum = EcoreFactory.eINSTANCE.createEEnum();
		configurationTypeEnum.setName("ConfigurationType"); //$NON-NLS-1$
		configurationTypeEnum.setInstanceClass(ConfigurationType.class);
		for (ConfigurationType type : ConfigurationType.values()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(type.getName());
			literal.setValue(type.getValue());
			literal.setLiteral(type.getLiteral());
			literal.setInstance(type);
			configurationTypeEnum.getELiterals().add(literal);
		}
		// The enumeration must be among the package's classifiers to serve as the type of the
		// configuration's type attribute.
		getEClassifiers().add(configurationTypeEnum);

		RepositoryPackage repository = RepositoryPackage.eINSTANCE;
		// Each item class takes the repository's auditable class and its own handle class as
		// supertypes, matching the Java interfaces, so a Configuration can be used wherever a
		// ConfigurationHandle is expected.
		configurationHandle = createEClass("ConfigurationHandle", ConfigurationHandle.class, repository.getAuditableHandle()); //$NON-NLS-1$
		configuration = createEClass("Configuration", Configuration.class, repository.getAuditable(), configurationHandle); //$NON-NLS-1$
		configurationId = createEAttribute(configuration, "id", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		configurationType = createEAttribute(configuration, "type", configurationTypeEnum); //$NON-NLS-1$
		// The parent is one handle and the dependents are many handles. Both point at the handle
		// class, so they refer to configurations without holding their state.
		configurationParent = createEReference(configuration, "parent", configurationHandle, false); //$NON-NLS-1$
		configurationDependents = createEReference(configuration, "dependents", configurationHandle, true); //$NON-NLS-1$
		configurationArchived = createEAttribute(configuration, "archived", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		configurationImmutable = createEAttribute(configuration, "immutable", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		configurationCreationTime = createEAttribute(configuration, "creationTime", EcorePackage.Literals.EDATE); //$NON-NLS-1$

		versionHandle = createEClass("VersionHandle", VersionHandle.class, repository.getAuditableHandle()); //$NON-NLS-1$
		version = createEClass("Version", Version.class, repository.getAuditable(), versionHandle); //$NON-NLS-1$
		// A version refers to its configuration through a single handle, in the same way a
		// configuration refers to its parent.
		versionConfiguration = createEReference(version, "configuration", configurationHandle, false); //$NON-NLS-1$
		versionConcept = createEAttribute(version, "concept", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		versionVersion = createEAttribute(version, "version", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		versionStorage = createEAttribute(version, "storage", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		versionCurrent = createEAttribute(version, "current", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		versionDeleted = createEAttribute(version, "deleted", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		versionUnreferenced = createEAttribute(version, "unreferenced", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		// Declared as EDATE, so a value read back may be a plain Date. VersionImpl.getCreationTime
		// turns it into a Timestamp.
		versionCreationTime = createEAttribute(version, "creationTime", EcorePackage.Literals.EDATE); //$NON-NLS-1$

		// Registers the package under its namespace URI, so a lookup by that URI finds this
		// instance.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Every attribute of this package is created through here, with the same false final flag.
	 */
	private static EAttribute createEAttribute(EClass owner, String name, EClassifier type) {
		return createEAttribute(owner, name, type, false);
	}

	/**
	 * A reference to items through their handles: it holds handles, not the items themselves.
	 */
	private static EReference createEReference(EClass owner, String name, EClass type, boolean isMany) {
		return createEReference(owner, name, type, false, isMany);
	}

	/**
	 * The getters return the feature objects built in the constructor. Callers compare them by
	 * identity and pass them to eGet and eSet.
	 */
	public EClass getConfigurationHandle() {
		return configurationHandle;
	}

	public EClass getConfiguration() {
		return configuration;
	}

	public EAttribute getConfiguration_Id() {
		return configurationId;
	}

	public EAttribute getConfiguration_Type() {
		return configurationType;
	}

	public EReference getConfiguration_Parent() {
		return configurationParent;
	}

	public EReference getConfiguration_Dependents() {
		return configurationDependents;
	}

	public EAttribute getConfiguration_Archived() {
		return configurationArchived;
	}

	public EAttribute getConfiguration_Immutable() {
		return configurationImmutable;
	}

	public EAttribute getConfiguration_CreationTime() {
		return configurationCreationTime;
	}

	public EClass getVersionHandle() {
		return versionHandle;
	}

	/**
	 * The factory compares against this class by identity to decide when to create a VersionImpl.
	 */
	public EClass getVersion() {
		return version;
	}

	public EReference getVersion_Configuration() {
		return versionConfiguration;
	}

	public EAttribute getVersion_Concept() {
		return versionConcept;
	}

	public EAttribute getVersion_Version() {
		return versionVersion;
	}

	public EAttribute getVersion_Storage() {
		return versionStorage;
	}

	public EAttribute getVersion_Current() {
		return versionCurrent;
	}

	public EAttribute getVersion_Deleted() {
		return versionDeleted;
	}

	public EAttribute getVersion_Unreferenced() {
		return versionUnreferenced;
	}

	public EAttribute getVersion_CreationTime() {
		return versionCreationTime;
	}
}
