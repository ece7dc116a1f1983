/*
 * Implements the OAuth consumer registration model. Besides a string key field, it reaches the
 * registration's string extensions through a private nested model, whose one predicate matches a
 * key and value pair. The pair is tested in memory against the entries the evaluation context
 * yields.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstOperand;
import com.ibm.team.repository.common.internal.queryast.AstPredicate;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.internal.queryast.IAstEvaluationContext;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseOAuthConsumerRegistrationQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * The query model of the OAuth consumer registrations.
 */
public class OAuthConsumerRegistrationQueryModelImpl extends AstItemQueryModel implements BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel {

	/**
	 * No parent argument, so this class only serves as a top-level model.
	 */
	public OAuthConsumerRegistrationQueryModelImpl() {
		super(RepositoryPackage.eINSTANCE.getOAuthConsumerRegistration());
	}

	public IStringField key() {
		return stringField("key"); //$NON-NLS-1$
	}

	/**
	 * Finds the entry class from the model class instead of naming it.
	 */
	public StringExtensionsQueryModel stringExtensions() {
		// The model class must have a feature named "stringExtensions" that is a reference;
		// otherwise the lookup gives null or the cast fails.
		EClass entryClass = ((EReference) getModelClass().getEStructuralFeature("stringExtensions")).getEReferenceType(); //$NON-NLS-1$
		// The nested model has this registration as parent; the result of child(...) is cast back
		// to StringExtensions.
		return (StringExtensions) child(new StringExtensions(this, entryClass));
	}

	/**
	 * The key and value entries of the string extensions.
	 */
	private static class StringExtensions extends AstQueryModel implements StringExtensionsQueryModel {

		/**
		 * Takes the entry class from the caller, since it is read from the registration's
		 * reference.
		 */
		StringExtensions(AstQueryModel parent, EClass entryClass) {
			super(parent, "stringExtensions", entryClass); //$NON-NLS-1$
		}

		/**
		 * The key is a fixed string, while the value is a query argument that is resolved only
		 * when the predicate is evaluated.
		 */
		public IPredicate _eqKeyValue(final String key, final IStringInputArg value) {
			return new AstPredicate() {
				@Override
				public Boolean evaluate(IAstEvaluationContext context) throws TeamRepositoryException {
					// The argument is resolved once per evaluation; when it is null, no entry can
					// match and the result is FALSE.
					Object expected = ((AstOperand) value).getValue(context);
					// Tries each entry of the current registration in turn and stops at the first
					// match.
					for (Object entry : getValues(context)) {
						EObject e = (EObject) entry;
						// The "key" and "value" features are looked up by name on each entry's own
						// class. Key is the receiver here, so it must not be null when entries
						// exist. Example: entries {a=1, b=2}, key "b" and argument "2" give TRUE
						// at the second entry.
						if (key.equals(e.eGet(e.eClass().getEStructuralFeature("key"))) //$NON-NLS-1$
								&& expected != null && expected.equals(e.eGet(e.eClass().getEStructuralFeature("value")))) { //$NON-NLS-1$
							return Boolean.TRUE;
						}
					}
					// Also reached when there are no entries at all.
					return Boolean.FALSE;
				}

				@Override
				public String toString() {
					// Renders as the nested model, then the key in brackets, then the argument,
					// for example "<model>[b] = <arg>".
					return StringExtensions.this + "[" + key + "] = " + value; //$NON-NLS-1$ //$NON-NLS-2$
				}
			};
		}
	}
}
