/*
 * Declares the queryable fields of storage nodes: three string fields and a modification time.
 */
package com.ibm.team.reports.common.query;

import com.ibm.team.reports.common.query.impl.StorageNodeQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of the storage nodes.
 */
public interface IBaseStorageNodeQueryModel extends BaseItemQueryModel {

	IStringField type();

	IStringField key();

	IStringField subKey();

	IDateTimeField modified();

	/**
	 * Adds dynamic field lookup to those fields. ROOT is one shared instance, created when the
	 * interface is initialized.
	 */
	public interface IStorageNodeQueryModel extends IBaseStorageNodeQueryModel, IDynamicItemQueryModel {

		public static final IStorageNodeQueryModel ROOT = new StorageNodeQueryModelImpl();
	}
}
