package com.ibm.team.reports.service.rest;

import com.ibm.rational.dataservices.IPagedProxy;
import com.ibm.rational.dataservices.IResource;
import com.ibm.rational.dataservices.IResourceSet;
import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.rational.dataservices.interfaces.filter.IRelationalOperator;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.reports.service.rest.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;

import java.util.Date;
import java.util.List;

/**
 * Base interface or extending of {@link IResource} to provide more capabilities
 * which interact with the repository.
 * 
 */
public interface IRepositoryResource extends IResource, IPagedProxy {

    /**
     * Names of the item extension features.
     */
    public static final String ITEM_STRING_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_STRING_EXTENSIONS.getName();
    /**
     * Each extension property name is read from the corresponding ResourceUtil feature when the
     * interface is initialized, so it always matches that feature's name rather than a separate
     * literal.
     */
    public static final String ITEM_INT_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_INT_EXTENSIONS.getName();
    public static final String ITEM_BOOLEAN_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_BOOLEAN_EXTENSIONS.getName();
    public static final String ITEM_TIMESTAMP_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_TIMESTAMP_EXTENSIONS.getName();
    public static final String ITEM_LONG_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_LONG_EXTENSIONS.getName();
    /**
     * The medium, large and big decimal names below follow the same rule: each is taken from its
     * ResourceUtil feature, not written out as text.
     */
    public static final String ITEM_MEDIUM_STRING_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_MEDIUM_STRING_EXTENSIONS
            .getName();
    public static final String ITEM_LARGE_STRING_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_LARGE_STRING_EXTENSIONS
            .getName();
    public static final String ITEM_BIG_DECIMAL_EXTENSIONS_PROPERTY = ResourceUtil.ITEM_BIG_DECIMAL_EXTENSIONS
            .getName();

    /**
     * Name of the helper internal id feature.
     */
    public static final String INTERNAL_HELPER_ID_PROPERTY = RepositoryPackage.eINSTANCE.getHelper_InternalId()
            .getName();

    /**
     * Required properties.
     */
    public static final String HREF_PROPERTY = "href"; //$NON-NLS-1$
    /**
     * These are fixed literals that appear as property names, so changing one changes the name
     * callers see and must look up.
     */
    public static final String UNIQUE_ID_PROPERTY = "uniqueId"; //$NON-NLS-1$
    public static final String URL_PROPERTY = "reportableUrl"; //$NON-NLS-1$
    public static final String HELPER_ID_PROPERTY = "helperId"; //$NON-NLS-1$
    public static final String ITEM_HISTORY_PROPERTY = "itemHistory"; //$NON-NLS-1$
    public static final String AUDITABLE_LINKS_PROPERTY = "auditableLinks"; //$NON-NLS-1$
    /**
     * The value and literal names apply to enumeration resources, which are described by these two
     * properties.
     */
    public static final String ENUMERATION_VALUE_PROPERTY = "value"; //$NON-NLS-1$
    public static final String ENUMERATION_LITERAL_PROPERTY = "literal"; //$NON-NLS-1$

    /**
     * Internal property name for the item type
     */
    public static final String ITEM_TYPE_PROPERTY = "itemType"; //$NON-NLS-1$

    /**
     * The direction of a link - forward, backward, or both
     * 
     */
    public enum LinkDirection {
        /**
         * The constant names are lower case and keep that spelling in name() and valueOf(), so
         * callers that parse or print them depend on it.
         */
        forward, backward, both;
    }

    /**
     * Sets the resource type of this repository resource.
     * 
     * @param resourceType
     *            The string that identifies the resource.
     */
    public void setResourceTypeName(String resourceType);

    /**
     * Retrieves the actual field name based on a conversion from the resource
     * field name.
     * 
     * @param type
     *            The resource type to retrieve.
     * @param fieldName
     *            The name of the field.
     * @return The actual name of the field
     * @throws ResourceErrorMessageException
     *             if there is an error generating the field name type.
     */
    public String getActualFieldName(IType type, String fieldName) throws ResourceErrorMessageException;

    /**
     * Retrieves the custom field value.
     * 
     * @param type
     *            The resource type to retrieve.
     * @param item
     *            The item to retrieve.
     * @param field
     *            The field to retrieve.
     * @return The custom field value
     * @throws ResourceErrorMessageException
     *             if there is an error generating the field name type.
     */
    public Object getCustomFieldValue(IType type, Object item, IFieldDefinition field)
            throws ResourceErrorMessageException;

