/*
 * Builds the reports EMF metamodel in code when the class initializes. Its single instance creates
 * three groups: storage nodes, report query descriptors and a report descriptor handle, each based
 * on the repository package's simple item or simple item handle classes. It then registers itself
 * in EMF's global package registry under its namespace URI. The getters hand out the classes,
 * attributes and references built in the constructor.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.reports.common.internal.impl.ReportsFactoryImpl;
import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The reports' model package, built in code: the storage nodes and the report query descriptors.
 */
public class ReportsPackage extends ModelPackage {

	/**
	 * Serves as the registry key and as the namespace the item types of IStorageNode and
	 * ReportQueryDescriptor are resolved with.
	 */
	public static final String eNS_URI = "com.ibm.team.reports"; //$NON-NLS-1$

	/**
	 * Eagerly created, so the constructor and the registry entry happen once, when the class first
	 * loads.
	 */
	public static final ReportsPackage eINSTANCE = new ReportsPackage();

	private final EClass storageNode;
	private final EAttribute storageNodeType;
	private final EAttribute storageNodeKey;
	private final EAttribute storageNodeSubKey;
	private final EReference storageNodeContent;

	private final EClass reportQueryDescriptor;
	private final EReference reportQueryDescriptorParameters;

	private final EClass reportDescriptorHandle;

	private ReportsPackage() {
		super(eNS_URI, new ReportsFactoryImpl());
		setName("reports"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("reports"); //$NON-NLS-1$
		RepositoryPackage r = RepositoryPackage.eINSTANCE;

		// Each handle class is created before its item class because createEClass takes the handle
		// as its last argument; a null interface means no Java interface is bound to it.
		EClass storageNodeHandle = createEClass("StorageNodeHandle", null, r.getSimpleItemHandle()); //$NON-NLS-1$
		storageNode = createEClass("StorageNode", IStorageNode.class, r.getSimpleItem(), storageNodeHandle); //$NON-NLS-1$
		// The type, key and subKey attributes all go through the one-argument helper, so each is a
		// single-valued string.
		storageNodeType = createEAttribute(storageNode, "type"); //$NON-NLS-1$
		storageNodeKey = createEAttribute(storageNode, "key"); //$NON-NLS-1$
		storageNodeSubKey = createEAttribute(storageNode, "subKey"); //$NON-NLS-1$
		storageNodeContent = createEReference(storageNode, "content", r.getContent(), false); //$NON-NLS-1$

		EClass reportQueryDescriptorHandle = createEClass("ReportQueryDescriptorHandle", null, r.getSimpleItemHandle()); //$NON-NLS-1$
		reportQueryDescriptor = createEClass("ReportQueryDescriptor", ReportQueryDescriptor.class, r.getSimpleItem(), reportQueryDescriptorHandle); //$NON-NLS-1$
		// A many-valued reference to EMF's string-to-string map entry class, which EMF presents as
		// a map; it backs the getParameters map.
		reportQueryDescriptorParameters = createEReference(reportQueryDescriptor, "parameters", EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, true); //$NON-NLS-1$

		// Only the handle class is built for report descriptors, bound to IReportDescriptorHandle.
		reportDescriptorHandle = createEClass("ReportDescriptorHandle", IReportDescriptorHandle.class, r.getSimpleItemHandle()); //$NON-NLS-1$

		// Registration comes last, so a lookup by eNS_URI finds the package with all its classes
		// already created.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Gives every attribute made through it the string type and a single value.
	 */
	private EAttribute createEAttribute(EClass owner, String name) {
		return createEAttribute(owner, name, EcorePackage.Literals.ESTRING, false);
	}

	/**
	 * Passes true for the flag before isMany on every reference built here, and leaves only the
	 * multiplicity to the caller.
	 */
	private EReference createEReference(EClass owner, String name, EClass type, boolean isMany) {
		return createEReference(owner, name, type, true, isMany);
	}

	public EClass getStorageNode() {
		return storageNode;
	}

	public EAttribute getStorageNode_Type() {
		return storageNodeType;
	}

	public EAttribute getStorageNode_Key() {
		return storageNodeKey;
	}

	public EAttribute getStorageNode_SubKey() {
		return storageNodeSubKey;
	}

	public EReference getStorageNode_Content() {
		return storageNodeContent;
	}

	public EClass getReportQueryDescriptor() {
		return reportQueryDescriptor;
	}

	public EClass getReportDescriptorHandle() {
		return reportDescriptorHandle;
	}

	public EReference getReportQueryDescriptor_Parameters() {
		return reportQueryDescriptorParameters;
	}
}
