/*
 * Exposes repository item types as report resources. register clears this thread's field settings
 * and calls the subclass's registerResourceTypes. registerResourceType then walks an EMF class: it
 * declares its resource type with a callback that adds attributes, references, enums and custom
 * fields, and it recurses into referenced classes. Per-class include, exclude and rename settings
 * and recorded link relationships live in thread-local maps that the callback, getActualFieldName
 * and the link getters read back. getResources returns a subclass's custom root set or falls back
 * to an ItemResourceSet paged by the id, pos and size parameters, which getNextPageURL advances.
 */
package com.ibm.team.reports.service.rest;

import com.ibm.rational.dataservices.IRegistrationCallback;
import com.ibm.rational.dataservices.IResourceSet;
import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.IPropertyType;
import com.ibm.rational.dataservices.interfaces.IRelationshipType;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.IResourceRegistrar;
import com.ibm.rational.dataservices.interfaces.IResourceType;
import com.ibm.rational.dataservices.interfaces.IResourceTypeRegistry;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.rational.dataservices.interfaces.filter.IRelationalOperator;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.rest.exceptions.AbstractTypeException;
import com.ibm.team.reports.service.rest.exceptions.InvalidFieldException;
import com.ibm.team.reports.service.rest.exceptions.InvalidPagePositionException;
import com.ibm.team.reports.service.rest.exceptions.InvalidPageSizeException;
import com.ibm.team.reports.service.rest.exceptions.UnsupportedDataTypeException;
import com.ibm.team.reports.service.rest.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;

/**
 * Subclasses supply registerResourceTypes and may override the hooks that return null, false or
 * the passed value. register, getResources, fetchItem and the registerResourceType,
 * registerPropertyType and registerRelationshipType helpers are final, so the registration and
 * paging steps stay fixed.
 */
public abstract class AbstractRepositoryResource extends AbstractService implements IRepositoryResource {
	
	/**
	 * Lower-case hex digits indexed by a 4-bit value; convertToMD5 uses them to print each digest
	 * byte as two characters.
	 */
	private static final char[] HEX_CHARS = {
	  '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
	};
	
	private static final MessageDigest MD5;
	
