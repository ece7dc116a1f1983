/*
 * Turns repository items, virtuals, plain EMF objects, lists and exceptions into JSON text written
 * to a Writer. Each public entry point checks its arguments and builds one JSONObject or JSONArray
 * through toJSONObject. That method recurses through serializeObject into nested EObjects, lists,
 * arrays, primitives and enumerator literals, and the result is written with the inherited
 * format() setting. Every call starts a fresh SerializationContext whose single flag is turned on
 * only for exception extra data. Exceptions are written either in full, with stack traces and the
 * cause chain, or as a placeholder whose message shares a random UUID with a log entry.
 */
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.serialize.IPrimitiveHandler;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.serialize.MessagePlaceholder;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.common.serialize.internal.nls.Messages;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * JSON serializer
 */

@SuppressWarnings({ "unchecked", "nls" })
public class JSONSerializer extends AbstractSerializer {
    
    // Receives the placeholder log entry for any exception that getLoggerForException gives no
    // dedicated logger.
    private static final Log LOG = LogFactory.getLog(JSONSerializer.class);
    
    /**
     * Configurable properties for serializers
     */
    private static class SerializationContext {
        /**
         * When true, toJSONObject writes KEY_EPACKAGE and KEY_ECLASS into each object it builds,
         * nested ones included, because the same context is passed down the whole walk; it starts
         * false on every call.
         */
        boolean include_etype = false;
    }
	
	// image/id attributes
	static public final String KEY_URI = "uri";
	// For handles, KEY_ETAG and KEY_STATEID start with the same state UUID, but KEY_ETAG may then
	// be replaced by a working copy's predecessor.
	static public final String KEY_ETAG= "etag";
	static public final String KEY_ITEMID = "itemId";
	static public final String KEY_STATEID = "stateId";
	// Holds the name that ItemUtil.typeToName gives for a handle's item type or a virtual's
	// virtual type.
	static public final String KEY_TYPE = "com.ibm.team.repository.typeName";
	static public final String ERROR_CLASSNAME_KEY = "errorClass";
	static public final String ERROR_CODE_KEY = "errorCode";
	static public final String ERROR_DATA = "errorData"; // core exception data 
	static public final String ERROR_ALLDATA = "errorAllData"; // all extra data from the exception, including errorData
	static public final String ERROR_DATA_PROCESS = "processData"; // core process data defined in the errorData 
	
	// hints about the eObject model
	static public final String KEY_EPACKAGE = "-hint-epackage-1";
	// Both hint keys are written only when include_etype is set, so ordinary item output never
	// carries them.
	static public final String KEY_ECLASS = "-hint-eclass-1";
	
	//exception attributes
	static public final String ERROR_MSG_KEY = "errorMessage";
	static public final String ERROR_TRACE_KEY = "errorTrace";
	// Holds one object per stack frame, using the four keys below, alongside the plain string
	// array under ERROR_TRACE_KEY.
	static public final String ERROR_TRACE_MARSHALL_KEY = "errorTraceMarshall";
		static public final String ERROR_TRACE_CLASSNAME = "errorTraceClassName";
		static public final String ERROR_TRACE_METHODNAME = "errorTraceMethodName";
		static public final String ERROR_TRACE_FILENAME = "errorTraceFileName";
		static public final String ERROR_TRACE_LINENUM = "errorTraceLineNumber";
	// Each cause is nested one level deeper under this key, so a chain of three exceptions gives
	// three nested objects.
	static public final String NESTED_ERROR_KEY = "nestedError";
	// The logged pattern is bound with the UUID alone; the user pattern is bound with the UUID and
	// the original exception message, which lets the two be matched.
	static public final String NLS_EXCEPTION_PLACEHOLDER_LOGGED_MESSAGE = "JSONSerializer.ExceptionPlaceholderLoggedMessage"; //$NON-NLS-1$
	static public final String NLS_EXCEPTION_PLACEHOLDER_USER_MESSAGE = "JSONSerializer.ExceptionPlaceholderUserMessage"; //$NON-NLS-1$

    // Only the media type, format flag and URI serializer reach the superclass; _uriSerializer is
    // later used to resolve handle and virtual locations.
    public JSONSerializer(HttpUtil.MediaType type, String repoUri, boolean format, IURISerializer uriSerializer) {
        super(type, format, uriSerializer);
    }
	
