/*
 * Stores a field descriptor's values in EMF's reflective feature store and looks up each
 * FieldDescriptor feature by name on every call. Two getters add defaults: the qualified name
 * falls back to the name, and the aggregation kind falls back to NONE. The owning table is read
 * from the object's container rather than from a feature.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A field descriptor, its values in EMF's reflective store; its table is its container.
 */
public class FieldDescriptorImpl extends ModelObjectImpl implements IFieldDescriptor {

	public FieldDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The names must match the features DatawarehousePackage creates on FieldDescriptor.
	 */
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

	/**
	 * E.g. with name ID and no qualified name set, the stored value is null and ID is returned.
	 */
	public String getQualifiedName() {
		String qualifiedName = (String) get("qualifiedName"); //$NON-NLS-1$
		return qualifiedName == null ? getName() : qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		set("qualifiedName", qualifiedName); //$NON-NLS-1$
	}

	public String getDbName() {
		return (String) get("dbName"); //$NON-NLS-1$
	}

	public void setDbName(String dbName) {
		set("dbName", dbName); //$NON-NLS-1$
	}

	/**
	 * No fallback here, unlike the aggregation kind, so the result is null until a kind is set.
	 */
	public FieldKind getFieldKind() {
		return (FieldKind) get("fieldKind"); //$NON-NLS-1$
	}

	public void setFieldKind(FieldKind fieldKind) {
		set("fieldKind", fieldKind); //$NON-NLS-1$
	}

	/**
	 * NONE when none was set.
	 */
	public AggregationKind getAggregationKind() {
		AggregationKind kind = (AggregationKind) get("aggregationKind"); //$NON-NLS-1$
		return kind == null ? AggregationKind.NONE : kind;
	}

	public void setAggregationKind(AggregationKind aggregationKind) {
		set("aggregationKind", aggregationKind); //$NON-NLS-1$
	}

	/**
	 * flags is declared as EINT, so the stored value is an Integer and is unboxed here.
	 */
	public int getFlags() {
		return ((Integer) get("flags")).intValue(); //$NON-NLS-1$
	}

	public void setFlags(int flags) {
		set("flags", Integer.valueOf(flags)); //$NON-NLS-1$
	}

	public ITableDescriptor getReference() {
		return (ITableDescriptor) get("reference"); //$NON-NLS-1$
	}

	public void setReference(ITableDescriptor reference) {
		set("reference", reference); //$NON-NLS-1$
	}

	/**
	 * The object holding the field, read from EMF containment; null while the field belongs to no
	 * container.
	 */
	public ITableDescriptor getTableDescriptor() {
		return (ITableDescriptor) eContainer();
	}
}
