/*
 * Builds in code the EMF metamodel of the advice objects: one EClass for each kind of report,
 * response, configuration element and extension data, with their attributes and references. These
 * are held in final fields and handed out by getters. The single instance is made when the class
 * loads. Its constructor creates the classes before the features that point at them, then
 * registers the package under its namespace URI. Building it first loads AdviceFactory's shared
 * factory, and it relies on RepositoryPackage for the item types that responses and change reports
 * refer to.
 */
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The package of the objects process operations hand to clients, built in code: responses,
 * reports, and process configuration. They are not stored, so responses refer to the items they
 * give back.
 */
public class AdvicePackage extends ModelPackage {

	/**
	 * Used both as the package's nsURI and as its key in the global EPackage registry, so changing
	 * it changes where the package is found.
	 */
	public static final String eNS_URI = "com.ibm.team.process.advice"; //$NON-NLS-1$

	/**
	 * This is the only instance, since the constructor is private. It is built when the class is
	 * first loaded, so touching AdvicePackage at all registers the metamodel.
	 */
	public static final AdvicePackage eINSTANCE = new AdvicePackage();

	/**
	 * Meta-objects for each class and feature, each assigned once in the constructor; the getters
	 * return these same objects.
	 */
	private final EClass processReport;
	private final EAttribute processReportSeverity;
	private final EAttribute processReportSummary;
	private final EReference processReportInfos;
	private final EReference processReportNestedReports;
	private final EClass operationReport;
	private final EAttribute operationReportRun;
	private final EClass reportInfo;
	private final EAttribute reportInfoIdentifier;
	private final EAttribute reportInfoSummary;
	private final EAttribute reportInfoDescription;
	private final EAttribute reportInfoSeverity;
	private final EClass itemsResponse;
	private final EReference itemsResponseClientItems;
	private final EReference itemsResponseOperationReport;
	private final EClass objectsResponse;
	private final EAttribute objectsResponseClientObjects;
	private final EReference objectsResponseOperationReport;
	private final EClass itemChangeReport;
	private final EReference itemChangeReportUpdated;
	private final EReference itemChangeReportDeleted;
	private final EClass configurationElement;
	private final EAttribute configurationElementName;
	private final EAttribute configurationElementInternalNamespaceIdentifier;
	private final EAttribute configurationElementValue;
	private final EReference configurationElementAttributes;
	private final EReference configurationElementInternalChildren;
	private final EClass operationAreaInfo;
	private final EAttribute operationAreaInfoAreaItemUuid;
	private final EAttribute operationAreaInfoAreaIsTeamArea;
	private final EClass operationConfigurationInfo;
	private final EReference operationConfigurationInfoPrimaryAreaInfo;
	private final EClass processExtensionData;
	private final EReference processExtensionDataEntries;
	private final EClass processExtensionDataEntry;
	private final EAttribute processExtensionDataEntryName;
	private final EReference processExtensionDataEntryElements;
	private final EClass stringToStringMap;

