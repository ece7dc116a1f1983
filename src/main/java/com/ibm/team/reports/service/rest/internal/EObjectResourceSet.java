/*
 * Presents model objects of one type as rows and reads the requested field values from the current
 * object. next walks an iterator of objects that only the private nested constructor fills; while
 * it is unset, next finds no rows. getFieldValue tries a custom value from the resource first,
 * then the special item properties, then the object's structural feature. References become nested
 * resource sets, and UUIDs, dates and enumerators become text. buildPredicate turns a request
 * filter into a query predicate by joining, with AND, one predicate per condition, taken from the
 * resource's custom builder or built by field kind.
 */
package com.ibm.team.reports.service.rest.internal;

import com.ibm.rational.dataservices.IResourceSet;
import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.rational.dataservices.interfaces.filter.IRelationalOperator;
import com.ibm.team.reports.service.rest.IRepositoryResource;
import com.ibm.team.reports.service.rest.ItemHistoryResourceSet;
import com.ibm.team.reports.service.rest.ItemResourceSet;
import com.ibm.team.reports.service.rest.exceptions.InvalidFieldException;
import com.ibm.team.reports.service.rest.exceptions.InvalidQueryException;
import com.ibm.team.reports.service.rest.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Rows of model objects of one type: the values of the fields asked for of the current object.
 * A reference is answered as nested rows; itemHistory as the states of an auditable item. The
 * subclasses find the objects, filtered by predicates built from the request's filter.
 */
public class EObjectResourceSet implements IResourceSet {

	/**
	 * Maps field names and supplies custom values, predicates, URLs and item fetching for this
	 * set's type.
	 */
	private final IRepositoryResource resource;
	protected final IType type;
	/**
	 * Comes from ResourceUtil.getEClass(type); when it is null, fields is null too.
	 */
	protected final EClass eClass;
	protected final IFilter filter;
	protected final Date modifiedSince;
	private final List<IFieldDefinition> fieldDefinitions;

	/**
	 * The properties to fetch of each item, or null for all.
	 */
	protected final String[] fields;

	/**
	 * The current object, or null.
	 */
	protected EObject eObject;

	/**
	 * Only the nested-objects constructor sets this; while it is null, next returns false.
	 */
	private Iterator<? extends EObject> objects;

	/**
	 * @param nested whether the rows are nested in another set's rows; nested or not, they are read alike
	 */
	protected EObjectResourceSet(IRepositoryResource resource, IType type, IFilter filter, List<IFieldDefinition> fields, Date modifiedSince, boolean nested) throws ResourceErrorMessageException {
		this.resource = resource;
		this.type = type;
		this.eClass = ResourceUtil.getEClass(type);
		this.filter = filter;
		this.fieldDefinitions = fields == null ? Collections.<IFieldDefinition> emptyList() : fields;
		this.modifiedSince = modifiedSince;
		// Runs last, because properties reads eClass, resource, type and modifiedSince, all
		// assigned above; moving it earlier would read nulls.
		this.fields = properties(fields);
	}

	/**
	 * Rows of objects an item contains.
	 */
	private EObjectResourceSet(IRepositoryResource resource, IType type, List<IFieldDefinition> fields, List<? extends EObject> objects) throws ResourceErrorMessageException {
		// Nested rows carry no filter and no modification date, so properties adds no modified
		// property for them.
		this(resource, type, null, fields, null, true);
		this.objects = objects.iterator();
	}

	private String[] properties(List<IFieldDefinition> definitions) throws ResourceErrorMessageException {
		// Null means fetch all properties: either no fields were asked for, or the type has no
		// EClass to check names against.
		if (definitions == null || eClass == null) {
			return null;
		}
		// Keeps insertion order and drops duplicates, so the item id always comes first even when
		// a definition also names it.
		Set<String> properties = new LinkedHashSet<String>();
		properties.add(IItem.ITEM_ID_PROPERTY);
		for (IFieldDefinition definition : definitions) {
			// Each requested name is mapped to its actual feature name, and names that are not
			// features of the class are left out of the fetch.
			String name = resource.getActualFieldName(type, definition.getSimpleName());
			if (eClass.getEStructuralFeature(name) != null) {
				properties.add(name);
			}
		}
		// The resource may add properties that its own values need; null means none.
		List<String> extra = resource.getExtraFields(type, definitions);
		if (extra != null) {
			properties.addAll(extra);
		}
		// Example: definitions name and url, where only name is a feature, with modifiedSince set
		// and no extras, give the item id property, name and the modified property, in that order.
		if (modifiedSince != null) {
			properties.add(IItem.MODIFIED_PROPERTY);
		}
		return properties.toArray(new String[properties.size()]);
	}

	public boolean next() throws ResourceErrorMessageException {
		// Leaves eObject null at the end, so getFieldValue and getURL then return null.
		eObject = objects != null && objects.hasNext() ? objects.next() : null;
		return eObject != null;
	}

