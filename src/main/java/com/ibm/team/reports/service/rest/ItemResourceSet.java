package com.ibm.team.reports.service.rest;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.rest.exceptions.InternalRepositoryException;
import com.ibm.team.reports.service.rest.exceptions.InvalidPagePositionException;
import com.ibm.team.reports.service.rest.exceptions.InvalidPageSizeException;
import com.ibm.team.reports.service.rest.exceptions.InvalidQueryException;
import com.ibm.team.reports.service.rest.exceptions.InvalidQueryIdentifierException;
import com.ibm.team.reports.service.rest.exceptions.InvalidResourceException;
import com.ibm.team.reports.service.rest.internal.EObjectResourceSet;
import com.ibm.team.reports.service.rest.internal.util.ItemHandleResultIterator;
import com.ibm.team.reports.service.rest.internal.util.ItemQueryResultIterator;
import com.ibm.team.reports.service.rest.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The core resource set implementation for repository backed item resource sets.
 * 
 * @see IResourceSet
 */
public final class ItemResourceSet extends EObjectResourceSet {

    /**
     * The optional resource identifiers
     */
    private IFieldDefinition rootField;
    /**
     * The identifiers are a path split into segments, and next reads them as the root at index 1,
     * the field name at index 2 and the value from index 3 onward.
     */
    private List<String> resourceIdentifiers;

    /**
     * The optional item handles to fetch
     */
    private final List<IItemHandle> itemHandles;

    /**
     * The internal dynamic query model
     */
    private final IDynamicItemQueryModel model;

    /**
     * The optional query results information
     */
    private final String queryId;
    /**
     * The page position and page size only apply when a query id is used to store or read back
     * saved results.
     */
    private final int pagePos;
    private final int pageSize;
    private final boolean newQueryId;

    /**
     * The internal EObject iterator
     */
    private IResultIterator<IItemHandle> iterator = null;

    /**
     * Construct a repository item resource set
     * 
     * @param resource
     *            The core resource type.
     * @param type
     *            The type of the item to create.
     * @param rootField
     *            The root field of the field identifiers
     * @param resourceIdentifiers
     *            The array of the resource identifiers
     * @param filter
     *            The filter to search the items for
     * @param fields
     *            The fields to display for the item.
     * @param modifiedSince
     *            The last time the item was modified.
     * @param queryId
     *            The optional query identifier to store query results
     * @param pagePos
     *            The position for the paged page token for query results
     * @param pageSize
     *            The size of the paged size for the query results
     * @param newQueryId
     *            The flag indicating whether or not a new query identifier is
     *            being used
     * 
     * @throws ResourceErrorMessageException
     *             an exception with the resources
     */
    public ItemResourceSet(IRepositoryResource resource, IItemType type, IFieldDefinition rootField,
            List<String> resourceIdentifiers, IFilter filter, List<IFieldDefinition> fields, Date modifiedSince,
            String queryId, int pagePos, int pageSize, boolean newQueryId) throws ResourceErrorMessageException {
        // Top level sets are not nested and have no fixed handle list, so next runs the query on
        // the model.
        this(resource, type, rootField, resourceIdentifiers, filter, fields, modifiedSince, false, null, queryId,
                pagePos, pageSize, newQueryId);
    }

    /**
     * Construct a repository nested item resource set
     * 
     * @param resource
     *            The core resource type.
     * @param type
     *            The type of the item to create.
     * @param filter
     *            The filter to search the handles for
     * @param fields
     *            The fields to display for the item.
     * @param itemHandles
     *            The list of item handles to fetch information for.
     * 
     * @throws ResourceErrorMessageException
     *             if there is an exception with the resources
     */
    public ItemResourceSet(IRepositoryResource resource, IItemType type, IFilter filter, List<IFieldDefinition> fields,
            boolean nested, List<IItemHandle> itemHandles) throws ResourceErrorMessageException {
        // Nested sets use no identifiers, no query id and a zero page size, so they are never
        // paged through the resource service.
        this(resource, type, null, null, filter, fields, null, nested, itemHandles, null, 0, 0, false);
    }