	/**
	 * Takes its factory from AdviceFactory.eINSTANCE, so building the package first constructs the
	 * AdviceFactoryImpl behind that constant.
	 */
	private AdvicePackage() {
		super(eNS_URI, AdviceFactory.eINSTANCE);
		setName("advice"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("advice"); //$NON-NLS-1$
		// Entry class for string-to-string maps, given Map.Entry as its Java type with a key
		// string and a value string; configuration element attributes refer to it.
		stringToStringMap = createEClass("StringToStringMap", Map.Entry.class); //$NON-NLS-1$
		createEAttribute(stringToStringMap, "key", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(stringToStringMap, "value", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// All classes are created before any feature, because features name other classes as their
		// types. ProcessReport must exist before OperationReport, which is given it as a
		// supertype.
		processReport = createEClass("ProcessReport", ProcessReport.class); //$NON-NLS-1$
		operationReport = createEClass("OperationReport", OperationReport.class, processReport); //$NON-NLS-1$
		reportInfo = createEClass("ReportInfo", ReportInfo.class); //$NON-NLS-1$
		itemsResponse = createEClass("ItemsResponse", IItemsResponse.class); //$NON-NLS-1$
		objectsResponse = createEClass("ObjectsResponse", IObjectsResponse.class); //$NON-NLS-1$
		itemChangeReport = createEClass("ItemChangeReport", IItemChangeReport.class); //$NON-NLS-1$
		configurationElement = createEClass("ConfigurationElement", ConfigurationElement.class); //$NON-NLS-1$
		operationAreaInfo = createEClass("OperationAreaInfo", OperationAreaInfo.class); //$NON-NLS-1$
		operationConfigurationInfo = createEClass("OperationConfigurationInfo", OperationConfigurationInfo.class); //$NON-NLS-1$
		processExtensionData = createEClass("ProcessExtensionData", IProcessExtensionData.class); //$NON-NLS-1$
		// Given null as its Java class, so unlike every other class here it has no Java interface
		// of its own.
		processExtensionDataEntry = createEClass("ProcessExtensionDataEntry", null); //$NON-NLS-1$
		processReportSeverity = createEAttribute(processReport, "severity", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		processReportSummary = createEAttribute(processReport, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// nestedReports has ProcessReport itself as its type, so a report can hold further
		// reports, each with its own infos.
		processReportInfos = createEReference(processReport, "infos", reportInfo, true, true); //$NON-NLS-1$
		processReportNestedReports = createEReference(processReport, "nestedReports", processReport, true, true); //$NON-NLS-1$
		operationReportRun = createEAttribute(operationReport, "run", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		reportInfoIdentifier = createEAttribute(reportInfo, "identifier", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		reportInfoSummary = createEAttribute(reportInfo, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		reportInfoDescription = createEAttribute(reportInfo, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		reportInfoSeverity = createEAttribute(reportInfo, "severity", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		// Client items, and the change report's updated and deleted entries, point at classes of
		// RepositoryPackage, so that package must be loadable before this one is built.
		itemsResponseClientItems = createEReference(itemsResponse, "clientItems", RepositoryPackage.eINSTANCE.getItem(), false, true); //$NON-NLS-1$
		itemsResponseOperationReport = createEReference(itemsResponse, "operationReport", operationReport, true, false); //$NON-NLS-1$
		// Made an attribute of Java object type rather than a reference, so any Java object can be
		// given back, not only model items.
		objectsResponseClientObjects = createEAttribute(objectsResponse, "clientObjects", EcorePackage.Literals.EJAVA_OBJECT, true); //$NON-NLS-1$
		objectsResponseOperationReport = createEReference(objectsResponse, "operationReport", operationReport, true, false); //$NON-NLS-1$
		itemChangeReportUpdated = createEReference(itemChangeReport, "updated", RepositoryPackage.eINSTANCE.getItem(), false, true); //$NON-NLS-1$
		// Deleted entries point at item handles, while updated entries point at full items.
		itemChangeReportDeleted = createEReference(itemChangeReport, "deleted", RepositoryPackage.eINSTANCE.getItemHandle(), false, true); //$NON-NLS-1$
		configurationElementName = createEAttribute(configurationElement, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		configurationElementInternalNamespaceIdentifier = createEAttribute(configurationElement, "internalNamespaceIdentifier", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		configurationElementValue = createEAttribute(configurationElement, "value", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		configurationElementAttributes = createEReference(configurationElement, "attributes", stringToStringMap, true, true); //$NON-NLS-1$
		// internalChildren has ConfigurationElement as its own type, so configuration elements
		// nest to any depth.
		configurationElementInternalChildren = createEReference(configurationElement, "internalChildren", configurationElement, true, true); //$NON-NLS-1$
		operationAreaInfoAreaItemUuid = createEAttribute(operationAreaInfo, "areaItemUuid", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		operationAreaInfoAreaIsTeamArea = createEAttribute(operationAreaInfo, "areaIsTeamArea", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		operationConfigurationInfoPrimaryAreaInfo = createEReference(operationConfigurationInfo, "primaryAreaInfo", operationAreaInfo, true, false); //$NON-NLS-1$
		processExtensionDataEntries = createEReference(processExtensionData, "entries", processExtensionDataEntry, true, true); //$NON-NLS-1$
		processExtensionDataEntryName = createEAttribute(processExtensionDataEntry, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// Extension data thus reaches configuration elements in two steps: from
		// ProcessExtensionData through its entries, then from each named entry through its
		// elements.
		processExtensionDataEntryElements = createEReference(processExtensionDataEntry, "elements", configurationElement, true, true); //$NON-NLS-1$

		// Registered last, after every class and feature exists, so a lookup of the URI in the
		// global registry gets the finished package.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Returns the factory handed to the superclass in the constructor, cast back to AdviceFactory.
	 */
	public AdviceFactory getAdviceFactory() {
		return (AdviceFactory) getEFactoryInstance();
	}

	/**
	 * Returns the meta-objects made in the constructor, so code can read or set features
	 * reflectively without looking them up by name.
	 */
	public EClass getProcessReport() {
		return processReport;
	}

	public EAttribute getProcessReport_Severity() {
		return processReportSeverity;
	}

	public EAttribute getProcessReport_Summary() {
		return processReportSummary;
	}

	public EReference getProcessReport_Infos() {
		return processReportInfos;
	}

	public EReference getProcessReport_NestedReports() {
		return processReportNestedReports;
	}

	public EClass getOperationReport() {
		return operationReport;
	}

	/**
	 * run is the one boolean feature OperationReport adds on top of those it inherits from
	 * ProcessReport.
	 */
	public EAttribute getOperationReport_Run() {
		return operationReportRun;
	}

	public EClass getReportInfo() {
		return reportInfo;
	}

	public EAttribute getReportInfo_Identifier() {
		return reportInfoIdentifier;
	}

	public EAttribute getReportInfo_Summary() {
		return reportInfoSummary;
	}

	public EAttribute getReportInfo_Description() {
		return reportInfoDescription;
	}

	public EAttribute getReportInfo_Severity() {
		return reportInfoSeverity;
	}

	public EClass getItemsResponse() {
		return itemsResponse;
	}

	public EReference getItemsResponse_ClientItems() {
		return itemsResponseClientItems;
	}

	public EReference getItemsResponse_OperationReport() {
		return itemsResponseOperationReport;
	}

	public EClass getObjectsResponse() {
		return objectsResponse;
	}

	/**
	 * Unlike getItemsResponse_ClientItems, this returns an EAttribute, matching how the
	 * constructor defined clientObjects.
	 */
	public EAttribute getObjectsResponse_ClientObjects() {
		return objectsResponseClientObjects;
	}

	public EReference getObjectsResponse_OperationReport() {
		return objectsResponseOperationReport;
	}

	public EClass getItemChangeReport() {
		return itemChangeReport;
	}

	public EReference getItemChangeReport_Updated() {
		return itemChangeReportUpdated;
	}

	public EReference getItemChangeReport_Deleted() {
		return itemChangeReportDeleted;
	}

	public EClass getConfigurationElement() {
		return configurationElement;
	}

	public EAttribute getConfigurationElement_Name() {
		return configurationElementName;
	}

	public EAttribute getConfigurationElement_InternalNamespaceIdentifier() {
		return configurationElementInternalNamespaceIdentifier;
	}

	public EAttribute getConfigurationElement_Value() {
		return configurationElementValue;
	}

	public EReference getConfigurationElement_Attributes() {
		return configurationElementAttributes;
	}

	/**
	 * This reference points from ConfigurationElement back to ConfigurationElement, which is what
	 * lets elements form a tree.
	 */
	public EReference getConfigurationElement_InternalChildren() {
		return configurationElementInternalChildren;
	}

	public EClass getOperationAreaInfo() {
		return operationAreaInfo;
	}

	public EAttribute getOperationAreaInfo_AreaItemUuid() {
		return operationAreaInfoAreaItemUuid;
	}

	/**
	 * An OperationAreaInfo names a process area by its item UUID as a string, plus a flag for
	 * whether that area is a team area.
	 */
	public EAttribute getOperationAreaInfo_AreaIsTeamArea() {
		return operationAreaInfoAreaIsTeamArea;
	}

	public EClass getOperationConfigurationInfo() {
		return operationConfigurationInfo;
	}

	/**
	 * primaryAreaInfo is the only feature of OperationConfigurationInfo and holds a single
	 * OperationAreaInfo.
	 */
	public EReference getOperationConfigurationInfo_PrimaryAreaInfo() {
		return operationConfigurationInfoPrimaryAreaInfo;
	}

	public EClass getProcessExtensionData() {
		return processExtensionData;
	}

	public EReference getProcessExtensionData_Entries() {
		return processExtensionDataEntries;
	}

	/**
	 * This class has no Java interface, so entries are read and written through this meta-object
	 * and the two getters below.
	 */
	public EClass getProcessExtensionDataEntry() {
		return processExtensionDataEntry;
	}

	public EAttribute getProcessExtensionDataEntry_Name() {
		return processExtensionDataEntryName;
	}

	/**
	 * Returns the list-valued reference from an entry to its ConfigurationElement objects, the
	 * last step in reaching configuration from extension data.
	 */
	public EReference getProcessExtensionDataEntry_Elements() {
		return processExtensionDataEntryElements;
	}
}
