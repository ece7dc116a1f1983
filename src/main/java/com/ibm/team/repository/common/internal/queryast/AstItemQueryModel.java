package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of an item class: as the root of a query, the items of its type; nested in
 * another model, the items a property refers to.
 */
public abstract class AstItemQueryModel extends AstQueryModel implements IDynamicItemQueryModel {

	/**
	 * The root model of the items of an item class.
	 */
	protected AstItemQueryModel(EClass itemClass) {
		// A root model has no parent and no property, so getRoot returns this model and getValues
		// needs its object bound in the evaluation context.
		this(null, null, itemClass);
	}

	/**
	 * The model of the items a property of the parent's objects refers to.
	 */
	protected AstItemQueryModel(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	/**
	 * The item type of this model's items.
	 */
	public IItemType getItemType() {
		// The item type comes from the model class, so two models over the same item class give
		// the same type.
		return ItemUtil.itemTypeFor(getModelClass());
	}

	public IUUIDField itemId() {
		// Made once per node through uuidField, so repeated calls return the same field object.
		return uuidField("itemId"); //$NON-NLS-1$
	}

	public IUUIDField stateId() {
		return uuidField("stateId"); //$NON-NLS-1$
	}

	/**
	 * Holds when this model's item is the item of the handle given as the argument.
	 */
	public IPredicate _eq(IItemHandleInputArg arg) {
		// The model is its own value source. Item handles compare by the string form of their item
		// id (see AstValues).
		return AstPredicate.comparison(this, AstPredicate.EQ, AstField.operand(arg));
	}

	/**
	 * Holds when this model's item is the item of one of the handles given as the arguments.
	 */
	public IPredicate _in(IItemHandleInputArg[] args) {
		return AstPredicate.in(this, AstField.operands(args));
	}

	/**
	 * Holds when there is no item here: the property leading here is unset or empty.
	 */
	public IPredicate _isNull() {
		// Unlike a comparison, this never evaluates to unknown.
		return AstPredicate.isNull(this);
	}
}