    /**
     * Retrieves the custom overridden field value.
     * 
     * @param type
     *            The resource type to retrieve.
     * @param item
     *            The item to retrieve.
     * @param field
     *            The field to retrieve.
     * @param defaultValue
     *            The default value for the field if it is not retrieved.
     * @return The custom field value or default value.
     * @throws ResourceErrorMessageException
     *             if there is an error generating the field name type.
     */
    public Object getOverriddenFieldValue(IType type, Object item, IFieldDefinition field, Object defaultValue)
            throws ResourceErrorMessageException;

    /**
     * Retrieve a nested resource set based on custom logic.
     * 
     * @param type
     *            The type of the item to retrieve a nested resource set from.
     * @param item
     *            The item to nest in.
     * @param reference
     *            The reference link.
     * @param filter
     *            The query filter to apply fo the nested resource set.
     * @param nestedFields
     *            The list of fields that are to be nested.
     * @param newQueryId
     *            Flag indicating whether to create a new query result or not.
     * @return The nested resource set.
     * @throws ResourceErrorMessageException
     *             if the nested resource set is not found.
     */
    public IResourceSet getCustomNestedResourceSet(IType type, Object item, IFieldDefinition reference, IFilter filter,
            List<IFieldDefinition> nestedFields, boolean newQueryId) throws ResourceErrorMessageException;

    /**
     * Retrieve a list of extra fields.
     * 
     * @param type
     *            The type of the item to retrieve a nested resource set from.
     * @param fields
     *            The list of fields to retrieve.
     * @return The list of extra field names.
     * @throws ResourceErrorMessageException
     *             if any field is not found.
     */
    public List<String> getExtraFields(IType type, List<IFieldDefinition> fields) throws ResourceErrorMessageException;

    /**
     * Build a custom predicate based on the query information.
     * 
     * @param type
     *            The type to built a custom predicate for.
     * @param leftField
     *            The left defining field.
     * @param operator
     *            The operator to compare.
     * @param rightObject
     *            The right object to compare against.
     * @return The custom predicate.
     * @throws ResourceErrorMessageException
     *             if there is an error building the predicate.
     */
    public IPredicate buildCustomPredicate(IType type, IFieldDefinition leftField,
            IRelationalOperator.RelationalOperator operator, Object rightObject) throws ResourceErrorMessageException;

    /**
     * Retrieves the link type for a reference to the item type.
     * 
     * @param type
     *            The type to retrieve the link type for.
     * @param reference
     *            The reference to resolve to the link.
     * @return The link type.
     * @throws ResourceErrorMessageException
     *             if there is a resolution error.
     */
    public String getLinkType(IItemType type, IFieldDefinition reference) throws ResourceErrorMessageException;

    /**
     * Retrieve an item type for a reference.
     * 
     * @param type
     *            The type to retrieve the link for.
     * @param reference
     *            The reference to resolve to the link.
     * @return The item type
     * @throws ResourceErrorMessageException
     *             If there is a resolution error
     */
    public IItemType getLinkItemType(IItemType type, IFieldDefinition reference) throws ResourceErrorMessageException;

    /**
     * Retrieve the item type link direction for a reference.
     * 
     * @param type
     *            The type to retrieve the link for.
     * @param reference
     *            The reference to resolve to the link.
     * @return The link direction
     * @throws ResourceErrorMessageException
     *             If there is a resolution error
     */
    public LinkDirection getLinkDirection(IItemType type, IFieldDefinition reference)
            throws ResourceErrorMessageException;

    /**
     * Retrieve the namespace prefix for the item type.
     * 
     * @param type
     *            The type to retrieve the namespace for.
     * @return The namespace prefix for the item type.
     * @throws ResourceErrorMessageException
     *             If there is a resolution error
     */
    public String getURIPrefix(IItemType type) throws ResourceErrorMessageException;

    /**
     * Retrieve the repository external URL for a repository item.
     * 
     * @param item
     *            The item to retrieve the URL for.
     * @return The identified repository item URL.
     * @throws ResourceErrorMessageException
     *             if there is an error generating the item url.
     */
    public String getItemUrl(IItem item) throws ResourceErrorMessageException;

