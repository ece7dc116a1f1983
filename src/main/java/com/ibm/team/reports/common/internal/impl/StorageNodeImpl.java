/*
 * A storage node item whose type, key, sub key and content live in EMF's reflective store: every
 * getter and setter goes through eGet or eSet with the matching feature from ReportsPackage, so
 * this class keeps no fields of its own.
 */
package com.ibm.team.reports.common.internal.impl;

import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A storage node.
 */
public class StorageNodeImpl extends SimpleItemImpl implements IStorageNode {

	public StorageNodeImpl(EClass eClass) {
		super(eClass);
	}

	public String getType() {
		return (String) eGet(ReportsPackage.eINSTANCE.getStorageNode_Type());
	}

	public void setType(String type) {
		eSet(ReportsPackage.eINSTANCE.getStorageNode_Type(), type);
	}

	public String getKey() {
		return (String) eGet(ReportsPackage.eINSTANCE.getStorageNode_Key());
	}

	public void setKey(String key) {
		eSet(ReportsPackage.eINSTANCE.getStorageNode_Key(), key);
	}

	public String getSubKey() {
		return (String) eGet(ReportsPackage.eINSTANCE.getStorageNode_SubKey());
	}

	public void setSubKey(String subKey) {
		eSet(ReportsPackage.eINSTANCE.getStorageNode_SubKey(), subKey);
	}

	/**
	 * The stored value is cast to IContent, as the type and keys are cast to String.
	 */
	public IContent getContent() {
		return (IContent) eGet(ReportsPackage.eINSTANCE.getStorageNode_Content());
	}

	public void setContent(IContent content) {
		eSet(ReportsPackage.eINSTANCE.getStorageNode_Content(), content);
	}
}