    /**
     * Construct a repository item resource set
     * 
     * @param resource
     *            The core resource type.
     * @param type
     *            The type of the item to create.
     * @param rootField
     *            The root field of the field identifiers
     * @param resourceIdentifiers
     *            The array of the resource identifiers
     * @param filter
     *            The filter to search the handles for
     * @param fields
     *            The fields to display for the item.
     * @param modifiedSince
     *            The last time the item was modified.
     * @param itemHandles
     *            The list of item handles to fetch information for.
     * @param queryId
     *            The optional query identifier to store query results
     * @param pagePos
     *            The position for the paged page token for query results
     * @param pageSize
     *            The size of the paged size for the query results
     * @param newQueryId
     *            The flag indicating whether or not a new query identifier is
     *            being used
     * 
     * @throws ResourceErrorMessageException
     *             if there is an exception with the resources
     */
    public ItemResourceSet(IRepositoryResource resource, IItemType type, IFieldDefinition rootField,
            List<String> resourceIdentifiers, IFilter filter, List<IFieldDefinition> fields, Date modifiedSince,
            boolean nested, List<IItemHandle> itemHandles, String queryId, int pagePos, int pageSize, boolean newQueryId)
            throws ResourceErrorMessageException {
        super(resource, type, filter, fields, modifiedSince, nested);
        // Negative paging values are rejected early, before next can try to read them.
        if (pagePos < 0) {
            throw new InvalidPagePositionException(pagePos);
        }
        if (pageSize < 0) {
            throw new InvalidPageSizeException(pageSize);
        }
        this.rootField = rootField;
        this.resourceIdentifiers = resourceIdentifiers;
        this.itemHandles = itemHandles;
        this.queryId = queryId;
        this.pagePos = pagePos;
        this.pageSize = pageSize;
        this.newQueryId = newQueryId;
        // The query model may be null, and next returns false on every path that needs it.
        this.model = type.getQueryModel();
    }

