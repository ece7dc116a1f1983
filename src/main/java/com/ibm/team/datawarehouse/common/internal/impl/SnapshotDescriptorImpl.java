/*
 * Holds a snapshot descriptor's names, version and tables in EMF's reflective store; the tables
 * come from the tableDescriptors containment list, which the name lookup scans.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A snapshot descriptor, its values in EMF's reflective store.
 */
public class SnapshotDescriptorImpl extends ModelObjectImpl implements ISnapshotDescriptor {

	public SnapshotDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public void setDbName(String dbName) {
		set("dbName", dbName); //$NON-NLS-1$
	}

	public void setQualifiedDbName(String qualifiedDbName) {
		set("qualifiedDbName", qualifiedDbName); //$NON-NLS-1$
	}

	public String getVersion() {
		return (String) get("version"); //$NON-NLS-1$
	}

	public void setVersion(String version) {
		set("version", version); //$NON-NLS-1$
	}

	/**
	 * The package builds tableDescriptors as a containment, so a table added here takes this
	 * snapshot as its container.
	 */
	@SuppressWarnings("unchecked")
	public List<ITableDescriptor> getTableDescriptors() {
		return (List<ITableDescriptor>) get("tableDescriptors"); //$NON-NLS-1$
	}

	/**
	 * Linear scan in list order: when names repeat, the first table whose name equals the argument
	 * wins. A null name matches a table with no name, and no match gives null.
	 */
	public ITableDescriptor getTableDescriptor(String name) {
		for (ITableDescriptor table : getTableDescriptors()) {
			if (name == null ? table.getName() == null : name.equals(table.getName())) {
				return table;
			}
		}
		return null;
	}
}
