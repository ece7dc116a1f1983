/*
 * Declares four string fields that queries over process definitions can match: name, process id,
 * unique process id and owning application key. ROOT is the top-level model these queries start
 * from.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProcessDefinitionQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of process definitions.
 */
public interface BaseProcessDefinitionQueryModel extends BaseItemQueryModel {

	IStringField name();

	IStringField processId();

	IStringField uniqueProcessId();

	IStringField owningApplicationKey();

	public interface ProcessDefinitionQueryModel extends BaseProcessDefinitionQueryModel, IDynamicItemQueryModel {

		/**
		 * Created with a null parent and a null feature name.
		 */
		public static final ProcessDefinitionQueryModel ROOT = new ProcessDefinitionQueryModelImpl(null, null);
	}
}