    /**
     * Retrieve the reportable URL for a repository item.
     * 
     * @param item
     *            The item to retrieve the URL for.
     * @return The identified repository item URL.
     * @throws ResourceErrorMessageException
     *             if there is an error generating the item url.
     */
    public String getReportableUrl(IItem item) throws ResourceErrorMessageException;

    /**
     * Retrieve the root type name for the resource type.
     * 
     * @param type
     *            The type to retrieve the root name for.
     * @return The root name of the type.
     * @throws ResourceErrorMessageException
     *             If there is a resolution error
     */
    public String getRootTypeName(IItemType type) throws ResourceErrorMessageException;

    /**
     * Retrieve the component identifier for the repository.
     * 
     * @return The component identifier for the repository.
     */
    public String getComponentId();

    /**
     * Retrieve the query predicate for a modified since query.
     * 
     * @param type
     *            The type to retrieve the predicate for.
     * @param since
     *            The modified since time to retrieve resources for.
     * 
     * @return The modified predicate.
     * @throws ResourceErrorMessageException
     *             if there is an exception creating the predicate.
     */
    public IPredicate createModifiedSincePredicate(IItemType type, Date since) throws ResourceErrorMessageException;

    /**
     * Retrieve the query predicate for a specified query.
     * 
     * @param type
     *            The type to retrieve the predicate for.
     * 
     * @return The specified custom predicate.
     * @throws ResourceErrorMessageException
     *             if there is an exception creating the predicate.
     */
    public IPredicate createCustomPredicate(IItemType type) throws ResourceErrorMessageException;

    /**
     * Return a flag indicating whether the field should return the data in
     * straight xml
     * 
     * @param type
     *            The valid type.
     * @param field
     *            The valid field.
     * @return true if the field should return the data in XML, false if in Java
     *         object form.
     * @throws ResourceErrorMessageException
     *             if there is an exception.
     */
    public boolean isXMLField(IType type, IFieldDefinition field) throws ResourceErrorMessageException;

    /**
     * Return a flag indicating whether the field should return the data unique
     * url.
     * 
     * @param type
     *            The valid type.
     * @param field
     *            The valid field.
     * @return true if the field should return the data unique url, false
     *         otherwise.
     * @throws ResourceErrorMessageException
     */
    public boolean isURLField(IType type, IFieldDefinition field) throws ResourceErrorMessageException;

    /**
     * Return a flag indicating whether the data of the field should be
     * ignored for the request.
     * 
     * @param request
     *            A valid request.
     * @param field
     *            A reference field to check.
     * @return true if the data of the field should be ignored, false otherwise
     * @throws ResourceErrorMessageException
     */
    public boolean ignoreData(IRequestInfo request, IFieldDefinition field) throws ResourceErrorMessageException;

    /**
     * Converts a string to a MD5 string.
     * 
     * @param string
     *            A String to be converted to arbitrary MD5 string
     * @return The MD5 string.
     */
    public String convertToMD5(String string);

    /**
     * Retrieve the fetched item.
     * 
     * @param handle
     *            The item to fetch
     * @param properties
     *            The properties of the item to fetch
     * @return The fetched IItem.
     * @throws TeamRepositoryException
     *             if the tem is not found
     */
    public IItem fetchItem(IItemHandle handle, String properties[]) throws TeamRepositoryException;

    /**
     * Retrieve the resource service for accessing altered items.
     * 
     * @return the resource service for the service
     */
    public IResourceService getResourceService();

    /**
     * Retrieve the service for querying the repository.
     * 
     * @return the server query service for the repository
     */
    public IServerQueryService getQueryService();

    /**
     * Retrieve the service for retrieving items from the repository.
     * 
     * @return the item service for the repository
     */
    public IRepositoryItemService getItemService();

    /**
     * Retrieve the service for retrieving links from the repository.
     * 
     * @return the link service for the repository
     */
    public ILinkService getLinkService();

    /**
     * Retrieve the service for retrieving the repository description.
     * 
     * @return the description service for the repository
     */
    public IServerDescriptionService getDescriptionService();

    /**
     * Retrieve the internal item service for retrieving modified states from
     * the repository
     * 
     * @return the item service for the repository
     */
    public IInternalRepositoryItemService getInternalItemService();

    /**
     * Retrieve the repository transaction service for getting new item handles
     * for the repository
     * 
     * @return the transaction service for the repository
     */
    public ITransactionService getTransactionService();

}