	static {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
		}
		MD5 = md5;
	}

	/**
	 * Per-thread cache of the include, exclude, rename and inverse-rename settings of each
	 * registered EClass. initialValue gives every thread an empty map, so get never returns null.
	 * It is filled by registerClass and cleared at the start of register.
	 */
	private final ThreadLocal<Map<EClass, Fields>> fields = new ThreadLocal<Map<EClass, Fields>>() {
		@Override
		protected Map<EClass, Fields> initialValue() {
			return new HashMap<EClass, Fields>();
		}
	};
	
	/**
	 * Per-thread map from source item type to relationship name to the Link recorded by
	 * registerLinkRelationshipType. getLink reads it to answer getLinkType, getLinkItemType and
	 * getLinkDirection.
	 */
	private final ThreadLocal<Map<IItemType, Map<String, Link>>> links = new ThreadLocal<Map<IItemType, Map<String, Link>>>() {
		@Override
		protected Map<IItemType, Map<String, Link>> initialValue() {
			return new HashMap<IItemType, Map<String, Link>>();
		}
	};

	/**
	 * Set through setResourceTypeName and used as a path segment in getReportableUrl; it is null
	 * until set.
	 */
	private String resourceTypeName = null;
	
	public AbstractRepositoryResource() {
	}

	public void onLoad(IRequestInfo reqInfo, IFieldDefinition rootField, IResourceTypeRegistry typeContainer) throws ResourceErrorMessageException {
	}

	public void onPrepare(IRequestInfo reqInfo) throws ResourceErrorMessageException {
	}

	public void onClose(IRequestInfo reqInfo) {		
	}
	
	public String getDefaultFieldsExpression(IRequestInfo reqInfo) {
		return null;
	}
	
	public String getFieldValue(IRequestInfo reqInfo, IFieldDefinition field) throws ResourceErrorMessageException {
		return null;
	}

	@Override
	public void setResourceTypeName(String resourceTypeName) {
		this.resourceTypeName = resourceTypeName;
	}

	public String getResourceTypeName() {
		return resourceTypeName;
	}

	/**
	 * The thread's field cache must be cleared first because initilializeFields only stores
	 * settings for a class that is not yet cached. Without the clear, settings left from an
	 * earlier registration on the same thread would be kept instead of the current ones.
	 */
	public final void register(IResourceRegistrar registrar, IResourceType rootResourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException {
		rootResourceType.setShouldLookupLocalizedName(false);
		clear();

		registerResourceTypes(registrar, rootResourceType, reqInfo);
	}

	/**
	 * Returns null when ignoreData says so. Otherwise it tries the subclass's custom root sets and
	 * then the generic item set, and returns null when none applies.
	 */
	public final IResourceSet getResources(IRequestInfo reqInfo, IFieldDefinition rootField, IFilter filter, List<IFieldDefinition> fields) throws ResourceErrorMessageException {
		
		if (ignoreData(reqInfo, rootField)) {
			return null;
		}
		
		String queryId = (String) reqInfo.getParameterValue("id");
		// pos is the zero-based start of the page (default 0) and size is the page length (default
		// 100); a negative value of either throws below.
		int pagePos = reqInfo.getParameterValue_int("pos", 0);
		int pageSize = reqInfo.getParameterValue_int("size", 100);
		// True only when the newId parameter repeats id, ignoring case: id=abc with newId=ABC
		// gives true, and a missing newId gives false. The flag is passed on to whichever result
		// set is built.
		boolean newQueryId = (queryId != null && queryId.equalsIgnoreCase((String) reqInfo.getParameterValue("newId")));
		
		if (pagePos < 0) {
			throw new InvalidPagePositionException(pagePos);
		}
		if (pageSize < 0) {
			throw new InvalidPageSizeException(pageSize);
		}
		
		IResourceSet resourceSet = null;
		
		List<String> resourceIdentifiers = reqInfo.getResourceIdentifiers();
		// Custom root sets are only tried when the identifier list is null or has exactly one
		// entry. An empty list or two or more entries go straight to the generic item set.
		if (resourceIdentifiers == null || resourceIdentifiers.size() == 1) {
			
			// The hook without paging arguments is asked only for the first page. The paging
			// overload is tried whenever that hook returns null, including for every later page.
			if (pagePos == 0) {
				resourceSet = getCustomRootResourceSet(reqInfo, rootField, filter, fields);
			}
			
			if (resourceSet == null) {
				resourceSet = getCustomRootResourceSet(reqInfo, rootField, filter, fields, reqInfo.getIfModifiedSince(), queryId, pagePos, pageSize, newQueryId);
			}
		}
		
		if (resourceSet != null) {
			return resourceSet;
		}
		
		// Fallback path: the root field's simple name must match a relationship of the root
		// resource type, and its related type must map to a repository item type; otherwise null
		// is returned.
		IRelationshipType relationshipType = rootField.getTypeContainer().getRootResourceType().findRelationshipType(rootField.getSimpleName(), true);
		if (relationshipType != null) {
			IType type = ResourceUtil.getType(relationshipType.getRelatedResourceType().getName());
			if (type instanceof IItemType) {
				return new ItemResourceSet(this, (IItemType)type, rootField, resourceIdentifiers, filter, fields, reqInfo.getIfModifiedSince(), queryId, pagePos, pageSize, newQueryId);
			}
		}
		
		return null;
	}

	public final IResourceType getResourceType(IResourceRegistrar registrar, IType type) throws ResourceErrorMessageException {
		return registrar.findResourceType(ResourceUtil.getQualifiedName(type));
	}
	
	public final IResourceType getResourceType(IResourceRegistrar registrar, String resourceTypeName) throws ResourceErrorMessageException {
		return registrar.findResourceType(resourceTypeName);
	}

	/**
	 * Hidden types are registered only when their namespace URI equals this service's component
	 * id. Types without an EClass are skipped. Both cases return null, which callers must allow.
	 */
	public final IResourceType registerResourceType(IResourceRegistrar registrar, IType type) throws ResourceErrorMessageException {
		if (ResourceUtil.isHidden(type) && !getComponentId().equals(type.getNamespaceURI())) {
			return null; // Hide types not related to this component
		}
		
		EClass eClass = ResourceUtil.getEClass(type);
		if (eClass == null) {
			return null; // Hide types that could not be converted
		}
		
		return registerClass(registrar, eClass, true);
	}
	
	/**
	 * Resource types declared here skip localized name lookup, as does every property and
	 * relationship declared through these helpers.
	 */
	public final IResourceType registerResourceType(IResourceRegistrar registrar, String resourceTypeName) throws ResourceErrorMessageException {
		IResourceType resourceType = registrar.declareResourceType(resourceTypeName);
		resourceType.setShouldLookupLocalizedName(false);
		return resourceType;
	}

	/**
	 * The registrar receives the callback, whose registerDetails adds the type's fields;
	 * registerClass declares its types this way.
	 */
	public final IResourceType registerResourceType(IResourceRegistrar registrar, String resourceTypeName, IRegistrationCallback callback) throws ResourceErrorMessageException {
		IResourceType resourceType = registrar.declareResourceType(null, resourceTypeName, callback);
		resourceType.setShouldLookupLocalizedName(false);
		return resourceType;
	}

	public final IPropertyType registerPropertyType(IResourceRegistrar registrar, IResourceType resourceType, String attributeName, String type) throws ResourceErrorMessageException {
		IPropertyType propertyType = registrar.declarePropertyType(resourceType, attributeName, type);
		propertyType.setShouldLookupLocalizedName(false);
		return propertyType;
	}

	/**
	 * Relationships declared here are generated in flat XML form.
	 */
	public final IRelationshipType registerRelationshipType(IResourceRegistrar registrar, IResourceType resourceType, String relationshipName, IResourceType relatedResourceType, int lowerBound, int upperBound) throws ResourceErrorMessageException {
		IRelationshipType relationshipType = registrar.declareRelationship(resourceType, relationshipName, relatedResourceType, lowerBound, upperBound);
		relationshipType.setShouldLookupLocalizedName(false);
		relationshipType.setXMLRelationshipGenerationType(IRelationshipType.XMLRelationshipGenerationType.Flat);
		return relationshipType;
	}

	/**
	 * Both ends must already be registered resource types. If either lookup returns null, nothing
	 * is declared, no link is recorded and null is returned, so call this after the item types
	 * themselves are registered.
	 */
	public final IRelationshipType registerLinkRelationshipType(IResourceRegistrar registrar, IItemType sourceType, String relationshipName, IItemType targetType, String linkType, LinkDirection direction, int lowerBound, int upperBound) throws ResourceErrorMessageException {
		IResourceType resourceType = getResourceType(registrar, sourceType);
		IResourceType relatedResourceType = getResourceType(registrar, targetType);
		if (resourceType != null && relatedResourceType != null) {
			IRelationshipType relationshipType = registerRelationshipType(registrar, resourceType, relationshipName, relatedResourceType, lowerBound, upperBound);
			addLinkType(linkType, sourceType, relationshipName, targetType, direction);
			return relationshipType;
		}
		return null;
	}

	public abstract void registerResourceTypes(IResourceRegistrar registrar, IResourceType rootResourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException;
	
	/**
	 * Maps an exposed, possibly renamed name back to the model feature name through the
	 * inverse-rename map built in registerClass. For example, with renames {summary→title},
	 * "title" gives "summary". Names never renamed, and types with no cached settings on this
	 * thread, come back unchanged.
	 */
	@Override
	public final String getActualFieldName(IType type, String field) throws ResourceErrorMessageException {
		Map<String,String> renamedFields = getActualFields(ResourceUtil.getEClass(type));
		if (renamedFields != null && renamedFields.containsKey(field)) {
			return (String)renamedFields.get(field);
		}
		return field;
	}

	@Override
	public final String getLinkType(IItemType itemType, IFieldDefinition field) throws ResourceErrorMessageException {
		Link link = getLink(itemType, field.getSimpleName());
		if (link == null) {
			return null;
		}
		return link.linkType;
	}

	@Override
	public final IItemType getLinkItemType(IItemType itemType, IFieldDefinition field) throws ResourceErrorMessageException {
		Link link = getLink(itemType, field.getSimpleName());
		if (link == null) {
			return null;
		}
		return link.itemType;
	}

	@Override
	public final LinkDirection getLinkDirection(IItemType itemType, IFieldDefinition field) throws ResourceErrorMessageException {
		Link link = getLink(itemType, field.getSimpleName());
		if (link == null) {
			return null;
		}
		return link.direction;
	}
	
	@Override
	public Object getCustomFieldValue(IType type, Object object, IFieldDefinition field) throws ResourceErrorMessageException {
		return null;
	}
	
	@Override
	public Object getOverriddenFieldValue(IType type, Object object, IFieldDefinition field, Object value) throws ResourceErrorMessageException {
		return value;
	}

	@Override
	public IResourceSet getCustomNestedResourceSet(IType type, Object object, IFieldDefinition field, IFilter filter, List<IFieldDefinition> nestedFields, boolean nested) throws ResourceErrorMessageException {
		return null;
	}
	
	@Override
	public List<String> getExtraFields(IType type, List<IFieldDefinition> fields) throws ResourceErrorMessageException {
		return null;
	}

	@Override
	public IPredicate buildCustomPredicate(IType type, IFieldDefinition field, IRelationalOperator.RelationalOperator operator, Object value) throws ResourceErrorMessageException {
		return null;
	}

	/**
	 * Hook consulted by getResources: a non-null result is returned as is and skips the generic
	 * item set.
	 */
	public IResourceSet getCustomRootResourceSet(IRequestInfo reqInfo, IFieldDefinition rootField, IFilter filter, List<IFieldDefinition> fields) throws ResourceErrorMessageException {
		return null;
	}

	public IResourceSet getCustomRootResourceSet(IRequestInfo reqInfo, IFieldDefinition rootField, IFilter filter, List<IFieldDefinition> fields, Date date, String queryId, int pagePos, int pageSize, boolean newQueryId) throws ResourceErrorMessageException {
		return null;
	}

	/**
	 * The default null is treated by registerClass and the field filters as no restriction. Null
	 * includes mean every persistent feature is shown, and null excludes and renames change
	 * nothing.
	 */
	public Set<String> getIncludedFields(IType type) throws ResourceErrorMessageException {
		return null;
	}
	
	public Set<String> getExcludedFields(IType type) throws ResourceErrorMessageException {
		return null;
	}
	
	public Map<String,String> getRenamedFields(IType type) throws ResourceErrorMessageException {
		return null;
	}

	/**
	 * Contributors are addressed from the Jazz team server URI and every other item type from the
	 * public repository URL. In both cases DataWarehouseFunctions strips the default port.
	 */
	@Override
	public String getURIPrefix(IItemType itemType) throws ResourceErrorMessageException {
		if (itemType == null) {
			return null;
		}
		
		String prefix = null;
		if (itemType.equals(IContributor.ITEM_TYPE)) {
			prefix = getDescriptionService().getJazzTeamServerURI();
		} else {
			prefix = getResourceService().getPublicRepositoryURL();
		}
		return DataWarehouseFunctions.removeDefaultPort(prefix);
	}

	/**
	 * An item whose id property is set to a non-null, non-empty value gets a named location. All
	 * other items, including types without an id property, get an item-id location.
	 */
	@Override
	public String getItemUrl(IItem item) throws ResourceErrorMessageException {
		if (item == null) {
			return null;
		}
		
		IItemType itemType = item.getItemType();
		if (itemType == null) {
			return null;
		}
		
		String uriPrefix = getURIPrefix(itemType);
		
		String idProperty = ResourceUtil.getIdProperty(itemType);
		if (idProperty != null && item.isPropertySet(idProperty)) {
			Object value = ((Item)item).getPropertyValue(idProperty);
			if (value == null || value.equals("")) {
				return Location.itemLocation(item, uriPrefix).toString();
			}
			return Location.namedLocation(item, uriPrefix).toString();
		} 

		return Location.itemLocation(item, uriPrefix).toString();
	}
	
	/**
	 * Builds prefix/rpt/repository/<resourceTypeName>/<root type name>/, adding the slash only
	 * when the prefix lacks one. A Number id value gives the property name and value, e.g.
	 * property "id" with 42 ends in "id/42". A UUID value uses its string form. Any other value,
	 * or none, falls back to the item-id property and the item's UUID.
	 */
	@Override
	public String getReportableUrl(IItem item) throws ResourceErrorMessageException {
		
		if (item == null) {
			return null;
		}
		
		IItemType itemType = item.getItemType();
		if (itemType == null) {
			return null;
		}
		
		String uriPrefix = getURIPrefix(itemType);
 		String idProperty = ResourceUtil.getIdProperty(itemType);
		
		String prefix = uriPrefix + (uriPrefix.endsWith("/") ? "" : "/") + "rpt/repository/" + getResourceTypeName() + '/' + getRootTypeName(itemType) + '/';
		if (idProperty != null && item.isPropertySet(idProperty)) {
			Object value = ((Item)item).getPropertyValue(idProperty);
			if (value instanceof Number) {
				return prefix + idProperty + '/' + value;
			} else if (value instanceof UUID) {
				return prefix + idProperty +  '/' + ((UUID)value).getUuidValue();
			}
		}
		
		return prefix + IItem.ITEM_ID_PROPERTY + '/' + item.getItemId().getUuidValue();
	}

	@Override
	public String getRootTypeName(IItemType type) throws ResourceErrorMessageException {
		return lowerFirstChar(type.getName());
	}

	/**
	 * Uses strict greater-than on the modified property, so an item modified exactly at
	 * modifiedSince is left out. Returns null when the type has no query model or no such field.
	 */
	@Override
	public IPredicate createModifiedSincePredicate(IItemType type, Date modifiedSince) throws ResourceErrorMessageException {
		
		IDynamicQueryModel model = type.getQueryModel();
		if (model == null) {
			return null;
		}
		
		IField field = model.getField(IItem.MODIFIED_PROPERTY);
		if (field == null) {
			return null;
		}
		
		return ((IDateTimeField)field)._gt(modifiedSince);
	}
	
	@Override
	public IPredicate createCustomPredicate(IItemType type) throws ResourceErrorMessageException {
		return null;
	}
	
	@Override
	public boolean isXMLField(IType type, IFieldDefinition field) throws ResourceErrorMessageException {
		return false;
	}
	
	@Override
	public boolean isURLField(IType type, IFieldDefinition field) throws ResourceErrorMessageException {
		return false;
	}
	
	@Override
	public boolean ignoreData(IRequestInfo reqInfo, IFieldDefinition rootField) throws ResourceErrorMessageException {
		return false;
	}
	
	public void registerCustomFields(IResourceRegistrar registrar, IType type) throws ResourceErrorMessageException {
	}

	public long getCurrentPage(IRequestInfo reqInfo) {
		return -1;
	}

	public long getTotalPages(IRequestInfo reqInfo) {
		return -1;
	}

	/**
	 * Reads pos and size as getResources does, but clamps negatives to 0 instead of throwing. A
	 * size of 0 means there is no next page.
	 */
	public String getNextPageURL(IRequestInfo reqInfo) {
		
		String queryId = (String) reqInfo.getParameterValue("id");
		int pagePos = reqInfo.getParameterValue_int("pos", 0);
		int pageSize = reqInfo.getParameterValue_int("size", 100);
		
		if (pagePos < 0) {
			pagePos = 0;
		}
		if (pageSize < 0) {
			pageSize = 0;
		}
		if (pageSize == 0) {
			return null;
		}
		
		String newQueryId = null;
		Map<String, String> parameters = reqInfo.getParameters();
		// With a query id, paging stops once pos has reached the stored result size. For example,
		// pos 200 against 200 results returns null, while pos 200 against 350 continues. A failed
		// size lookup also means no next page.
		if (queryId != null) {
			try {
				if (pagePos >= getResourceService().getQueryResultSize((String)queryId)) {
					return null;
				}
			} catch (TeamRepositoryException ex) {
				return null;
			}
		} else {
			newQueryId = UUID.generate().getUuidValue();
			parameters.put("id", newQueryId);
		}
		
		StringBuffer url = new StringBuffer();
		url.append(reqInfo.getResourceUrl());
		url.append('?');
		
		boolean first = true;		
		for (Iterator iterator=parameters.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> e = (Map.Entry)iterator.next();
			String key = (String)e.getKey();
			// size, pos and modifiedsince are skipped here because they are appended afterwards
			// with their new values. Empty keys and values are dropped.
			if (key == null || key.length() == 0 || key.equalsIgnoreCase("size") || key.equalsIgnoreCase("pos") || key.equalsIgnoreCase("modifiedsince")) {
				continue;
			}
			String val = (String)e.getValue();
			if (val == null || val.length() == 0) {
				continue;
			}
			
			if (first) {
				first = false;
			} else {
				url.append('&');
			}
			
			
			url.append(key);
			url.append('=');
			url.append(Util.utf8Encode(val));
		}
		
		// Adds the separator before the fixed tail only when a parameter was already written.
		if (!first) {
			url.append('&');
		}
		Date modifiedSince = reqInfo.getIfModifiedSince();
		if (modifiedSince != null) {
			url.append("modifiedsince");
			url.append('=');
			url.append(Util.utf8Encode(ResourceUtil.dateToString(modifiedSince)));
			url.append('&');
		}
		
		url.append("size");
		url.append('=');
		url.append(pageSize);
		// The next page starts one page further on: pos 200 with size 100 gives a URL ending
		// size=100&pos=300.
		pagePos += pageSize;
		
		url.append('&');
		url.append("pos");
		url.append('=');
		url.append(pagePos);

		// The generated id is stored as newId only after the URL is built, so this put does not
		// add newId to the URL.
		if (newQueryId != null) {
			parameters.put("newId", newQueryId);
		}
		
		return url.toString();
	}


	/**
	 * Returns 32 lower-case hex characters for the UTF-8 bytes of the URL. Returns null for null
	 * input or when the digest or the encoding is unavailable.
	 */
	@Override
	public String convertToMD5(String url) {
		if (url == null) {
			return null;
		}
		
		// A new MessageDigest per call keeps concurrent calls from sharing digest state, since
		// MessageDigest instances are not thread-safe.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			return null;
		}
		
		try {
			byte array[] = md5.digest(url.getBytes("UTF-8"));
			if (array == null || array.length != 16) {
				return null;
			}
			
			char[] result = new char[32];
			int j = 0;
			// Each byte gives its high nibble, then its low nibble. The & 0xf masks off sign
			// extension, so byte 0xA7 (-89) becomes 'a' then '7'.
			for (int i=0; i <16; i++) {
				result[j++] = HEX_CHARS[(array[i] >>> 4) & 0xf];
				result[j++] = HEX_CHARS[array[i] & 0xf];
			}
			return new String(result);
		} catch (UnsupportedEncodingException ex) {
		}
		
		return null;
	}
	
	public String lowerFirstChar(String string) {
		return ResourceUtil.lowerFirstChar(string);
	}

	/**
	 * Asking only for the item id property builds an empty item of the handle's type, carrying the
	 * handle's item and state ids, without a service fetch. Missing items and items the caller may
	 * not read both come back as null instead of throwing.
	 */
	@Override
	public final IItem fetchItem(IItemHandle itemHandle, String[] propertiesArray) throws TeamRepositoryException {
		try {
			if (itemHandle == null) {
				return null;
			}
			
			if (propertiesArray != null && propertiesArray.length == 1 && IItem.ITEM_ID_PROPERTY.equals(propertiesArray[0])) {
				Item item = (Item)(itemHandle.getItemType().createItem());
				item.setItemId(itemHandle.getItemId());
				item.setStateId(itemHandle.getStateId());
				return item;
			}
			return getItemService().fetchItem(itemHandle, propertiesArray);
		} catch (ItemNotFoundException ex) {
			return null;
		} catch (PermissionDeniedException ex) {
			return null;
		}
	}

	@Override
	public IResourceService getResourceService() {
		return (IResourceService)getService(IResourceService.class);
	}

	@Override
	public IRepositoryItemService getItemService() {
		return getResourceService().getItemService();
	}

	@Override
	public IServerQueryService getQueryService() {
		return getResourceService().getQueryService();
	}

	@Override
	public ILinkService getLinkService() {
		return getResourceService().getLinkService();
	}

	@Override
	public IServerDescriptionService getDescriptionService() {
		return getResourceService().getDescriptionService();
	}

	@Override
	public IInternalRepositoryItemService getInternalItemService() {
		return getResourceService().getInternalItemService();
	}

	@Override
	public ITransactionService getTransactionService() {
		return getResourceService().getTransactionService();
	}
	
	/**
	 * Declares the class's resource type once and caches its field settings. Returning an already
	 * registered type first keeps a class reached again through another reference from being
	 * declared twice. A class with no repository type throws AbstractTypeException, or is hidden
	 * by returning null when throwOnAbstractType is false.
	 */
	private IResourceType registerClass(IResourceRegistrar registrar, final EClass eClass, boolean throwOnAbstractType) throws ResourceErrorMessageException {
		IResourceType resourceType = getResourceType(registrar, eClass);
		if (resourceType != null) {
			return resourceType;
		}

		IType type = ResourceUtil.getType(eClass);
		if (type == null) {
			if (throwOnAbstractType) {
				throw new AbstractTypeException(eClass.getEPackage().getNsURI(), eClass.getName());
			}
			return null; // Hide classes that have no corresponding type
		}

		// The callback adds this class's attributes, references and custom fields. Those helpers
		// read the field settings that initilializeFields caches below.
		IRegistrationCallback callback = new IRegistrationCallback() {
			
			@Override
			public void registerDetails(IResourceRegistrar registrar, IResourceType resourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException {
				registerAttributes(registrar, eClass);
				registerReferences(registrar, eClass);
				registerCustomFields(registrar, eClass);
			}
			
		};
		resourceType = registerResourceType(registrar, ResourceUtil.getQualifiedName(eClass), callback);

		// Every included, excluded and renamed name must be a feature of the class or one of the
		// pseudo-fields itemHistory and auditableLinks. The first unknown name throws
		// InvalidFieldException.
		Set<String> includedFields = getIncludedFields(type);
		validate(eClass, includedFields);
		
		Set<String> excludedFields = getExcludedFields(type);
		validate(eClass, excludedFields);
		
		Map<String, String> renamedFields = getRenamedFields(type);
		Map<String, String> actualFields = null;
		// The inverse map turns exposed names back into feature names for getActualFieldName, e.g.
		// {summary→title} becomes {title→summary}. If two features are renamed to the same name,
		// the entry put last in iteration order wins.
		if (renamedFields != null) {
			validate(eClass, renamedFields.keySet());
			actualFields = new HashMap<String,String>(renamedFields.size());
			for (Map.Entry<String, String> e : renamedFields.entrySet()) {
				actualFields.put(e.getValue(), e.getKey());
			}
		}
		
		// Item types get a URL attribute and three fixed string properties in addition to their
		// model features.
		if (type instanceof IItemType) {
			registrar.declareXMLAttribute_URL(resourceType);
			registerPropertyType(registrar, resourceType, "uniqueId", "xs:string");
			registerPropertyType(registrar, resourceType, "reportableUrl", "xs:string");
			registerPropertyType(registrar, resourceType, "itemType", "xs:string");
		}
		
		// Settings must be cached before the referenced classes are walked, since
		// registerReferencedClasses reads them back through the EClass lookups.
		initilializeFields(eClass, includedFields, excludedFields, renamedFields, actualFields);
		registerReferencedClasses(registrar, eClass);

		return resourceType;
	}
	
	/**
	 * A null set means no setting and always passes.
	 */
	private void validate(EClass eClass, Set<String> fields) throws ResourceErrorMessageException {
		if (fields == null) {
			return;
		}
		
		for (String field : fields) {
			if (field.equals("itemHistory") ||
				field.equals("auditableLinks") ||
				eClass.getEStructuralFeature(field) != null) {
				
				continue; // Known fields
			}

			throw new InvalidFieldException(field);
		}
	}
	
	/**
	 * Walks only references declared on this class itself, not inherited ones. Each shown
	 * reference's class is registered without throwing when it has no repository type.
	 */
	private void registerReferencedClasses(IResourceRegistrar registrar, EClass eClass) throws ResourceErrorMessageException {
		Set<String> includedFields = getIncludedFields(eClass);
		Set<String> excludedFields = getExcludedFields(eClass);
		Map<String, String> renamedFields = getRenamedFields(eClass);

		for (EReference eReference : eClass.getEReferences()) {
			if (!ResourceUtil.isPersistent(eReference)) {
				continue; // Hide non-persistent features
			}

			String referenceName = eReference.getName();
			
			// A feature is shown when the includes are null or list it, or the rename map has it,
			// and it is not excluded; exclusion wins. For example, with includes {name}, renames
			// {id→key} and excludes {name}, id is shown as key and name is hidden.
			if (((includedFields == null || includedFields.contains(referenceName)) || (renamedFields != null && renamedFields.containsKey(referenceName))) &&
				!(excludedFields != null && excludedFields.contains(referenceName))) {
				
				EClass referenceClass = ResourceUtil.getActualClass(eReference.getEReferenceType());
				registerClass(registrar, referenceClass, false);
			}
		}
	}
	
	/**
	 * Covers inherited attributes too. Enum-typed attributes become 0..1 relationships to a shared
	 * enum resource type. Other attributes need a schema type from ResourceUtil, or
	 * UnsupportedDataTypeException is thrown.
	 */
	private void registerAttributes(IResourceRegistrar registrar, EClass eClass) throws ResourceErrorMessageException {
		IResourceType resourceType = getResourceType(registrar, eClass);
		Set<String> includedFields = getIncludedFields(eClass);
		Set<String> excludedFields = getExcludedFields(eClass);
		Map<String, String> renamedFields = getRenamedFields(eClass);
						
		for (EAttribute eAttribute : eClass.getEAllAttributes()) {
			if (!ResourceUtil.isPersistent(eAttribute)) {
				continue; // Hide non-persistent features
			}

			String attributeName = eAttribute.getName();
			if (((includedFields == null || includedFields.contains(attributeName)) || (renamedFields != null && renamedFields.containsKey(attributeName))) &&
				!(excludedFields != null && excludedFields.contains(attributeName))) {
				
				// The declared property takes the exposed name, not the feature name.
				if (renamedFields != null && renamedFields.containsKey(attributeName)) {
					attributeName = renamedFields.get(attributeName);
				}
				EDataType attributeType = eAttribute.getEAttributeType();
				if (attributeType instanceof EEnum) {
					IResourceType enumerationType = registerEnum(registrar, (EEnum)attributeType);
					registerRelationshipType(registrar, resourceType, attributeName, enumerationType, 0, 1);
				} else {
					String type = ResourceUtil.getType(attributeType);
					if (type == null) {
						throw new UnsupportedDataTypeException(attributeType.getName());
					}
					
					registerPropertyType(registrar, resourceType, attributeName, type);
				}
			}
		}
	}

	private void registerReferences(IResourceRegistrar registrar, EClass eClass) throws ResourceErrorMessageException {
		IResourceType resourceType = getResourceType(registrar, eClass);
		Set<String> includedFields = getIncludedFields(eClass);
		Set<String> excludedFields = getExcludedFields(eClass);
		Map<String, String> renamedFields = getRenamedFields(eClass);

		// Inherited references are included. Extension references are skipped here and handled
		// below, only for item types that allow state extensions.
		for (EReference eReference : eClass.getEAllReferences()) {
			if (!ResourceUtil.isPersistent(eReference) || ResourceUtil.isExtension(eReference)) {
				continue; // Hide non-persistent features and extension references
			}

			String referenceName = eReference.getName();
			if (((includedFields == null || includedFields.contains(referenceName)) || (renamedFields != null && renamedFields.containsKey(referenceName))) &&
				!(excludedFields != null && excludedFields.contains(referenceName))) {
				
				if (renamedFields != null && renamedFields.containsKey(referenceName)) {
					referenceName = renamedFields.get(referenceName);
				}
				EClass referenceClass = ResourceUtil.getActualClass(eReference.getEReferenceType());
				// A referenced class without a repository type throws only when this class has
				// some include, exclude or rename setting. Otherwise registerClass returns null
				// and the reference is left out.
				IResourceType referenceType = registerClass(registrar, referenceClass, (includedFields != null || excludedFields != null || renamedFields != null));
				if (referenceType != null) {
					registerRelationshipType(registrar, resourceType, referenceName, referenceType, eReference.getLowerBound(), eReference.getUpperBound());
				}
			}
		}
		
		IType type = ResourceUtil.getType(eClass);
		if (type instanceof IItemType) {
			IItemType itemType = (IItemType)type;
			if (itemType.allowsStateExtensions()) {
				for (EReference eReference : ResourceUtil.EXTENSIONS_FEATURES) {
					String referenceName = eReference.getName();
					if (((includedFields == null || includedFields.contains(referenceName)) || (renamedFields != null && renamedFields.containsKey(referenceName))) &&
						!(excludedFields != null && excludedFields.contains(referenceName))) {
						
						if (renamedFields != null && renamedFields.containsKey(referenceName)) {
							referenceName = (String)renamedFields.get(referenceName);
						}
						EClass referenceClass = ResourceUtil.getActualClass(eReference.getEReferenceType());
						IResourceType referenceType = registerClass(registrar, referenceClass, true);
						registerRelationshipType(registrar, resourceType, referenceName, referenceType, eReference.getLowerBound(), eReference.getUpperBound());
					}
				}
			}
			
			// Auditable types get a self-relationship named itemHistory with upper bound -1, under
			// the usual include rules. auditableLinks, by contrast, appears only when the includes
			// name it explicitly.
			if (itemType.isAuditable()) {
				if ((includedFields == null || includedFields.contains("itemHistory") || (renamedFields != null && renamedFields.containsKey("itemHistory"))) &&
					!(excludedFields != null && excludedFields.contains("itemHistory"))) {
					
					registerRelationshipType(registrar, resourceType, "itemHistory", resourceType, 0, -1);
				}
			}
			
			if (includedFields != null && includedFields.contains("auditableLinks")) {
				registerRelationshipType(registrar, resourceType, "auditableLinks", getResourceType(registrar, ILink.ITEM_TYPE), 0, -1);
			}
		}
	}

	/**
	 * Each enum maps to one resource type per qualified name, with an integer value property and a
	 * string literal property; later lookups reuse it.
	 */
	private IResourceType registerEnum(IResourceRegistrar registrar, EEnum eEnum) throws ResourceErrorMessageException {
		IResourceType resourceType = getResourceType(registrar, eEnum);
		if (resourceType != null) {
			return resourceType;
		}
		
		resourceType = registerResourceType(registrar, ResourceUtil.getQualifiedName(eEnum));
			
		registerPropertyType(registrar, resourceType, "value", "xs:integer");
		registerPropertyType(registrar, resourceType, "literal", "xs:string");

		return resourceType;
	}
	
	private void registerCustomFields(IResourceRegistrar registrar, EClass eClass) throws ResourceErrorMessageException {
		IType type = ResourceUtil.getType(eClass);
		if (type != null) {
			registerCustomFields(registrar, type);
		}
	}
	
	private IResourceType getResourceType(IResourceRegistrar registrar, EClassifier eClassifier) {
		return registrar.findResourceType(ResourceUtil.getQualifiedName(eClassifier));
	}
	
	/**
	 * Only the field cache is cleared; recorded links stay in their per-thread map.
	 */
	private void clear() {
		fields.get().clear();
	}

	/**
	 * Settings already cached for the class are kept. Only the first registration of the class on
	 * a thread since the last clear stores them.
	 */
	private void initilializeFields(EClass eClass, Set<String> includedFields, Set<String> excludedFields, Map<String, String> renamedFields, Map<String,String> actualFields) {
		Fields info = (Fields)fields.get().get(eClass);
		if (info == null) {
			fields.get().put(eClass, new Fields(includedFields, excludedFields, renamedFields, actualFields));
		}
	}

	/**
	 * A second link recorded for the same source type and field name replaces the first.
	 */
	private void addLinkType(String linkType, IItemType sourceType, String fieldName, IItemType targetType, LinkDirection direction) {
		Map<String, Link> info = links.get().get(sourceType);
		if (info == null) {
			info = new HashMap<String, Link>();
			links.get().put(sourceType, info);
		}
		info.put(fieldName, new Link(linkType, targetType, direction));
	}
	
	private Set<String> getIncludedFields(EClass eClass) {
		Fields info = (Fields)fields.get().get(eClass);
		if (info == null) {
			return null;
		}
		return info.includedFields;
	}
	
	private Set<String> getExcludedFields(EClass eClass) {
		Fields info = (Fields)fields.get().get(eClass);
		if (info == null) {
			return null;
		}
		return info.excludedFields;
	}
	
	private Map<String,String> getRenamedFields(EClass eClass) {
		Fields info = (Fields)fields.get().get(eClass);
		if (info == null) {
			return null;
		}
		return info.renamedFields;
	}

	private Map<String,String> getActualFields(EClass eClass) {
		Fields info = (Fields)fields.get().get(eClass);
		if (info == null) {
			return null;
		}
		return info.actualFields;
	}

	public final Link getLink(IItemType itemType, String field) throws ResourceErrorMessageException {
		Map<String, Link> info = links.get().get(itemType);
		if (info == null) {
			return null;
		}
		return info.get(field);
	}

	/**
	 * Immutable holder for one class's settings. Any member may be null, meaning no setting.
	 */
	private static class Fields {
		
		public final Set<String> includedFields;
		public final Set<String> excludedFields;
		public final Map<String, String> renamedFields;
		public final Map<String,String> actualFields;

		public Fields(Set<String> includedFields, Set<String> excludedFields, Map<String,String> renamedFields, Map<String,String> actualFields) {
			this.includedFields = includedFields;
			this.excludedFields = excludedFields;
			this.renamedFields = renamedFields;
			this.actualFields = actualFields;
		}
		
	}
	
	/**
	 * Link type, target item type and direction of a link relationship, stored under its field
	 * name.
	 */
	private static class Link {
		
		public final String linkType;
		public final IItemType itemType;
		public final LinkDirection direction;
		
		public Link(String linkType, IItemType targetType, LinkDirection direction) {
			this.linkType = linkType;
			this.itemType = targetType;
			this.direction = direction;
		}
		
	}

}
