/*
 * Reads and writes an item table's item type and selection through TableDescriptorImpl's
 * name-based get and set.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IField;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * An item table descriptor, its values in EMF's reflective store.
 */
public class ItemDescriptorImpl extends TableDescriptorImpl implements IItemDescriptor {

	public ItemDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	public IItemType getItemType() {
		return (IItemType) get("itemType"); //$NON-NLS-1$
	}

	public void setItemType(IItemType itemType) {
		set("itemType", itemType); //$NON-NLS-1$
	}

	/**
	 * The live, non-unique selection list, so a query field may appear twice; it has to stay in
	 * the same order as the table's fields.
	 */
	@SuppressWarnings("unchecked")
	public List<IField> getSelection() {
		return (List<IField>) get("selection"); //$NON-NLS-1$
	}
}
