/*
 * Declares the queryable fields of contributors: user id, name and email address as strings, and
 * an archived flag.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of contributors.
 */
public interface BaseContributorQueryModel extends BaseItemQueryModel {

	IStringField userId();

	IStringField name();

	IStringField emailAddress();

	IBooleanField archived();

	/**
	 * The single-valued form; its ROOT is one shared instance built with two null arguments, while
	 * the many-valued form below has no such constant.
	 */
	public interface ContributorQueryModel extends BaseContributorQueryModel, IDynamicItemQueryModel {

		public static final ContributorQueryModel ROOT = new ContributorQueryModelImpl(null, null);
	}

	/**
	 * The contributors a many-valued property refers to.
	 */
	public interface ManyContributorQueryModel extends BaseContributorQueryModel, IDynamicItemQueryModel {
	}
}