	public String getURL() throws ResourceErrorMessageException {
		// Only items have URLs; contained non-item objects return null.
		return eObject instanceof IItem ? resource.getReportableUrl((IItem) eObject) : null;
	}

	public Object getFieldValue(IFieldDefinition field) throws ResourceErrorMessageException {
		if (eObject == null) {
			return null;
		}
		// A custom value takes priority over everything below; a null custom value falls through
		// to the default handling.
		Object custom = resource.getCustomFieldValue(type, eObject, field);
		if (custom != null) {
			return custom;
		}
		String name = field.getSimpleName();
		if (eObject instanceof IItem) {
			IItem item = (IItem) eObject;
			// Special names are handled before the feature lookup, and only for items. On a
			// non-item they fall through and fail as invalid fields unless the class has a feature
			// of that name.
			if (IRepositoryResource.ITEM_HISTORY_PROPERTY.equals(name)) {
				// A non-auditable item has no states, so its history is null rather than an error.
				if (!item.getItemType().isAuditable()) {
					return null;
				}
				// The history is a nested set of the item's states, with the field's own filter
				// and children and this set's modifiedSince.
				return new ItemHistoryResourceSet(resource, item.getItemType(), field.getFilter(), field.getChildren(), modifiedSince, (IAuditableHandle) item.getItemHandle());
			} else if (IRepositoryResource.UNIQUE_ID_PROPERTY.equals(name)) {
				// The unique id is derived from the item's URL by the resource's convertToMD5.
				return resource.convertToMD5(resource.getItemUrl(item));
			} else if (IRepositoryResource.URL_PROPERTY.equals(name)) {
				return resource.getReportableUrl(item);
			} else if (IRepositoryResource.ITEM_TYPE_PROPERTY.equals(name)) {
				return ResourceUtil.getQualifiedName(item.getItemType());
			}
		}
		// Looks the feature up on the object's own class, which may differ from eClass, after
		// mapping the requested name.
		EStructuralFeature feature = eObject.eClass().getEStructuralFeature(resource.getActualFieldName(type, name));
		if (feature == null) {
			// A name that is neither special nor a feature is rejected as a 400 error.
			throw new InvalidFieldException(name);
		}
		Object value = eObject.eGet(feature);
		// References always become nested rows; their raw value is never returned.
		if (feature instanceof EReference) {
			return nestedRows(field, (EReference) feature, value);
		}
		// Attributes are converted to text first, and then the resource may override the result.
		return resource.getOverriddenFieldValue(type, eObject, field, toText(value));
	}

	@SuppressWarnings("unchecked")
	private IResourceSet nestedRows(IFieldDefinition field, EReference reference, Object value) throws ResourceErrorMessageException {
		// A custom nested set takes priority; when there is none, a null value such as an unset
		// single reference returns that null custom, so there are no nested rows.
		IResourceSet custom = resource.getCustomNestedResourceSet(type, eObject, field, field.getFilter(), field.getChildren(), false);
		if (custom != null || value == null) {
			return custom;
		}
		// A many-valued reference already holds a list; a single value is wrapped so that both
		// paths below take a list.
		List<EObject> values = reference.isMany() ? (List<EObject>) value : Collections.singletonList((EObject) value);
		IType referenceType = ResourceUtil.getType(reference.getEReferenceType());
		// A class with no reportable type gives no nested rows.
		if (referenceType == null) {
			return null;
		}
		// Non-containment references to items hold handles, which go to an ItemResourceSet.
		// Contained objects and non-item types are iterated directly as in-memory objects.
		if (referenceType instanceof IItemType && !reference.isContainment()) {
			List<IItemHandle> handles = new ArrayList<IItemHandle>(values.size());
			for (EObject handle : values) {
				handles.add((IItemHandle) handle);
			}
			return new ItemResourceSet(resource, (IItemType) referenceType, field.getFilter(), field.getChildren(), true, handles);
		}
		return new EObjectResourceSet(resource, referenceType, field.getChildren(), values);
	}

	/**
	 * UUIDs, dates and enumerators become text; any other value, null included, is passed through
	 * unchanged.
	 */
	private static Object toText(Object value) {
		if (value instanceof UUID) {
			return ((UUID) value).getUuidValue();
		}
		if (value instanceof Date) {
			return ResourceUtil.dateToString((Date) value);
		}
		if (value instanceof Enumerator) {
			return ((Enumerator) value).getLiteral();
		}
		return value;
	}

	protected IRepositoryResource getResource() {
		return resource;
	}

