/*
 * Builds the Java objects behind the data warehouse model's classes. create maps each EClass of
 * DatawarehousePackage to its descriptor implementation by identity, and the typed create methods
 * call it with the matching EClass and cast the result to the descriptor interface. The shared
 * factory is resolved through the package, so the package has to be usable before these methods
 * run.
 */
package com.ibm.team.datawarehouse.common.internal;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.impl.DataDescriptorImpl;
import com.ibm.team.datawarehouse.common.internal.impl.FieldDescriptorImpl;
import com.ibm.team.datawarehouse.common.internal.impl.ItemDescriptorImpl;
import com.ibm.team.datawarehouse.common.internal.impl.SnapshotDescriptorImpl;
import com.ibm.team.datawarehouse.common.internal.impl.TableDescriptorImpl;
import com.ibm.team.datawarehouse.common.internal.impl.ViewDescriptorImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the data warehouse model package.
 */
public class DatawarehouseFactory extends EFactoryImpl {

	public static final DatawarehouseFactory eINSTANCE = init();

	/**
	 * The two classes refer to each other during static initialization. When the package class
	 * initializes first, its constructor creates a factory, which starts this class's
	 * initialization while DatawarehousePackage.eINSTANCE is still null; the null check then falls
	 * back to a new factory instead of failing.
	 */
	private static DatawarehouseFactory init() {
		DatawarehousePackage thePackage = DatawarehousePackage.eINSTANCE;
		if (thePackage != null) {
			return (DatawarehouseFactory) thePackage.getEFactoryInstance();
		}
		return new DatawarehouseFactory();
	}

	DatawarehouseFactory() {
	}

	/**
	 * Classes are compared by identity with the package's own EClasses, and any other EClass is
	 * left to EFactoryImpl's default creation.
	 */
	@Override
	public EObject create(EClass eClass) {
		if (eClass == DatawarehousePackage.eINSTANCE.getSnapshotDescriptor()) {
			return new SnapshotDescriptorImpl(eClass);
		}
		if (eClass == DatawarehousePackage.eINSTANCE.getTableDescriptor()) {
			return new TableDescriptorImpl(eClass);
		}
		if (eClass == DatawarehousePackage.eINSTANCE.getFieldDescriptor()) {
			return new FieldDescriptorImpl(eClass);
		}
		if (eClass == DatawarehousePackage.eINSTANCE.getItemDescriptor()) {
			return new ItemDescriptorImpl(eClass);
		}
		if (eClass == DatawarehousePackage.eINSTANCE.getDataDescriptor()) {
			return new DataDescriptorImpl(eClass);
		}
		if (eClass == DatawarehousePackage.eINSTANCE.getViewDescriptor()) {
			return new ViewDescriptorImpl(eClass);
		}
		return super.create(eClass);
	}

	public ISnapshotDescriptor createSnapshotDescriptor() {
		return (ISnapshotDescriptor) create(DatawarehousePackage.eINSTANCE.getSnapshotDescriptor());
	}

	public ITableDescriptor createTableDescriptor() {
		return (ITableDescriptor) create(DatawarehousePackage.eINSTANCE.getTableDescriptor());
	}

	public IFieldDescriptor createFieldDescriptor() {
		return (IFieldDescriptor) create(DatawarehousePackage.eINSTANCE.getFieldDescriptor());
	}

	public IItemDescriptor createItemDescriptor() {
		return (IItemDescriptor) create(DatawarehousePackage.eINSTANCE.getItemDescriptor());
	}
}
