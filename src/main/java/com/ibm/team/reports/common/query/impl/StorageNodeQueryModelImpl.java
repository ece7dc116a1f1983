/*
 * Backs the storage node query model with the storage node class of the reports package, returning
 * each field by a fixed name.
 */
package com.ibm.team.reports.common.query.impl;

import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.reports.common.query.IBaseStorageNodeQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The storage nodes' query model.
 */
public class StorageNodeQueryModelImpl extends AstItemQueryModel implements IBaseStorageNodeQueryModel.IStorageNodeQueryModel {

	public StorageNodeQueryModelImpl() {
		super(ReportsPackage.eINSTANCE.getStorageNode());
	}

	public IStringField type() {
		// Each accessor asks the base model for a field by a fixed string, so these strings must
		// stay in step with the storage node's attribute names.
		return stringField("type"); //$NON-NLS-1$
	}

	public IStringField key() {
		return stringField("key"); //$NON-NLS-1$
	}

	public IStringField subKey() {
		return stringField("subKey"); //$NON-NLS-1$
	}

	public IDateTimeField modified() {
		return dateTimeField("modified"); //$NON-NLS-1$
	}
}