	protected IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
		return resource.fetchItem(handle, properties);
	}

	/**
	 * The predicate of the filter's conditions, all of which must hold.
	 */
	protected IPredicate buildPredicate(IDynamicItemQueryModel model, IFilter filter) throws ResourceErrorMessageException {
		// Example: conditions a = x and b > 3 give p(a)._and(p(b)); a filter with no conditions
		// gives null.
		IPredicate predicate = null;
		for (IRelationalOperator condition : filter.getConditions()) {
			// The resource may build its own predicate for a field; a null result falls back to
			// the generic one chosen by field kind.
			IPredicate p = resource.buildCustomPredicate(type, condition.getField(), condition.getOperator(), condition.getValue());
			if (p == null) {
				p = buildPredicate(model, condition);
			}
			predicate = predicate == null ? p : predicate._and(p);
		}
		return predicate;
	}

	private IPredicate buildPredicate(IDynamicItemQueryModel model, IRelationalOperator condition) throws ResourceErrorMessageException {
		// The mapped name selects the query field, but the error reports the name as the request
		// gave it.
		String name = resource.getActualFieldName(type, condition.getField().getSimpleName());
		IField field = model.getField(name);
		if (field == null) {
			throw new InvalidFieldException(condition.getField().getSimpleName());
		}
		String value = condition.getValue();
		IRelationalOperator.RelationalOperator op = condition.getOperator();
		// Used only in InvalidQueryException messages.
		String text = name + ' ' + op.getSymbol() + ' ' + value;
		try {
			// String, UUID, boolean and enum fields take only EQ and NE; any other operator leaves
			// the if chain and reaches the final throw.
			if (field instanceof IStringField) {
				if (op == IRelationalOperator.RelationalOperator.EQ) {
					return ((IStringField) field)._eq(value);
				} else if (op == IRelationalOperator.RelationalOperator.NE) {
					return ((IStringField) field)._notEq(value);
				}
			} else if (field instanceof IUUIDField) {
				// NE is built as EQ negated.
				IPredicate p = ((IUUIDField) field)._eq(UUID.valueOf(value));
				if (op == IRelationalOperator.RelationalOperator.EQ) {
					return p;
				} else if (op == IRelationalOperator.RelationalOperator.NE) {
					return p._not();
				}
			} else if (field instanceof IBooleanField) {
				// Boolean.valueOf gives false for any text other than true, ignoring case, so a
				// bad value does not fail here.
				IPredicate p = ((IBooleanField) field)._eq(Boolean.valueOf(value));
				if (op == IRelationalOperator.RelationalOperator.EQ) {
					return p;
				} else if (op == IRelationalOperator.RelationalOperator.NE) {
					return p._not();
				}
			} else if (field instanceof IEnumField) {
				// The attribute is found on eClass by the mapped name; getEnumIntValue accepts a
				// literal name, a literal or a number.
				IPredicate p = ((IEnumField) field)._eq(getEnumIntValue(value, (EAttribute) eClass.getEStructuralFeature(name)));
				if (op == IRelationalOperator.RelationalOperator.EQ) {
					return p;
				} else if (op == IRelationalOperator.RelationalOperator.NE) {
					return p._not();
				}
			} else if (field instanceof IDateTimeField) {
				IDateTimeField f = (IDateTimeField) field;
				// Text that does not parse as a date ends in InvalidQueryException through the
				// ParseException catch.
				Date d = ResourceUtil.stringToDate(value);
				switch (op) {
				case EQ: return f._eq(d);
				case NE: return f._eq(d)._not();
				case LT: return f._lt(d);
				case LE: return f._ltOrEq(d);
				case GT: return f._gt(d);
				case GE: return f._gtOrEq(d);
				}
			} else if (field instanceof INumericField) {
				INumericField f = (INumericField) field;
				// For non-numeric text, new BigDecimal throws NumberFormatException, an
				// IllegalArgumentException, which the catch below reports as an invalid query.
				Number n = new BigDecimal(value);
				switch (op) {
				case EQ: return f._eq(n);
				case NE: return f._eq(n)._not();
				case LT: return f._lt(n);
				case LE: return f._ltOrEq(n);
				case GT: return f._gt(n);
				case GE: return f._gtOrEq(n);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidQueryException(text);
		} catch (ParseException e) {
			throw new InvalidQueryException(text);
		}
		// Reached for an operator the field's kind does not take, and for any field kind not
		// handled above.
		throw new InvalidQueryException(text);
	}

	/**
	 * The int value of an enumeration literal given by name, literal or number.
	 */
	protected int getEnumIntValue(String value, EAttribute attribute) throws ResourceErrorMessageException {
		// Matches the literal name first, then the literal text, then a plain integer.
		EEnum eEnum = (EEnum) attribute.getEAttributeType();
		EEnumLiteral literal = eEnum.getEEnumLiteral(value);
		if (literal == null) {
			literal = eEnum.getEEnumLiteralByLiteral(value);
		}
		if (literal != null) {
			return literal.getValue();
		}
		// Example: for an enum with a literal named OPEN valued 2, "OPEN" gives 2, and "5" gives 5
		// even when no literal has that value.
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// The message uses the attribute's own name, not the name from the request.
			throw new InvalidQueryException(attribute.getName() + " = " + value); //$NON-NLS-1$
		}
	}
}
