package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A node of a query model: the objects of one model class, reached from the query's items by a
 * path of properties. The root node stands for the items themselves; each other node is the
 * value of one property of its parent's objects. Fields and nested models are made once per
 * node, so the same property always gives the same node.
 * <p>
 * A query model for a model class extends this class (or {@link AstItemQueryModel} for an item
 * class) and gives each property a method returning {@link #stringField(String)},
 * {@link #uuidField(String)} ... or, for a property holding other objects, a nested model
 * registered through {@link #child(AstQueryModel)}.
 */
public abstract class AstQueryModel implements IAstValueSource {

	private final AstQueryModel parent;
	private final String featureName;
	private final EClass modelClass;
	/**
	 * Maps a property name to either its field or its nested model. A name holds one or the other.
	 */
	private final Map<String, Object> children = new HashMap<String, Object>();

	/**
	 * @param parent the node whose objects hold this one's, or null for the root
	 * @param featureName the property of the parent's objects, or null for the root
	 * @param modelClass the model class of this node's objects
	 */
	protected AstQueryModel(AstQueryModel parent, String featureName, EClass modelClass) {
		this.parent = parent;
		this.featureName = featureName;
		this.modelClass = modelClass;
	}

	public AstQueryModel getParent() {
		return parent;
	}

	public String getFeatureName() {
		return featureName;
	}

	public EClass getModelClass() {
		return modelClass;
	}

	/**
	 * The root node of the model this node belongs to.
	 */
	public AstQueryModel getRoot() {
		// Walks up one parent per step, so the depth equals the length of the property path.
		return parent == null ? this : parent.getRoot();
	}

	/**
	 * Whether the parent's property that leads here holds many values.
	 */
	public boolean isMany() {
		if (parent == null) {
			return false;
		}
		// The property is looked up by name on the parent's class. An unknown name gives false.
		EStructuralFeature feature = parent.getModelClass().getEStructuralFeature(featureName);
		return feature != null && feature.isMany();
	}

	/**
	 * The objects at this node in a row: the bound object, or the values of the property on each
	 * object of the parent. A handle whose item class, but not its handle class, has the property
	 * is replaced by the current state of its item.
	 */
	public List<Object> getValues(IAstEvaluationContext context) throws TeamRepositoryException {
		// A bound node yields exactly its bound object and does not consult its parent.
		if (context.isBound(this)) {
			return Collections.singletonList(context.getBoundObject(this));
		}
		if (parent == null) {
			// An unbound root has nothing to derive its objects from.
			throw new IllegalStateException("The query is not over the items of " + modelClass.getName()); //$NON-NLS-1$
		}
		List<Object> result = new ArrayList<Object>();
		// Values multiply along many-valued paths. For example, 2 parent objects with 3 elements
		// each give 6 values.
		for (Object owner : parent.getValues(context)) {
			addPropertyValues(owner, featureName, context, result);
		}
		return result;
	}

	/**
	 * Adds the values of a property of an object: null for a null owner or an unset single value,
	 * each element for a many-valued property.
	 */
	static void addPropertyValues(Object owner, String name, IAstEvaluationContext context, List<Object> result) throws TeamRepositoryException {
		// Also covers a null owner. It adds one null, so a path through an unset reference yields
		// null and IsNull holds.
		if (!(owner instanceof EObject)) {
			result.add(null);
			return;
		}
		EObject eObject = (EObject) owner;
		EStructuralFeature feature = eObject.eClass().getEStructuralFeature(name);
		// Only a bare handle is resolved, because an item already carries its properties. If
		// resolution gives null, the value added is null.
		if (feature == null && owner instanceof IItemHandle && !(owner instanceof IItem)) {
			IItem item = context.resolve((IItemHandle) owner);
			eObject = (EObject) item;
			feature = eObject == null ? null : eObject.eClass().getEStructuralFeature(name);
		}
		if (feature == null) {
			result.add(null);
			return;
		}
		Object value = eObject.eGet(feature);
		if (feature.isMany()) {
			// An empty list adds nothing, so the node may have no values at all.
			result.addAll((List<?>) value);
		} else {
			result.add(value);
		}
	}

	/**
	 * The field of the property with this name; see {@link com.ibm.team.repository.common.query.ast.IDynamicQueryModel#getField(String)}.
	 */
	public IField getField(String name) {
		EStructuralFeature feature = modelClass.getEStructuralFeature(name);
		// Only attributes become fields. References and unknown names give null.
		if (!(feature instanceof EAttribute)) {
			return null;
		}
		// EEnum is checked before the instance class, because an enum's instance class may not be
		// an Enumerator type.
		if (feature.getEType() instanceof EEnum) {
			return enumField(name);
		}
		Class<?> type = feature.getEType().getInstanceClass();
		if (type == String.class) {
			return stringField(name);
		}
		if (type == UUID.class) {
			return uuidField(name);
		}
		// Subclasses of Date count as date-time as well.
		if (type != null && Date.class.isAssignableFrom(type)) {
			return dateTimeField(name);
		}
		if (type == boolean.class || type == Boolean.class) {
			return booleanField(name);
		}
		if (type != null && Enumerator.class.isAssignableFrom(type)) {
			return enumField(name);
		}
		if (type != null && (Number.class.isAssignableFrom(type) || type == int.class || type == long.class
				|| type == short.class || type == byte.class || type == float.class || type == double.class)) {
			return numericField(name);
		}
		return null;
	}

	protected AstStringField stringField(String name) {
		return (AstStringField) field(name, AstStringField.class);
	}

	protected AstUUIDField uuidField(String name) {
		return (AstUUIDField) field(name, AstUUIDField.class);
	}

	protected AstDateTimeField dateTimeField(String name) {
		return (AstDateTimeField) field(name, AstDateTimeField.class);
	}

	protected AstBooleanField booleanField(String name) {
		return (AstBooleanField) field(name, AstBooleanField.class);
	}

	protected AstNumericField numericField(String name) {
		return (AstNumericField) field(name, AstNumericField.class);
	}

	protected AstEnumField enumField(String name) {
		return (AstEnumField) field(name, AstEnumField.class);
	}

	private synchronized AstField field(String name, Class<? extends AstField> kind) {
		Object existing = children.get(name);
		// Cached per name, so the same property always gives the same field object. Asking for
		// another kind under that name, or for a name held by a nested model, throws.
		if (existing != null) {
			if (!kind.isInstance(existing)) {
				throw new IllegalArgumentException(name + " is not a " + kind.getSimpleName()); //$NON-NLS-1$
			}
			return (AstField) existing;
		}
		AstField field;
		if (kind == AstStringField.class) {
			field = new AstStringField(this, name);
		} else if (kind == AstUUIDField.class) {
			field = new AstUUIDField(this, name);
		} else if (kind == AstDateTimeField.class) {
			field = new AstDateTimeField(this, name);
		} else if (kind == AstBooleanField.class) {
			field = new AstBooleanField(this, name);
		} else if (kind == AstNumericField.class) {
			field = new AstNumericField(this, name);
		} else {
			// The six accessor methods above are the only callers, so this branch is reached only
			// for AstEnumField.
			field = new AstEnumField(this, name);
		}
		children.put(name, field);
		return field;
	}

	/**
	 * Registers a nested model made for one of this node's properties, unless one was made for it
	 * before; returns the registered one. The nested model must have this node as parent.
	 */
	protected synchronized AstQueryModel child(AstQueryModel nested) {
		// The parent is checked by identity, so a nested model made for another node is rejected.
		if (nested.getParent() != this) {
			throw new IllegalArgumentException(nested.getFeatureName() + " is not a property of " + this); //$NON-NLS-1$
		}
		Object existing = children.get(nested.getFeatureName());
		// The first registration wins and the new model is dropped. Callers must use the returned
		// model.
		if (existing instanceof AstQueryModel) {
			return (AstQueryModel) existing;
		}
		children.put(nested.getFeatureName(), nested);
		return nested;
	}

	/**
	 * The path of the node from the root, as "Root.property.property".
	 */
	@Override
	public String toString() {
		return parent == null ? modelClass.getName() : parent + "." + featureName; //$NON-NLS-1$
	}
}
