package com.ibm.team.datawarehouse.common.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The data warehouse model package, built in code: snapshot descriptors holding table descriptors.
 */
public class DatawarehousePackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.datawarehouse"; //$NON-NLS-1$

	public static final DatawarehousePackage eINSTANCE = new DatawarehousePackage();

	private final EClass snapshotDescriptor;
	private final EClass tableDescriptor;
	private final EReference snapshotDescriptorTableDescriptors;

	private DatawarehousePackage() {
		super(eNS_URI, new DatawarehouseFactory());
		setName("datawarehouse"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("datawarehouse"); //$NON-NLS-1$
		tableDescriptor = createEClass("TableDescriptor", ITableDescriptor.class); //$NON-NLS-1$
		createEAttribute(tableDescriptor, "name"); //$NON-NLS-1$
		snapshotDescriptor = createEClass("SnapshotDescriptor", ISnapshotDescriptor.class); //$NON-NLS-1$
		for (String name : new String[] { "name", "dbName", "qualifiedDbName", "version" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			createEAttribute(snapshotDescriptor, name);
		}
		snapshotDescriptorTableDescriptors = EcoreFactory.eINSTANCE.createEReference();
		snapshotDescriptorTableDescriptors.setName("tableDescriptors"); //$NON-NLS-1$
		snapshotDescriptorTableDescriptors.setEType(tableDescriptor);
		snapshotDescriptorTableDescriptors.setContainment(true);
		snapshotDescriptorTableDescriptors.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		snapshotDescriptor.getEStructuralFeatures().add(snapshotDescriptorTableDescriptors);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EClass createEClass(String name, Class<?> instanceClass) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		getEClassifiers().add(eClass);
		return eClass;
	}

	private static EAttribute createEAttribute(EClass owner, String name) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(EcorePackage.Literals.ESTRING);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	public EClass getSnapshotDescriptor() {
		return snapshotDescriptor;
	}

	public EClass getTableDescriptor() {
		return tableDescriptor;
	}

	public EReference getSnapshotDescriptor_TableDescriptors() {
		return snapshotDescriptorTableDescriptors;
	}
}