	public JSONSerializer(HttpUtil.MediaType type, boolean format, IURISerializer uriSerializer) {
		super(type, format, uriSerializer);
	}

	// The item's runtime class becomes the expected type, so shouldMorphItemToHandle is asked
	// about the item against its own class; any SerializeException becomes a
	// TeamRepositoryException with a localized message.
	@Override
	public void serialize(IItem item, Writer writer)
			throws TeamRepositoryException, IOException {
		
		if (item == null) throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		if (writer == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
		
		EObject eObject = (EObject)item.getAdapter(EObject.class);
		JSONObject obj = null;
		try {
			obj = toJSONObject(eObject, item.getClass(), new SerializationContext());
		} catch(SerializeException e) {
	    	String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), //$NON-NLS-1$
	    			e.getMessage(), new Object [] {});
			throw new TeamRepositoryException(msg, e);
		}
		obj.serialize(writer, format());
		
	}

	// Same path as the IItem overload, with the virtual's own class as the expected type.
	public void serialize(IVirtual item, Writer writer) throws TeamRepositoryException, IOException {
		if (item == null) throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		if (writer == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
			
			EObject eObject = (EObject)item.getAdapter(EObject.class);
			JSONObject obj = null;
			try {
				obj = toJSONObject(eObject, item.getClass(), new SerializationContext());
			} catch(SerializeException e) {
		    	String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), //$NON-NLS-1$
		    			e.getMessage(), new Object [] {});
				throw new TeamRepositoryException(msg, e);
			}
			obj.serialize(writer, format());
			
	}

	// IItem.class is the expected type for every element and for anything nested in lists or
	// arrays inside them.
	public void serialize(List<IItem> items, Writer writer)
			throws TeamRepositoryException, IOException {
		
		if (items == null) throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		if (writer == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
		
		JSONArray members = null;
		try {
			members = internalSerializeList(items, IItem.class,  new SerializationContext());
		} catch(SerializeException e) {
	    	String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), //$NON-NLS-1$
	    			e.getMessage(), new Object [] {});
			throw new TeamRepositoryException(msg, e);
		}

		members.serialize(writer, format());

	}
	
	// Like the item list overload, but each element is checked against IVirtual.class.
	@Override
	public void serializeVirtuals(List<IVirtual> items, Writer writer)
			throws TeamRepositoryException, IOException {
		
		if (items == null) throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		if (writer == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
		
			JSONArray members = null;
			try {
				members = internalSerializeList(items, IVirtual.class,  new SerializationContext());
			} catch(SerializeException e) {
		    	String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage(), new Object [] {}); //$NON-NLS-1$
				throw new TeamRepositoryException(msg, e);
			}
	
			members.serialize(writer, format());
			
		}

	// A null expected type makes serializeObject fall back to each EObject element's own class, so
	// mixed lists are allowed.
	public void serializeList(List items, Writer writer)
			throws TeamRepositoryException, IOException {
		
		if (items == null) throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		if (writer == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
		
		JSONArray members = null;
		try {
			members = internalSerializeList(items, null, new SerializationContext());
		} catch(SerializeException e) {
	    	String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage(), new Object [] {}); //$NON-NLS-1$
			throw new TeamRepositoryException(msg, e);
		}

		members.serialize(writer, format());

	}


	// Uses the ErrorSerializingObject message rather than the item message when the walk fails.
	@Override
	public void serialize(EObject object, Writer writer)
			throws TeamRepositoryException, IOException {
		
		if (object == null) throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		if (writer == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
		
		JSONObject obj = null;
		try {
			obj = toJSONObject(object, object.getClass(), new SerializationContext());
		} catch(SerializeException e) {
	    	String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingObject"), e.getMessage(), new Object [] {}); //$NON-NLS-1$
			throw new TeamRepositoryException(msg, e);
		}
		obj.serialize(writer, format());
		
	}

	// Returns null for a null object. Otherwise the steps run in order: an optional swap to a
	// handle, the optional type hints, the identity fields for the object's kind, and then every
	// set structural feature. Because features are put last, a feature whose name matches an
	// identity key would replace that key's value.
	private JSONObject toJSONObject(EObject eObject, Class expectedType, SerializationContext ctx) throws SerializeException {
		
		if (eObject == null) return null;
		
		JSONObject jsonObject = new JSONObject();
		
		// This is decided before eClass is read, so when a swap happens the handle's class
		// supplies the feature list.
		boolean itemsToHandles = shouldMorphItemToHandle(eObject, expectedType); 
			
		if (itemsToHandles) {
			eObject = morphItemToHandle(eObject);
		}
		
		EClass eClass = eObject.eClass();
		
		if (ctx.include_etype) {
			jsonObject.put(KEY_EPACKAGE, eClass.getEPackage().getNsURI());
			jsonObject.put(KEY_ECLASS, eClass.getName());
		}
		
		// add any special fields
		boolean isItemHandle = eObject instanceof IItemHandle; 
		boolean isVirtual = eObject instanceof IVirtual;
		boolean isContent = eObject instanceof IContent;			
		
		// The else-if chain means a handle is never also treated as a virtual or content, even if
		// it implements those types.
		if (isItemHandle) {
				
				IItemHandle handle = (IItemHandle)eObject;
				
				Location loc = null;
				
				try {
					// A failure to resolve the URI becomes a SerializeException, so the public
					// callers wrap it like any other walk error.
					loc = Location.location(_uriSerializer.getUri(handle));
				} catch(TeamRepositoryException e) {
					throw new SerializeException(e.getMessage(), e);
				}
				jsonObject.put(KEY_URI, loc.toRelativeUri().toString());
				jsonObject.put(KEY_ITEMID, handle.getItemId().getUuidValue());
				jsonObject.put(KEY_TYPE, ItemUtil.typeToName(handle.getItemType()));
				if (handle.getStateId() != null) {
					jsonObject.put(KEY_ETAG, handle.getStateId().getUuidValue()); // until removed
					jsonObject.put(KEY_STATEID, handle.getStateId().getUuidValue()); // new name
				}

				// With no full state, only uri, itemId, the type name and any state id are
				// returned, and no features are written.
				IItem item = (IItem)handle.getFullState();
				if (item == null) return jsonObject;

				// For a working copy, etag is replaced with the predecessor's UUID while stateId
				// keeps the handle's: handle state A with predecessor B gives etag B and stateId
				// A.
				if (item.isWorkingCopy()) {
					if (item instanceof IAuditable) {
						Auditable audit = (Auditable)item;
						if (audit.getWorkingCopyPredecessor() != null) {
							jsonObject.put(KEY_ETAG, audit.getWorkingCopyPredecessor().getUuidValue());
						}
					}
					else if(item instanceof ISimpleItem) {
						SimpleItem simple = (SimpleItem) item;
						if(simple.getPredecessor() != null) jsonObject.put(KEY_ETAG, simple.getPredecessor().getUuidValue());
					}
					
				}
				
		}
		else if(isVirtual) {
			IVirtual virtual = (IVirtual)eObject;
			jsonObject.put(KEY_TYPE, ItemUtil.typeToName(virtual.getVirtualType()));
			// This may be null when neither the virtual nor the URI serializer supplies a
			// location.
			jsonObject.put(KEY_URI,getVirtualLocation(virtual));
			jsonObject.put(KEY_ETAG,virtual.getEtag());
		} else if (isContent) {
			IContent content = (IContent) eObject;

			// The content branch writes only a relative uri; unlike handles it adds no type or
			// etag.
			Location loc = Location.contentLocation(content, null);
			jsonObject.put(KEY_URI, loc.toRelativeUri().toString());
		} 
		
		// persist the fields
		List<EStructuralFeature> features = eClass.getEAllStructuralFeatures();
		// Each value is serialized against the instance class of the feature's EType, which guides
		// nested EObjects and list elements.
		for(EStructuralFeature feature : features) {
			
			// Unset features are left out entirely rather than written with their default values.
			if (!eObject.eIsSet(feature)) continue;
			// The persistence filter applies only to handles; virtuals, content and plain EObjects
			// keep their transient features.
			if (!ItemUtil.isPersistent(eClass, feature) && isItemHandle) continue;
			// The itemId and stateId attributes are skipped because the handle branch has already
			// written them as UUID strings.
			if (isItemId(feature)) continue;
			
			Object value = eObject.eGet(feature);
			String key = feature.getName();
			Class valueExpectedType = feature.getEType().getInstanceClass();
			
			Object serializedValue = serializeObject(value, valueExpectedType, ctx);
			
			jsonObject.put(key, serializedValue);
		}
		return jsonObject;
		
	}

	// The checks run in a fixed order: EObject first, then List, array, registered primitive,
	// Enumerator and JSONObject. An object matching more than one is handled by the first check it
	// passes, and anything matching none raises a SerializeException naming the value.
	private Object serializeObject(Object value, Class expectedType, SerializationContext ctx) throws SerializeException {
		if (value == null) return null;
		
		Class valueClass = value.getClass();
		
		if ( value instanceof EObject ) {
			/*
			 * If the expected type is a specific subclass, use that.
			 * The expected type is sometimes null (multi-generics).
			 */
			Class type = expectedType;
			EObject eValue = (EObject)value;
			// A null expected type happens with null-typed list callers and with features whose
			// EType has no instance class.
			if (type == null) {
				type = eValue.getClass();
			}
			return toJSONObject(eValue, type, ctx);
		}
		else if (value instanceof List) {
			// Every element of the list is checked against the same expected type as the list
			// itself.
			return internalSerializeList((List)value, expectedType, ctx);
		}
		else if (valueClass.isArray()) {
			return serializeArray(value, expectedType, ctx);
		}
		else if (PrimitiveReg.isPrimitive(valueClass)) {
			return serializePrimitive(value, valueClass);
		}
		else if (value instanceof Enumerator) {
			return ((Enumerator)value).getLiteral();
		}	
		else if (value instanceof JSONObject) {
			// a JSON object a service answers is written as it is
			return value;
		}
		
		throw new SerializeException(NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingValue"), value, new Object [] {})); //$NON-NLS-1$
	}

	// Boolean, String and any Number pass through unchanged so JSONObject writes them as native
	// JSON values. Any other class is turned into a string by its IPrimitiveRegistry handler, and
	// a class with no handler raises a SerializeException.
	private Object serializePrimitive(Object value, Class valueClass) throws SerializeException {
		if (value == null ) return null;
		if (valueClass == Boolean.class) {
			return value;
		}
		else if (valueClass == String.class) {
			return value;
		}
		else if (Number.class.isAssignableFrom(valueClass)) {
			return value;
		}

		IPrimitiveHandler primHandler = IPrimitiveRegistry.INSTANCE.getHandler(valueClass);
		if (primHandler == null) {
			throw new SerializeException(NLS.bind(Messages.getServerString("JSONSerializer.MissingPrimitiveHandler"), valueClass.getName(), new Object[]{})); //$NON-NLS-1$
		}
        return primHandler.objectToString(value);
	}
	
	// Keeps element order and keeps null elements as null entries, since serializeObject returns
	// null for them.
	private JSONArray internalSerializeList(List list, Class expectedType, SerializationContext ctx) throws SerializeException {
		JSONArray result = new JSONArray(list.size());
		
		for(Object element : list) {
			Object serializedElement = serializeObject(element, expectedType, ctx);
			result.add(serializedElement);
		}
		
		return result;
	}
	
	// Reflection lets primitive arrays work: Array.get boxes each element, so int[]{1,2} yields
	// Integer 1 and 2, which then pass through as numbers.
	private JSONArray serializeArray(Object array, Class expectedType, SerializationContext ctx) throws SerializeException {
		int length = Array.getLength(array);
		JSONArray result = new JSONArray(length);
		
		for(int i = 0; i < length; i++) {
			Object element = Array.get(array, i);
			Object serializedElement = serializeObject(element, expectedType, ctx);
			result.add(serializedElement);
	        
		}
		
		return result;
	}
	
	// True only for an EAttribute that equals the ItemHandle itemId or stateId feature; references
	// never match.
	private boolean isItemId(EStructuralFeature feature) {
		if (!(feature instanceof EAttribute)) return false;
		
		if (!feature.equals(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()) &&
			!feature.equals(RepositoryPackage.eINSTANCE.getItemHandle_StateId())) {
			return false;
		}
		return true;		
	}
	
	// The full form holds formatErrorObj's fields plus ERROR_DATA when getData() is an EObject.
	// That data is written without type hints, and if it fails to serialize it is silently left
	// out.
	@Override
	public void serializeException(Throwable exception, Integer errorCode, Writer out)
			throws TeamRepositoryException, IOException {
		
		if (exception == null) throw new IllegalArgumentException("exception must not be null"); //$NON-NLS-1$
		if (out == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$
		
		// This is checked before anything is built, so in placeholder mode no stack trace or
		// ERROR_DATA ever reaches the output.
		if (StackUtil.shouldAvoidSerializingExceptions()) {
			serializeExceptionPlaceholder(exception, out, errorCode);
			return;
		}
		JSONObject obj = new JSONObject();
		formatErrorObj(obj, exception, errorCode);
		
		if (exception instanceof TeamRepositoryException) {
			TeamRepositoryException tre = (TeamRepositoryException)exception;
			if (tre.getData() instanceof EObject) {
				try {
					EObject data = (EObject)tre.getData();
					obj.put(ERROR_DATA, toJSONObject(data, data.getClass(), new SerializationContext()));
				} catch(SerializeException e) {
					// can't serialize the extra data, no need to report the error
				}
			}
		}
		obj.serialize(out, format());

	}

	// Unlike formatErrorObj, which always puts the code, this adds ERROR_CODE_KEY only when a code
	// is given.
	private void serializeExceptionPlaceholder(Throwable exception,
			Writer out, Integer errorCode) throws IOException {
		if (exception == null) throw new IllegalArgumentException("exception must not be null"); //$NON-NLS-1$
		if (out == null) throw new IllegalArgumentException("writer must not be null"); //$NON-NLS-1$

		JSONObject obj = convertToJSON(exception);
		if (errorCode != null) {
			obj.put(ERROR_CODE_KEY, errorCode);
		}
		obj.serialize(out, format());
	}
	
    // A MessagePlaceholder keeps its own message and is not logged. Any other exception is logged
    // under a new UUID, and the user message carries the same UUID and the original text. The
    // output has class names, messages, the cause chain and extra data, but no stack traces.
    public final JSONObject convertToJSON(Throwable exception) {
        String userMessage = exception.getMessage();
        if (!(exception instanceof MessagePlaceholder)) {
    		UUID identifyingUUID = UUID.randomUUID();
    		String logPattern = Messages.getServerString(NLS_EXCEPTION_PLACEHOLDER_LOGGED_MESSAGE);
    		String logMessage = NLS.bind(logPattern, identifyingUUID, new Object[] {});
    		// A dedicated logger records the throwable only at debug level; otherwise it logs the
    		// message alone, so the stack trace is written only by LOG or a debug-enabled logger.
    		Log specialLogger = getLoggerForException(exception);
    		if (specialLogger == null) {
    			LOG.error(logMessage, exception);
    		} else {
    			if (specialLogger.isDebugEnabled()) {
    				specialLogger.debug(logMessage, exception);
    			} else {
    				specialLogger.error(logMessage);
    			}
    		}
    		String userPattern = Messages.getClientString(NLS_EXCEPTION_PLACEHOLDER_USER_MESSAGE);
    		userMessage = NLS.bind(userPattern, identifyingUUID, new Object[] { exception.getMessage() });
    	}
    	String encodedUserMessage = encode(userMessage, true);
		JSONObject obj = new JSONObject();
		obj.put(ERROR_MSG_KEY, encodedUserMessage);
		obj.put(ERROR_CLASSNAME_KEY, exception.getClass().getCanonicalName());
		
		// The loop moves parent down one level each pass, so A caused by B caused by C gives {A,
		// nestedError:{B, nestedError:{C}}}.
		Throwable place = exception.getCause();
		JSONObject parent = obj;
		while (place != null) {
			JSONObject nestedObj = new JSONObject();
			parent.put(NESTED_ERROR_KEY, nestedObj);
			nestedObj.put(ERROR_CLASSNAME_KEY, place.getClass().getCanonicalName());
			String nestedMessage = encode(place.getMessage(), true);
			nestedObj.put(ERROR_MSG_KEY, nestedMessage);
			serializeTeamRepositoryExceptionExtraData(nestedObj, place);
			parent = nestedObj;
			place = place.getCause();
		}
		// The top-level extra data is added after the cause chain has been built.
		serializeTeamRepositoryExceptionExtraData(obj, exception);
		
		return obj;
	}
    
    /**
	 *  checks to see if the exception qualifies as a special case.
	 * @param exception
	 */
	private Log getLoggerForException(Throwable exception) {
		// Only these two exception types get named loggers, built from this class name plus a
		// suffix so their levels can be set apart; anything else returns null and is logged
		// through LOG.
		if(exception instanceof PermissionDeniedException) {
			return LogFactory.getLog(JSONSerializer.class.getName()+".PermissionDeniedExceptionLogger");
		} else if(exception instanceof LicenseNotGrantedException) {
			return LogFactory.getLog(JSONSerializer.class.getName()+".LicenseNotGrantedExceptionLogger");
		}
		return null;
		
	}

    @SuppressWarnings("boxing")
	private void formatErrorObj(JSONObject obj, Throwable ex, Integer errorCode) {
		if (obj == null) throw new IllegalArgumentException("obj must not be null"); //$NON-NLS-1$
		if (ex == null) throw new IllegalArgumentException("ex must not be null"); //$NON-NLS-1$
		
		// get the stack trace
		StackTraceElement[] stackTraceElems = ex.getStackTrace();

		JSONArray stackTrace = new JSONArray();
		JSONArray formattedStackTrace= new JSONArray();

		// Each frame is added to both arrays in the same order, so index i refers to the same
		// frame in each.
		for (StackTraceElement elem : stackTraceElems) {
			stackTrace.add(elem.toString());

			// process the stack trace elements
			JSONObject traceObj = new JSONObject();
			traceObj.put(ERROR_TRACE_CLASSNAME, elem.getClassName());
			traceObj.put(ERROR_TRACE_METHODNAME, elem.getMethodName());
			traceObj.put(ERROR_TRACE_FILENAME, elem.getFileName());
			// StackTraceElement reports a negative line number when the line is unknown, and that
			// value is written as it stands.
			traceObj.put(ERROR_TRACE_LINENUM, elem.getLineNumber());
			formattedStackTrace.add(traceObj);
		}
		obj.put(ERROR_CLASSNAME_KEY, ex.getClass().getCanonicalName());
		obj.put(ERROR_CODE_KEY, errorCode);
		obj.put(ERROR_MSG_KEY, encode(ex.getMessage(), true));
		obj.put(ERROR_TRACE_KEY, stackTrace);
		obj.put(ERROR_TRACE_MARSHALL_KEY, formattedStackTrace);
		
		// put in the cause
		Throwable source = ex.getCause();
		if (source != null) {
			JSONObject nestedObj = new JSONObject();
			obj.put(NESTED_ERROR_KEY, nestedObj);
			formatErrorObj(nestedObj, source, null);
		}
		serializeTeamRepositoryExceptionExtraData(obj, ex);
		
	}

	// Acts only on TeamRepositoryException. Each EObject value in getSerializableData is
	// serialized with type hints on, and other values are ignored. Entries that fail are dropped,
	// and ERROR_ALLDATA is written only when at least one entry succeeded.
	private void serializeTeamRepositoryExceptionExtraData(JSONObject obj, Throwable ex) {
		if (ex instanceof TeamRepositoryException) {
			TeamRepositoryException tre = (TeamRepositoryException)ex;
			
			JSONObject extraData = new JSONObject();
			SerializationContext ctx = new SerializationContext();
			// Because the context is shared by the whole walk, nested objects inside each entry
			// also get EPackage and EClass hints.
			ctx.include_etype = true;
			
			Map<String, ?> deticatedData = tre.getSerializableData();
			for(Map.Entry<String, ?> entry : deticatedData.entrySet()) {
				if (entry.getValue() instanceof EObject) {
					try {
						EObject value = (EObject)entry.getValue();
						Class eClass = null;
						if(value != null) {
							eClass = value.getClass();
						}
						extraData.put(entry.getKey(), toJSONObject(value, eClass, ctx));
					} catch(SerializeException e) {
						// can't serialize the extra data, no need to report the error
					}
				}
			}
			if (extraData.size() > 0) {
				obj.put(ERROR_ALLDATA, extraData);
			}
		}	
	}
    // The virtual's own location is used first, and the URI serializer is asked only when that is
    // null. An IllegalArgumentException from the URI serializer is swallowed, so the result can
    // still be null.
    private String getVirtualLocation(IVirtual virtual) throws SerializeException {
        String uriString = virtual.getLocation();
        if (uriString == null) {
            try {
                URI uri = _uriSerializer.getUri(virtual);
                if (uri != null) {
                    uriString = uri.toString();
                }
            } catch (IllegalArgumentException e) {
                // oh well, we tried
            }
        }
        return uriString;
    }

}
