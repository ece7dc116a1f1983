/*
 * Defines the data warehouse model in code, once, as the eINSTANCE singleton. The constructor
 * creates each EClass with its attributes and references, gives item, data and view descriptors
 * the table descriptor as their supertype, and registers the finished package under its namespace
 * URI. The feature names created here are the keys the descriptor implementations pass to
 * eClass().getEStructuralFeature, and the factory compares the EClass getters' results by
 * identity, so a name or class changed on one side must change on the other.
 */
package com.ibm.team.datawarehouse.common.internal;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.repository.common.model.ModelPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The data warehouse model package, built in code: snapshot descriptors holding table descriptors
 * (tables, item tables, data tables and views), which hold field descriptors.
 */
public class DatawarehousePackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.datawarehouse"; //$NON-NLS-1$

	/**
	 * Created eagerly during class initialization; its constructor also creates a
	 * DatawarehouseFactory, which reads this field back (see DatawarehouseFactory.init).
	 */
	public static final DatawarehousePackage eINSTANCE = new DatawarehousePackage();

	private final EClass snapshotDescriptor;
	private final EClass tableDescriptor;
	private final EClass fieldDescriptor;
	private final EClass itemDescriptor;
	private final EClass dataDescriptor;
	private final EClass viewDescriptor;
	private final EReference snapshotDescriptorTableDescriptors;

	private DatawarehousePackage() {
		super(eNS_URI, new DatawarehouseFactory());
		setName("datawarehouse"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("datawarehouse"); //$NON-NLS-1$
		tableDescriptor = createEClass("TableDescriptor", ITableDescriptor.class); //$NON-NLS-1$
		createEAttribute(tableDescriptor, "name"); //$NON-NLS-1$
		createEAttribute(tableDescriptor, "qualifiedDbName"); //$NON-NLS-1$
		createEAttribute(tableDescriptor, "snapshotName"); //$NON-NLS-1$
		// providerKind and the other enum-valued fields are held as plain Java objects; orderKinds
		// is many-valued and runs parallel to orderFieldDescriptors (see
		// TableDescriptorImpl.addOrderFieldDescriptor).
		createEAttribute(tableDescriptor, "providerKind", EcorePackage.Literals.EJAVA_OBJECT, false); //$NON-NLS-1$
		createEAttribute(tableDescriptor, "orderKinds", EcorePackage.Literals.EJAVA_OBJECT, true); //$NON-NLS-1$
		fieldDescriptor = createEClass("FieldDescriptor", IFieldDescriptor.class); //$NON-NLS-1$
		for (String name : new String[] { "name", "qualifiedName", "dbName" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			createEAttribute(fieldDescriptor, name);
		}
		createEAttribute(fieldDescriptor, "fieldKind", EcorePackage.Literals.EJAVA_OBJECT, false); //$NON-NLS-1$
		createEAttribute(fieldDescriptor, "aggregationKind", EcorePackage.Literals.EJAVA_OBJECT, false); //$NON-NLS-1$
		createEAttribute(fieldDescriptor, "flags", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		// The field's reference has tableDescriptor as its type, which is why the table class is
		// created first; the table's references to fields follow once fieldDescriptor exists.
		createEReference(fieldDescriptor, "reference", tableDescriptor, false, false); //$NON-NLS-1$
		createEReference(tableDescriptor, "publicFieldDescriptors", fieldDescriptor, true, true); //$NON-NLS-1$
		createEReference(tableDescriptor, "keyFieldDescriptor", fieldDescriptor, false, false); //$NON-NLS-1$
		createEReference(tableDescriptor, "orderFieldDescriptors", fieldDescriptor, false, true); //$NON-NLS-1$
		itemDescriptor = createEClass("ItemDescriptor", IItemDescriptor.class); //$NON-NLS-1$
		// With the table class as supertype, the inherited names (name, publicFieldDescriptors,
		// ...) resolve on this class too, so TableDescriptorImpl's getters work on item, data and
		// view descriptors.
		itemDescriptor.getESuperTypes().add(tableDescriptor);
		createEAttribute(itemDescriptor, "itemType", EcorePackage.Literals.EJAVA_OBJECT, false); //$NON-NLS-1$
		createEAttribute(itemDescriptor, "selection", EcorePackage.Literals.EJAVA_OBJECT, true); //$NON-NLS-1$
		dataDescriptor = createEClass("DataDescriptor", IDataDescriptor.class); //$NON-NLS-1$
		dataDescriptor.getESuperTypes().add(tableDescriptor);
		createEAttribute(dataDescriptor, "rows", EcorePackage.Literals.EJAVA_OBJECT, true); //$NON-NLS-1$
		viewDescriptor = createEClass("ViewDescriptor", IViewDescriptor.class); //$NON-NLS-1$
		viewDescriptor.getESuperTypes().add(tableDescriptor);
		createEAttribute(viewDescriptor, "select"); //$NON-NLS-1$
		snapshotDescriptor = createEClass("SnapshotDescriptor", ISnapshotDescriptor.class); //$NON-NLS-1$
		for (String name : new String[] { "name", "dbName", "qualifiedDbName", "version" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			createEAttribute(snapshotDescriptor, name);
		}
		// Built by hand as a containment with no upper bound: a table added to the snapshot's list
		// gets the snapshot as its container.
		snapshotDescriptorTableDescriptors = EcoreFactory.eINSTANCE.createEReference();
		snapshotDescriptorTableDescriptors.setName("tableDescriptors"); //$NON-NLS-1$
		snapshotDescriptorTableDescriptors.setEType(tableDescriptor);
		snapshotDescriptorTableDescriptors.setContainment(true);
		snapshotDescriptorTableDescriptors.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		snapshotDescriptor.getEStructuralFeatures().add(snapshotDescriptorTableDescriptors);
		// Registered last, so a lookup by the namespace URI finds the package only once all its
		// classes are in place.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private static EAttribute createEAttribute(EClass owner, String name) {
		return createEAttribute(owner, name, EcorePackage.Literals.ESTRING, false);
	}

	/**
	 * Many-valued attributes are made non-unique so a list can hold repeated entries, e.g.
	 * orderKinds of [ASCENDING, ASCENDING] for two fields ordered the same way; a unique list
	 * would refuse the second. The cast to EClassifier selects the other overload, so this method
	 * does not call itself.
	 */
	private static EAttribute createEAttribute(EClass owner, String name, org.eclipse.emf.ecore.EDataType type, boolean many) {
		EAttribute attribute = createEAttribute(owner, name, (org.eclipse.emf.ecore.EClassifier) type, many);
		attribute.setUnique(!many);
		return attribute;
	}

	public EClass getSnapshotDescriptor() {
		return snapshotDescriptor;
	}

	public EClass getTableDescriptor() {
		return tableDescriptor;
	}

	public EClass getFieldDescriptor() {
		return fieldDescriptor;
	}

	public EClass getItemDescriptor() {
		return itemDescriptor;
	}

	public EClass getDataDescriptor() {
		return dataDescriptor;
	}

	public EClass getViewDescriptor() {
		return viewDescriptor;
	}

	public EReference getSnapshotDescriptor_TableDescriptors() {
		return snapshotDescriptorTableDescriptors;
	}
}
