package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.reports.common.internal.impl.ReportsFactoryImpl;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The reports' model package, built in code: the storage nodes and the report query descriptors.
 */
public class ReportsPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.reports"; //$NON-NLS-1$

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

		EClass storageNodeHandle = createEClass("StorageNodeHandle", null, r.getSimpleItemHandle()); //$NON-NLS-1$
		storageNode = createEClass("StorageNode", IStorageNode.class, r.getSimpleItem(), storageNodeHandle); //$NON-NLS-1$
		storageNodeType = createEAttribute(storageNode, "type"); //$NON-NLS-1$
		storageNodeKey = createEAttribute(storageNode, "key"); //$NON-NLS-1$
		storageNodeSubKey = createEAttribute(storageNode, "subKey"); //$NON-NLS-1$
		storageNodeContent = createEReference(storageNode, "content", r.getContent(), false); //$NON-NLS-1$

		EClass reportQueryDescriptorHandle = createEClass("ReportQueryDescriptorHandle", null, r.getSimpleItemHandle()); //$NON-NLS-1$
		reportQueryDescriptor = createEClass("ReportQueryDescriptor", ReportQueryDescriptor.class, r.getSimpleItem(), reportQueryDescriptorHandle); //$NON-NLS-1$
		reportQueryDescriptorParameters = createEReference(reportQueryDescriptor, "parameters", EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, true); //$NON-NLS-1$

		reportDescriptorHandle = createEClass("ReportDescriptorHandle", IReportDescriptorHandle.class, r.getSimpleItemHandle()); //$NON-NLS-1$

		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EClass createEClass(String name, Class<?> instanceClass, EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		if (instanceClass != null) {
			eClass.setInstanceClass(instanceClass);
		}
		for (EClass superType : superTypes) {
			eClass.getESuperTypes().add(superType);
		}
		getEClassifiers().add(eClass);
		return eClass;
	}

	private EAttribute createEAttribute(EClass owner, String name) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(EcorePackage.Literals.ESTRING);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	private EReference createEReference(EClass owner, String name, EClass type, boolean isMany) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(true);
		reference.setResolveProxies(false);
		if (isMany) {
			reference.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		}
		owner.getEStructuralFeatures().add(reference);
		return reference;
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
