/*
 * Stores a table descriptor's values in EMF's reflective store by feature name; the item, data and
 * view descriptor classes extend it and reuse its protected get and set. Row ordering is kept as
 * two parallel lists, orderFieldDescriptors and orderKinds, that stay aligned by index.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.OrderKind;
import com.ibm.team.datawarehouse.common.ProviderKind;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A table descriptor, its values in EMF's reflective store.
 */
public class TableDescriptorImpl extends ModelObjectImpl implements ITableDescriptor {

	public TableDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Protected so subclasses can reach their own features and the inherited ones, which their
	 * EClasses get through the table supertype.
	 */
	protected Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	protected void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public String getQualifiedDbName() {
		return (String) get("qualifiedDbName"); //$NON-NLS-1$
	}

	public void setQualifiedDbName(String qualifiedDbName) {
		set("qualifiedDbName", qualifiedDbName); //$NON-NLS-1$
	}

	public String getSnapshotName() {
		return (String) get("snapshotName"); //$NON-NLS-1$
	}

	public void setSnapshotName(String snapshotName) {
		set("snapshotName", snapshotName); //$NON-NLS-1$
	}

	public ProviderKind getProviderKind() {
		return (ProviderKind) get("providerKind"); //$NON-NLS-1$
	}

	public void setProviderKind(ProviderKind providerKind) {
		set("providerKind", providerKind); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	public List<IFieldDescriptor> getPublicFieldDescriptors() {
		return (List<IFieldDescriptor>) get("publicFieldDescriptors"); //$NON-NLS-1$
	}

	public IFieldDescriptor getKeyFieldDescriptor() {
		return (IFieldDescriptor) get("keyFieldDescriptor"); //$NON-NLS-1$
	}

	public void setKeyFieldDescriptor(IFieldDescriptor keyField) {
		set("keyFieldDescriptor", keyField); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	public List<IFieldDescriptor> getOrderFieldDescriptors() {
		return (List<IFieldDescriptor>) get("orderFieldDescriptors"); //$NON-NLS-1$
	}

	/**
	 * Appends to both lists so that index i of orderKinds holds the kind of field i; adding to
	 * getOrderFieldDescriptors() alone would leave the two lists misaligned.
	 */
	@SuppressWarnings("unchecked")
	public void addOrderFieldDescriptor(IFieldDescriptor field, OrderKind orderKind) {
		getOrderFieldDescriptors().add(field);
		((List<Object>) get("orderKinds")).add(orderKind); //$NON-NLS-1$
	}

	/**
	 * E.g. after adding A ASCENDING and B DESCENDING, B sits at index 1 and gets DESCENDING, while
	 * a field never added gives -1 and NONE. A field added twice gets its first kind, because
	 * indexOf finds the first match.
	 */
	public OrderKind getOrderKind(IFieldDescriptor field) {
		int index = getOrderFieldDescriptors().indexOf(field);
		return index < 0 ? OrderKind.NONE : (OrderKind) ((List<?>) get("orderKinds")).get(index); //$NON-NLS-1$
	}
}