    /**
     * Advances to the next item, running or reusing the query on the first
     * call.
     */
    public boolean next() throws ResourceErrorMessageException {
        // An empty handle list means no results and needs no query, while a null list means the
        // type is queried instead.
        if ((itemHandles != null) && itemHandles.isEmpty()) {
            return false;
        }

        IItemHandle itemHandle = null;

        try {

            eObject = null;

            IRepositoryResource resource = getResource();
            if (iterator == null) {
                // Items of a hidden type owned by another component are never queried here; only
                // the handles given are passed back.
                if (ResourceUtil.isHidden(type) && (!getResource().getComponentId().equals(type.getNamespaceURI()))) {
                    if (itemHandles == null) {
                        return false;
                    }
                    iterator = new ItemHandleResultIterator(itemHandles);
                } else {
                    IResourceService resourceService = resource.getResourceService();
                    // The query runs on the first use of a query id, or when a new id is asked
                    // for; otherwise results saved earlier are read back.
                    if (queryId == null || newQueryId) {
                        IPredicate predicate = null;
                        // check to see if there is a resource identifier
                        if (resourceIdentifiers != null) {
                            int size = resourceIdentifiers.size();
                            // A path like x/root/name/a/b has five segments and gives root "root",
                            // name "name" and value "a/b", because segments after the third are
                            // joined with '/'.
                            if (size > 3) {
                                String root = null;
                                String name = null;
                                String value = null;
                                StringBuffer buffer = new StringBuffer();
                                int index = 0;
                                for (String id : resourceIdentifiers) {
                                    // Index 0 is never read, so the first segment can be anything.
                                    if (index == 1) {
                                        root = id;
                                    } else if (index == 2) {
                                        name = id;
                                    } else if (index > 2) {
                                        if (index > 3) {
                                            buffer.append('/');
                                        }
                                        buffer.append(id);
                                    }
                                    index++;
                                }
                                if (buffer.length() > 0) {
                                    value = buffer.toString();
                                }
                                // validate if these are null
                                if ((root == null) || (name == null) || (value == null)) {
                                    // throwInvalidResource always throws, so root, name and value
                                    // are not null past this point.
                                    throwInvalidResource();
                                }

                                // check that the root identifier matches the
                                // root field
                                if ((rootField == null) || !root.equals(rootField.getSimpleName())) {
                                    // A root that does not match is not an error; it just yields
                                    // no rows.
                                    return false;
                                }

                                // transform resource field name to a valid
                                // field
                                name = getResource().getActualFieldName(type, name);

                                // find the actual attribute
                                EStructuralFeature feature = eClass.getEStructuralFeature(name);
                                if (feature == null) {
                                    return false;
                                }

                                // check to see if the attribute is correct
                                if (feature instanceof EReference) {
                                    // Only plain attributes can be matched by identifier; a
                                    // reference to another item yields no rows.
                                    return false;
                                }

                                EAttribute attribute = ((EAttribute) feature);
                                if (model == null) {
                                    return false;
                                }
                                IField field = model.getField(name);
                                // A field the query model does not know leaves the predicate
                                // unset, so any later filters still apply without an identifier
                                // match.
                                if (field != null) {
                                    String type = ResourceUtil.getType(attribute.getEAttributeType());
                                    if (field instanceof IBooleanField) {
                                        predicate = ((IBooleanField) field)._eq(new Boolean(value));
                                    } else if (field instanceof INumericField) {
                                        Number n;
                                        // Only these four numeric types are supported; any other
                                        // type rejects the request, and a badly formed number
                                        // throws NumberFormatException.
                                        if (type.equals("xs:integer")) {
                                            n = new Integer(value);
                                        } else if (type.equals("xs:long")) {
                                            n = new Long(value);
                                        } else if (type.equals("xs:float")) {
                                            n = new Float(value);
                                        } else if (type.equals("xs:double")) {
                                            n = new Double(value);
                                        } else {
                                            throw new InvalidQueryException(value);
                                        }
                                        predicate = ((INumericField) field)._eq(n);
                                    } else if (field instanceof IDateTimeField) {
                                        Date t;
                                        try {
                                            t = ResourceUtil.stringToDate(value);
                                        } catch (ParseException e) {
                                            throw new InvalidQueryException(e.getMessage());
                                        }
                                        predicate = ((IDateTimeField) field)._eq(t);
                                    } else if (field instanceof IUUIDField) {
                                        // The value must be in the repository's UUID text form.
                                        predicate = ((IUUIDField) field)._eq(UUID.valueOf(value));
                                    } else if (field instanceof IStringField) {
                                        predicate = ((IStringField) field)._eq(value);
                                    } else if (field instanceof IEnumField) {
                                        // Enum values given as text are turned into their integer
                                        // value before comparing.
                                        int intValue = getEnumIntValue(value, attribute);
                                        predicate = ((IEnumField) field)._eq(intValue);
                                    } else {
                                        throwInvalidResource();
                                    }
                                }
                            } else if (size > 1) {
                                // Two or three segments are too short to name root, field and
                                // value, while zero or one segment means no identifier match at
                                // all.
                                throwInvalidResource();
                            }
                        }
                        // check to see if there is a filter
                        if (filter != null) {
                            if (model == null) {
                                return false;
                            }
                            // Filters need the model to build predicates, so a type without one
                            // gives no results at all.
                            IPredicate p = buildPredicate(model, filter);
                            if (predicate == null) {
                                predicate = p;
                            } else {
                                predicate = predicate._and(p);
                            }
                        }
                        // check to see if there is a modified since filter
                        if (modifiedSince != null) {
                            // The resource may return null to mean no modified since restriction
                            // for this type.
                            IPredicate p = getResource().createModifiedSincePredicate((IItemType) type, modifiedSince);
                            if (p != null) {
                                if (predicate == null) {
                                    predicate = p;
                                } else {
                                    predicate = predicate._and(p);
                                }
                            }
                        }
                        // check to see if the resource defines a custom
                        // predicate that needs to be and'ed. Do this above the
                        // predicate check for a handle list
                        IPredicate p = resource.createCustomPredicate((IItemType) type);
                        if (p != null) {
                            if (predicate == null) {
                                predicate = p;
                            } else {
                                predicate = predicate._and(p);
                            }
                        }
                        // Build the item query.
                        IItemQuery query = null;
                        if (itemHandles == null) {
                            if (model == null) {
                                return false;
                            }
                            query = IItemQuery.FACTORY.newInstance(model);

                            // Add the filter if present.
                            if (predicate != null)
                                query.filter(predicate);
                        } else {
                            // With handles given and nothing to filter, the handles are used as
                            // they are, without any query.
                            if (predicate == null) {
                                iterator = new ItemHandleResultIterator(itemHandles);
                            } else {
                                if (model == null) {
                                    return false;
                                }
                                IField f = model.getField(IItem.ITEM_ID_PROPERTY);
                                // If the type has no UUID item id field, no query is built, so the
                                // iterator stays null and next returns false.
                                if ((f != null) && (f instanceof IUUIDField)) {
                                    IUUIDField field = (IUUIDField) f;
                                    IPredicate p1 = Util.inHandleList(field, itemHandles);
                                    predicate = predicate._and(p1);
                                    query = IItemQuery.FACTORY.newInstance(model);
                                    query.filter(predicate);
                                }
                            }
                        }
                        if ((iterator == null) && (query != null)) {
                            ItemQueryResultIterator queryResults = new ItemQueryResultIterator(
                                    resource.getQueryService(), query, new Object[0]);
                            try {
                                if (queryId == null) {
                                    iterator = new ItemHandleResultIterator(queryResults);
                                } else {
                                    // The results are saved under the query id and then read back
                                    // one page at a time from the start.
                                    resourceService.saveQueryResults(queryId, type.getName(), queryResults);
                                    iterator = resourceService.getQueryResults(queryId, type.getName(), pagePos,
                                            pageSize);
                                }
                            } finally {
                                // The live query results are always closed, because paging is
                                // served from the saved copy or the wrapping iterator.
                                queryResults.close();
                            }
                        } else if ((iterator != null) && (queryId != null)) {
                            // A plain handle list is saved under the query id too, so paged reads
                            // behave the same way.
                            resourceService.saveQueryResults(queryId, type.getName(), iterator);
                            iterator = resourceService.getQueryResults(queryId, type.getName(), pagePos, pageSize);
                        }
                    } else {
                        iterator = resourceService.getQueryResults(queryId, type.getName(), pagePos, pageSize);
                        if (iterator == null) {
                            // A query id with nothing saved under it is an error for the caller,
                            // not just an empty result.
                            throw new InvalidQueryIdentifierException(queryId);
                        }
                    }
                }
            }

            if (iterator == null) {
                return false;
            }

            while (true) {
                if (!iterator.hasNext()) {
                    // The iterator is closed and cleared when it runs out, so a later call starts
                    // the lookup again.
                    iterator.close();
                    iterator = null;
                    return false;
                }

                itemHandle = (IItemHandle) iterator.next();

                IItemType t = itemHandle.getItemType();
                // Hidden foreign items are not fetched; a bare item with only its item id and
                // state id set is returned instead.
                if (ResourceUtil.isHidden(t) && (!getResource().getComponentId().equals(t.getNamespaceURI()))) {
                    Item item = (Item) itemHandle.getItemType().createItem();
                    item.setItemId(itemHandle.getItemId());
                    item.setStateId(itemHandle.getStateId());
                    eObject = (EObject) item;
                    return true;
                }

                eObject = (EObject) fetchItem(itemHandle, fields);
                // A null fetch result is skipped so the loop moves on to the next handle.
                if (eObject != null) {
                    return true;
                }
            }
        } catch (TeamRepositoryException e) {
            // The handle being read at the time of failure is attached; it is null if the failure
            // happened before iteration started.
            throw new InternalRepositoryException(e, itemHandle);
        }
    }

    /**
     * Throw an invalid resource exception.
     * 
     * @throws InvalidResourceException
     *             The exception thrown.
     */
    private void throwInvalidResource() throws InvalidResourceException {
        // This method always throws; with no identifiers, the message is empty.
        if (resourceIdentifiers == null) {
            throw new InvalidResourceException("");
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String id : resourceIdentifiers) {
            // Null segments are left out of the message path, so null entries never produce an
            // empty segment.
            if (id == null) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append('/');
            }
            sb.append(id);
        }
        throw new InvalidResourceException(sb.toString());
    }
}
