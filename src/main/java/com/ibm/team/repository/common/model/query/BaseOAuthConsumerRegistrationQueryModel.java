package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.OAuthConsumerRegistrationQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

/**
 * The query model of OAuth consumer registrations.
 */
public interface BaseOAuthConsumerRegistrationQueryModel extends BaseItemQueryModel {

	IStringField key();

	/**
	 * The extensions are key and value pairs, matched only through the predicate below.
	 */
	StringExtensionsQueryModel stringExtensions();

	/**
	 * The string extensions of a registration.
	 */
	public interface StringExtensionsQueryModel {

		/**
		 * Holds when an extension of the key has the argument's value.
		 */
		IPredicate _eqKeyValue(String key, IStringInputArg value);
	}

	public interface OAuthConsumerRegistrationQueryModel extends BaseOAuthConsumerRegistrationQueryModel, IDynamicItemQueryModel {

		/**
		 * Built with the no-argument constructor, so this model only exists as a root.
		 */
		public static final OAuthConsumerRegistrationQueryModel ROOT = new OAuthConsumerRegistrationQueryModelImpl();
	}
}
