/*
 * Declares the queryable properties of iterations: id, name, the archived flag, a nested
 * development-line model, and the iteration type. ROOT is the instance where iteration queries
 * start.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.IterationQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of iterations.
 */
public interface BaseIterationQueryModel extends BaseItemQueryModel {

	IStringField id();

	IStringField name();

	IBooleanField archived();

	BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel internalDevelopmentLine();

	/**
	 * Typed only as a base item model, so the iteration type exposes no fields of its own here.
	 */
	BaseItemQueryModel iterationType();

	public interface IterationQueryModel extends BaseIterationQueryModel, IDynamicItemQueryModel {

		public static final IterationQueryModel ROOT = new IterationQueryModelImpl(null, null);
	}
}
