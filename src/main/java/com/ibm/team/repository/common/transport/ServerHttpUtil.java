package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.ContentMovedException;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.PermissionNotGrantedException;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.serialize.MessagePlaceholder;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The HTTP Utility class used in support of ReST-based transport services.
 */
public class ServerHttpUtil extends HttpUtil {

	//ACCEPT-Charset header value for UTF-8 delivery
	private static final String PREFERRED = "UTF-8";
	//ACCEPT-Charset header value for ISO-8859-1 delivery;
	private static final String BACKUP = "ISO-8859-1";
	
	/**
	 * Both properties are read once, when the class loads. Later changes take effect only after a
	 * restart.
	 */
	private static final boolean _proxyCachingEnabled = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.enableProxyCaching");
	
	private static int _maxageDefault = RepositoryServiceProperties.INSTANCE.getIntegerProperty("com.ibm.team.repository.service.internal.proxyCaching.maxage.default", -1);

	private static Log _logger = LogFactory.getLog(ServerHttpUtil.class);

	/**
	 * Returns whether the HTTP caching is enabled or not for the server
	 * 
	 * @return boolean indicating if caching is enabled
	 */
	public static boolean proxyCachingEnabled() {
		return _proxyCachingEnabled;
	}
	
	/**
	 * Returns the default max age for cached data that has no specific max age related to it
	 * 
	 * @return int
	 */
	public static int maxAgeDefault() {
		return _maxageDefault;
	}
	
	/**
	 * Sets the appropriate caching headers based on the data expected to be set on the response
	 * 
	 * @param response response to set headers on
	 * @param item item expected to be sent via the response
	 * @param eTag eTag associated with item expected to be sent
	 */
	public static void setCacheResponseHeaders(HttpServletResponse response, IItem item, String eTag) {
		setCacheResponseHeaders(response, item, eTag, false);
	}
	
	/**
	 * Sets the appropriate caching headers based on the data expected to be set on the response. If the item
	 * never expires, sets the Cache-Control to PUBLIC and with a max age of forever
	 * 
	 * @param response response to set headers on
	 * @param item item expected to be sent via the response
	 * @param eTag eTag associated with item expected to be sent
	 * @param neverExpires boolean denoting whether this item will never change
	 */
	public static void setCacheResponseHeaders(HttpServletResponse response, IItem item, String eTag, boolean neverExpires) {
		if (response == null) throw new IllegalArgumentException("response must not be null");
		if (item == null) throw new IllegalArgumentException("item must not be null");
		
		setETagHeader(response, eTag);
		setLastModified(response, item);
		String cacheValue = null;
		if(neverExpires) {
			cacheValue = neverExpiresCacheControlValue();
		} else {
			 cacheValue = cacheControlValue(item.getItemType());
		}
		// A property set to an empty string suppresses Cache-Control entirely, although ETag and
		// Last-Modified are already set.
		if((cacheValue == null) || (cacheValue.length() == 0)) return;
		response.setHeader("Cache-Control", cacheValue);
	}

	/**
	 * Sets the appropriate caching headers based on the data expected to be set on the response
	 * 
	 * @param response response to set headers on
	 * @param item Virtual item expected to be sent via the response
	 */
	public static void setCacheResponseHeaders(HttpServletResponse response, IVirtual item) {
		if (response == null) throw new IllegalArgumentException("response must not be null");
		if (item == null) throw new IllegalArgumentException("item must not be null");
		
		setETagHeader(response, item.getEtag());
		
		// Virtual items get only ETag and Cache-Control, with no Last-Modified.
		String cacheValue = cacheControlValue(item.getVirtualType());
		if((cacheValue == null) || (cacheValue.length() == 0)) return;
		response.setHeader("Cache-Control", cacheValue);
	}

	/**
	 * Sets the lastModified header based on the items modified timestamp
	 * 
	 * @param response response to set header on
	 * @param item item expected to be sent via the response
	 */
	public static void setLastModified(HttpServletResponse response, IItem item) {
		if (response == null) throw new IllegalArgumentException("response must not be null");
		if (item == null) throw new IllegalArgumentException("item must not be null");
		response.setHeader("Last-Modified",DateUtils.formatTimeRFC822(item.modified()));
	}

	/**
	 * Sets the eTag header - if it does not contain the leading/trailing double quotes (per RFC 2616), they
	 * are added.
	 * 
	 * @param response response to set header on
	 * @param etag eTag to be added to header
	 */
	public static void setETagHeader(HttpServletResponse response, String etag) {
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (etag == null) {
			return;
		}
		// stripQuotes returns null only for '""', which is written back out as an empty quoted
		// ETag. A null etag sets no header at all.
		etag = stripQuotes(etag);
		if (etag == null) {
			etag = "";
		}
		response.setHeader("ETag", String.format("\"%s\"", etag));
	}

	/**
	 * Sets a public cache control header that never expires.
	 * 
	 * @param response response to set header on
	 */
	public static void cacheNeverExpires(HttpServletResponse response) {
		if (response == null) throw new IllegalArgumentException("response must not be null");
		
		cacheNeverExpires(response, false);
	}
	
	/**
	 * Sets a cache control header that never expires. Denotes whether the response should be
	 * cached privately or publicly.
	 * 
	 * @param response response to set header on
	 * @param cachePrivate boolean denoting if cache is private
	 */
	public static void cacheNeverExpires(HttpServletResponse response, boolean cachePrivate) {
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		response.setHeader("Cache-Control",neverExpiresCacheControlValue(cachePrivate));
	}
	
	/**
	 * No null check on response here, unlike the other setters.
	 */
	public static void noCache(HttpServletResponse response) {
		response.setHeader("Cache-Control","no-cache");
	}
	
	public static void privateCache(HttpServletResponse response) {
	    response.setHeader("Cache-Control","private");
	}

	/*
	 * Returns the cache control header value to be used on a response.
	 * 
	 * @param <i>type</i> - the type of the item expected to be sent over the response
	 * @return the cache control header value that matches this type
	 * @throws IllegalArgumentException if type is null
	 */
	private static String cacheControlValue(IType type) {
		if(type == null)
			throw new IllegalArgumentException("item must not be null");
		//By default we are going to use the property file entries
		
		String headerValue = cacheControlProperty(type);
		if (headerValue != null) {
			return headerValue;
		}
		
		// With no property configured, shared caches may store the response but must revalidate it
		// at once, since s-maxage is 0.
		String value = String.format("%s, %s, %s=%d", "public", "proxy-revalidate", "s-maxage", 0);
		return value;
	}
	
	public static String neverExpiresCacheControlValue() {
		return neverExpiresCacheControlValue(false);
	}
	
	public static String neverExpiresCacheControlValue(boolean cachePrivate) {
		// 31104000 seconds is 360 days of 86400 seconds each.
		String value = String.format("%s, %s, %s=%d", (cachePrivate)? "private" : "public", "proxy-revalidate", "s-maxage", 31104000);
		return value;
	}
	
	/*
	 * Returns any and all Cache-Control related property values for the type
	 * @param <i>type</i> - the type of the item expected to be sent over the response
	 * @return Cache-Control header value determined via configuration properties or 'null' if no values could be determined
	 * @throws IllegalArgumentException if type is null
	 */
	private static String cacheControlProperty(IType type) {
		if (type == null){
			throw new IllegalArgumentException("type must not be null");
		}
		
		String propValue = null;
		
		//Start with the most restrictive property
		StringBuilder prop = new StringBuilder("com.ibm.team.repository.service.internal.cache-control.");
		prop.append(ItemUtil.typeToName(type));
		propValue = RepositoryServiceProperties.INSTANCE.getProperty(prop.toString());
		if (propValue != null) {
			return propValue;
		}
		
		//Next the type class name
		prop = new StringBuilder("com.ibm.team.repository.service.internal.cache-control.");
		prop.append(type.getName());
		propValue = RepositoryServiceProperties.INSTANCE.getProperty(prop.toString());
		if (propValue != null) {
			return propValue;
		}
		
		//Last but not least the default property
		prop = new StringBuilder("com.ibm.team.repository.service.internal.cache-control.default");
		propValue = RepositoryServiceProperties.INSTANCE.getProperty(prop.toString());
		if (propValue != null) {
			return propValue;
		}
		
		return null;
	}
	
	/**
	 * Returns the Cache-Control header value associated with the given max age, to include other 
	 * default values as per configuration property values.
	 * 
	 * @param <i>maxage</i> - max age to use, if available
	 * @return The Cache-Control header value to be used or null if maxage is -1
	 */
	public static String cacheControlHeaderValue(int maxage) {
		// -1 means the response must not be cached. This is also the maxage.default value when the
		// property is unset.
		if (maxage == -1) {
			//Do not cache this
			return null;
		}
		
		String defaultValue = String.format("%s, %s, %s=%d", "public", "proxy-revalidate", "s-maxage", maxage);
		
		// A configured cache-control.default replaces the computed value, so maxage then has no
		// effect.
		String value = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.cache-control.default", defaultValue);
		return value;
	}

	/**
	 * Compares two eTags (with or without quotes). If either eTag is null or
	 * only an empty pair of quotes, then returns false.
	 * 
	 * @param lhs
	 *            eTag to compare againts <i>rhs</i>
	 * @param rhs
	 *            eTag to compare againts <i>rhs</i>
	 * @return true if eTags are equal, else false
	 */
	public static boolean eTagsMatch(String lhs, String rhs) {
		// After stripping, quoted and unquoted forms compare equal. For example, "\"abc\"" matches
		// "abc".
		lhs = stripQuotes(lhs);
		rhs = stripQuotes(rhs);
		if (lhs == null || rhs == null) {
			return false;
		}
		return lhs.equals(rhs);
	}

	/**
	 * Returns true if the cached data is to be used; else returns false. If the etag parameter
	 * is null, returns false.
	 * 
	 * @param request
	 *            client request with etag headers
	 * @param etag
	 *            eTag of the cached data item. May be null.
	 * @return true if eTag from request is same as parameter
	 */
	public static boolean eTagsMatch(HttpServletRequest request, String header, String etag) {
		return eTagsMatch(getETag(request, header), etag);
	}

	public static String getETag(HttpServletRequest request, String header) {
		String etag = request.getHeader(header);
		return stripQuotes(etag);
	}

	/*
	 * Strips away any leading/trailing quotes. If there is only one leading or trailing quote, it
	 * is left in place.
	 * 
	 * @param value value to be stripped
	 * @return value without any leading/terminating quotes
	 */
	private static String stripQuotes(String value) {
		if (value == null) {
			return null;
		}
		// The length check stops a lone '"' from counting as both opening and closing quote.
		// Exactly '""' maps to null, so it counts as no ETag.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			//An empty quoted value is treated as no value
			if (value.length() == 2) {
				return null;
			}
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	public static int toHttpStatusCode(TeamRepositoryException e) {
		// Order matters only where one tested type is a subtype of another. The first match wins,
		// and anything unlisted becomes 400.
		int statCode = 400;
		if (e instanceof ContentNotFound) {
			statCode = 404;
		} else if (e instanceof InternalRepositoryException) {
			statCode = 500;
		} else if (e instanceof ItemNotFoundException) {
			statCode = 404;
		} else if (e instanceof LoginFailureException) {
			statCode = 401;
		} else if (e instanceof NotLoggedInException) {
			statCode = 401;
		} else if (e instanceof PermissionDeniedException) {
			statCode = 403;
		} else if (e instanceof PermissionNotGrantedException) {
			statCode = 401;
		} else if (e instanceof QueryExpiredException) {
			statCode = 410;
		} else if (e instanceof StaleDataException) {
			statCode = 409;
		} else if(e instanceof ContentMovedException ) {
			statCode = 301;
		}
		return statCode;
	}
	
	public static int toHttpStatusCode(Throwable e) {
		if (e instanceof TeamRepositoryException) {
			return toHttpStatusCode((TeamRepositoryException) e);
		}
		// Only one level of cause is unwrapped, and only for exceptions that are not
		// TeamRepositoryException. A wrapped TeamRepositoryException is not mapped through the
		// overload above and falls to the default 500.
		Throwable cause = e.getCause();
		if (cause != null) {
			e = cause;
		}
		int statCode = 500;
		if (e instanceof UnsupportedOperationException) {
			statCode = 501;
		} else if (e instanceof IllegalArgumentException) {
			statCode = 400;
		} else if (e instanceof URISyntaxException) {
			statCode = 400;
		} else if (e instanceof UnacceptableMediaException) {
			statCode = 406;
		} else if (e instanceof BadRequestException) {
			statCode = 400;
		} else if (e instanceof ItemNotFoundException) {
			statCode = 404;
		}
		return statCode;
	}

	/**
	 * Clone the exception -- as best as possible -- by replacing the exception message (null is OK)
	 * and preserving the exception cause and stack trace. If the exception type is not cloneable
	 * then it is returned as is.
	 * 
	 * @return exception
	 * @param msg
	 *            - exception message; may be null
	 * @throws IllegalArgumentException
	 *             if exception is null
	 */
	public static Exception cloneException(Exception exception, String msg) {
		if (exception == null) {
			throw new IllegalArgumentException("exception must not be null");
		}
		if (msg == null) {
			// A null message becomes empty so the reflective constructor call receives a String.
			msg = ""; //$NON-NLS-1$
		}
		Class exceptionClass = exception.getClass();
		Constructor<?> exceptionConstructor = null;
		Object exceptionArgs[] = null;
		try {
			// A constructor taking a message and a cause is preferred so the cause is kept. If
			// only a message constructor exists, the cause is lost but the stack trace is still
			// copied.
			exceptionConstructor = exceptionClass.getConstructor(String.class, Throwable.class);
			exceptionArgs = new Object[] { msg, exception.getCause() };
		} catch (NoSuchMethodException e) {
			//We can live with this...more or less
		}
		if (exceptionConstructor == null) {
			try {
				exceptionConstructor = exceptionClass.getConstructor(String.class);
				exceptionArgs = new Object[] { msg };
			} catch (NoSuchMethodException e) {
				//Can't clone this exception type
			}
		}
		// Types with neither public constructor are returned unchanged, as is any type whose
		// constructor fails below.
		if (exceptionConstructor == null) {
			return exception;
		}
		Exception throwable = null;
		try {
			throwable = (Exception) exceptionConstructor.newInstance(exceptionArgs);
			throwable.setStackTrace(exception.getStackTrace());
		} catch (IllegalArgumentException e) {
			return exception;
		} catch (InstantiationException e) {
			return exception;
		} catch (IllegalAccessException e) {
			return exception;
		} catch (InvocationTargetException e) {
			return exception;
		}
		return throwable;
	}

	/**
	 * Returns the best representation requested -- query parameter overrides the headers, which can
	 * contain multiple acceptable values.
	 * 
	 * @param request
	 *            - HTTP resuest from client
	 * @return best representation or {@code #ANY} if one is not specified
	 */
	public static MediaType getRequestedRepresentation(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		
		//Check for query parm forcing certain output
		MediaType mType = getMediaTypeFromQuery(request);
		if(mType != null){
			return mType;
		}
		
		// A missing Accept header means the client accepts anything, so ANY is returned.
		Enumeration headers = request.getHeaders("Accept");
		if (!headers.hasMoreElements()) {
			return MediaType.ANY;
		}
		return getMediaType(headers);
	}
	
	/*
	 * Returns any MediaType value set via query parameters on the request.
	 * @param request request to check for media specified query parameters
	 * @return MediaType value if on provided, else null.
	 */
	private static MediaType getMediaTypeFromQuery(HttpServletRequest request){
		Map queryParms = request.getParameterMap();
		if(queryParms != null){
			// Only the first _mediaType value is used. A value MediaType cannot parse is ignored,
			// and negotiation falls back to Accept.
			String[] headers = (String[]) queryParms.get("_mediaType");
			if(headers != null && headers.length != 0){
				MediaType mType = MediaType.fromString(headers[0]);
				if(mType != null){
					return mType;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns whether the specified representation ({@code #JSON}, {@code #APP}, etc) is requested or predominant.
	 * 
	 * @param request
	 *            - HTTP resuest from client
	 *            @param mType - MediaType value for the specific type of content desired
	 * @return true if representation is requested
	 */
	public static boolean isRequestedRepresentation(HttpServletRequest request, MediaType mType) {
		// A null type means no particular representation is required, so any request qualifies.
		if(mType == null){
			return true;
		}
		MediaType requestedType = getMediaTypeFromQuery(request);
		if((requestedType != null) && requestedType.equals(mType)){
			//Explicity requested
			return true;
		}
		Enumeration headers = request.getHeaders("Accept");
		while (headers.hasMoreElements()) {
			final String header = (String) headers.nextElement();
			List<String> values = HttpUtil.splitHashRuleHeader(header);
			for (final String value : values) {
				requestedType = MediaType.fromString(value);
				if(requestedType == null){
					continue;
				}
				// True when a listed type is mType; other values are skipped.
				switch(requestedType){
				case ANY:
				case HTML:
				case JSON:
				case APP:
				case RSS:
				case XHTML:
				case XML:
				case TEXT:
				case TEXT_PLAIN:
				case FORM_URLENCODED:
					if (requestedType == mType) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the content/body representation received by the server. If no
	 * headers are present, {@link MediaType#ANY} is returned.
	 * 
	 * @param request
	 *            - the HTTP request which the server received from
	 *            the client.
	 * @throws IllegalArgumentException
	 *             if request is null
	 */
	public static MediaType getEntityContentType(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		Enumeration headers = request.getHeaders("Content-Type");
		if (!headers.hasMoreElements()) {
			return MediaType.ANY;
		}

		return getMediaType(headers);
	}

	/**
	 * Sets the MediaType in the HTTP response.
	 * 
	 * @param mimeType
	 *            - MediaType to be set in the HTTP response.
	 * @param response
	 *            - The {@link HttpServletResponse} object.
	 * @throws IllegalArgumentException
	 *             if mimeType is null
	 */
	public static void setContentType(MediaType mimeType, CharsetEncoding charset, HttpServletResponse response) throws IOException {
		if (mimeType == null) {
			throw new IllegalArgumentException("mType must not be null");
		}
		if (charset == null) {
			throw new IllegalArgumentException("charSet must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		// UNKNOWN cannot be written as a header value, so it is rejected before any header is set.
		if (mimeType == MediaType.UNKNOWN) {
			throw new UnacceptableMediaException(Messages.getServerString("ServerHttpUtil.UnsupportedMediaTypeSpecifiedInRequest")); //$NON-NLS-1$
		}
		String contentType = contentTypeHeader(mimeType.toString(), charset.toString());
		response.setContentType(contentType);

	}

	/**
	 * Sets the content type header as picked up by examining the appropriate headers/parameters
	 *  of the request or the default if specified.
	 *  
	 * @param request request being responded to
	 * @param response response to set header on
	 */
	public static void setContentType(HttpServletRequest request, HttpServletResponse response) throws IOException {
		setContentType(request, response, null);
	}
	
	/**
	 * Sets the content type header as picked up by examining the appropriate headers/parameters
	 *  of the request or the default if specified.
	 *  
	 * @param request request being responded to
	 * @param response response to set header on
	 * @param defaultMediaType media type to use if a particular type is not requested
	 */
	public static void setContentType(HttpServletRequest request, HttpServletResponse response, MediaType defaultMediaType) throws IOException {
		MediaType mimeType = null;

		Map queryParms = request.getParameterMap();
		if (queryParms != null) {
			// The mere presence of _asText forces text/plain, whatever its value. This overrides
			// both _mediaType and Accept.
			String[] headers = (String[]) queryParms.get("_asText");
			if (headers != null && headers.length != 0) {
				mimeType = MediaType.TEXT_PLAIN;
			}
		}
		if (mimeType == null) {
			mimeType = getRequestedRepresentation(request);
			// A request that accepts anything takes the caller's default, but an UNKNOWN default
			// is rejected.
			if (mimeType == MediaType.ANY && defaultMediaType != null) {
				if (defaultMediaType == MediaType.UNKNOWN) {
					throw new UnacceptableMediaException(Messages.getServerString("ServerHttpUtil.UnsupportedMediaTypeSpecifiedInRequest")); //$NON-NLS-1$
				}
				mimeType = defaultMediaType;
			} else if (mimeType == MediaType.UNKNOWN) {
				if (defaultMediaType == null || defaultMediaType == MediaType.UNKNOWN) {
					throw new UnacceptableMediaException(Messages.getServerString("ServerHttpUtil.UnsupportedMediaTypeSpecifiedInRequest"));	 //$NON-NLS-1$
				}
				mimeType = defaultMediaType;
			}
		}
		CharsetEncoding charset = getCharset(request);
		setContentType(mimeType, charset, response);
	}

	/**
	 * Returns the appropriate media type from an enumeration of headers.
	 * If the headers do not define a known content type, then it returns
	 * {@link MediaType#UNKNOWN}.
	 * 
	 * @param headers
	 *            Enumeration of headers left to right passed by the client. May
	 *            not be null or empty.
	 * @return MediaType type specified in the headers otherwise {@link MediaType#UNKNOWN}.
	 * @throws IllegalArgumentException
	 *             if headers is null or empty
	 */
	public static MediaType getMediaType(Enumeration headers) {
		if (headers == null) {
			throw new IllegalArgumentException("headers must not be null");
		}
		// An empty enumeration is rejected here. Both callers check hasMoreElements first and
		// return ANY instead.
		if (!headers.hasMoreElements()) {
			throw new IllegalArgumentException("headers must not be empty");
		}
		
		//Make sure to pick an available media value - for now it is JSON if present, then APP/XML/Text - any. 
		boolean isJson =false;
		boolean isApp = false;
		boolean isXml = false;
		boolean isText =false;
		boolean isTextPlain = false;
		boolean isAny = false;
		while(headers.hasMoreElements()){
			final String header = (String) headers.nextElement();
			List<String> values = HttpUtil.splitHashRuleHeader(header);
			for (final String value : values) {
				// The checks are prefix matches and run in this order, so the first listed type
				// wins within each value. The flags are then ranked JSON, APP, XML, TEXT,
				// TEXT_PLAIN, ANY, regardless of header order or quality values.
				// text/json, which the first commit's clients (GetFriendsTask) ask for, is JSON too
				if(value.startsWith(MediaType.JSON.toString()) || value.startsWith("text/json")){ //$NON-NLS-1$
					isJson = true;
				} else if(value.startsWith(MediaType.APP.toString())){
					isApp = true;
				} else if(value.startsWith(MediaType.XML.toString())){
					isXml = true;
				} else if(value.startsWith(MediaType.TEXT.toString())){
					isText = true; //Should we force this to only support plain?
				} else if(value.startsWith(MediaType.TEXT_PLAIN.toString())){
					isTextPlain = true;
				} else if(value.startsWith(MediaType.ANY.toString())){
					isAny = true;
				}
			}
			
		}
		if(isJson){
			return MediaType.JSON;
		} else if(isApp){
			return MediaType.APP;
		} else if(isXml){
			return MediaType.XML;
		} else if(isText){
			return MediaType.TEXT;
		} else if (isTextPlain){
			return MediaType.TEXT_PLAIN;
		} else if (isAny){
			return MediaType.ANY;
		}
		// Only values that match none of the known prefixes reach this. Callers map UNKNOWN to a
		// default or reject it.
		return MediaType.UNKNOWN;
	}
	
	/**
	 * Returns the preferred charset encoding used for serializing the response.
	 * The encodings given by the query parameter, or else by the Accept-Charset
	 * headers, select UTF-8 if they contain UTF-8 or ANY, otherwise ISO-8859-1.
	 * 
	 * @param request
	 *            the server request from the client. May not be null.
	 * @return charset encoding as specified by the client, else default to
	 *         <tt>UTF-8</tt> charset.
	 * @throws IllegalArgumentException
	 *             if request is null
	 */
	public static CharsetEncoding getCharset(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		Map queryParms = request.getParameterMap();
		if (queryParms != null) {
			String[] headers = ((String[]) queryParms.get("_charEncoding"));
			if (headers != null && headers.length != 0) {
				// Only the first _charEncoding value is used, split on whitespace. ANY is mapped
				// to UTF-8, so callers never receive ANY from this method.
				StringTokenizer st = new StringTokenizer(headers[0]);
				CharsetEncoding encoding = getBestEncoding(st);
				if (encoding == CharsetEncoding.ANY) {
					encoding = CharsetEncoding.UTF8;
				}
				return encoding;
			}
		}
		Enumeration headers = request.getHeaders("Accept-Charset");
		if (!headers.hasMoreElements()) {
			// No Accept-Charset header at all defaults to UTF-8, not ISO-8859-1.
			return CharsetEncoding.UTF8;
		}

		// This raw Enumeration feeds the Enumeration<Object> parameter through an unchecked
		// conversion. Each element is cast to String.
		CharsetEncoding encoding = getBestEncoding(headers);
		if (encoding == CharsetEncoding.ANY) {
			encoding = CharsetEncoding.UTF8;
		}

		return encoding;
	}

	/**
	 * Returns the character encoding (as a String) used to encode an entity
	 * (message body) represented by the supplied request. If the header is not present or contains no charset value,
	 * {@code null} is returned.
	 * 
	 * @param request
	 *            the server request from the client. May not be null.
	 * @throws IllegalArgumentException
	 *             if request is null.
	 */
	public static String getContentEncoding(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		String header = request.getHeader("Content-Type");
		return getContentEncoding(header);
	}
	
	/**
	 * Returns the character encoding (as a String) used to encode an entity
	 * (message body) represented by the supplied Content-Type header value. If the header does not contain
	 * the charset parameter, {@code null} is returned.
	 * 
	 * @param contentTypeHeader
	 *            the Content-Type header value from a request or response.
	 */
	public static String getContentEncoding(String contentTypeHeader) {
		if(contentTypeHeader == null) {
			return null;
		}
		int ndx = contentTypeHeader.indexOf("charset="); //$NON-NLS-1$
		if(ndx == -1){
			return null; //Default
		}
		// The index points just past "charset=". For "text/html; charset=UTF-8" the match is at
		// 11, so the encoding starts at 19 and yields "UTF-8".
		int encodingNdx = ndx + "charset".length() + 1;
		if(encodingNdx == contentTypeHeader.length()){
			return null; //Default
		}
		
		//Save off the encoding name
		return contentTypeHeader.substring(encodingNdx);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param ex
	 *            {@link Throwable} object to be serialized as the response content.
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex) throws IOException {
		// repoUri is ignored. All the repoUri overloads forward to the matching overload without
		// it.
		serializeError(request, response, ex, null);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param ex
	 *            {@link Throwable} object to be serialized as the response content.
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex) throws IOException {
		serializeError(request, response, ex, null);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param status - HttpServlet response code to send.
	 * @param msg - text message to be included as body content
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, int status, String msg) throws IOException {
		if (msg != null) {
			// Angle brackets and ampersands become spaces so the message cannot carry markup into
			// the body. For example, "a<b>&c" becomes "a b  c".
			msg = msg.replace('<', ' ').replace('>', ' ').replace('&', ' ');
		}
		serializeError(request, response, new MessagePlaceholder(msg), status);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param status - HttpServlet response code to send.
	 * @param msg - text message to be included as body content
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, int status, String msg) throws IOException {
		if (msg != null) {
			// Same markup stripping as the repoUri overload. A null msg is passed on as is.
			msg = msg.replace('<', ' ').replace('>', ' ').replace('&', ' ');
		}
		serializeError(request, response, new MessagePlaceholder(msg), status);
	}

	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param ex
	 *            {@link Throwable} object to be serialized as the response content.
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex, Integer status) throws IOException {
		serializeError(request, response, ex, status, MediaType.TEXT_PLAIN);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param ex
	 *            {@link Throwable} object to be serialized as the response content.
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status) throws IOException {
		serializeError(request, response, ex, status, MediaType.TEXT_PLAIN);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param ex
	 *            {@link Throwable} object to be serialized as the response content.
	 * @param defaultType - MediaType to use when the request cannot be fulfilled because of an unsupported mime type
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex, Integer status, MediaType defaultType) throws IOException {
		serializeError(request, response, ex, status, defaultType, null);
	}
	
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status, MediaType defaultType) throws IOException {
		serializeError(request, response, ex, status, defaultType, null);
	}
	
	/**
	 * Utility routine for serialization server-Side exception as an HTTP response
	 * 
	 * @param request
	 *            client request to determine response format.
	 * @param response
	 *            {@link HttpServletResponse} object to write response content.
	 * @param ex
	 *            {@link Throwable} object to be serialized as the response content.
	 * @param defaultType - MediaType to use when the request cannot be fulfilled because of an unsupported mime type
	 * @param additionalHeaders - any additional headers to include
	 * @throws IOException
	 */
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex, Integer status, MediaType defaultType, Map<String,String> additionalHeaders) throws IOException {
		serializeError(request, response, ex, status, defaultType, additionalHeaders);
	}
	
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status, MediaType defaultType, Map<String,String> additionalHeaders) throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (ex == null) {
			// A null exception becomes a message-less error with the given status. status is
			// unboxed here, so a null status throws NullPointerException.
			serializeError(request, response, status, null);
			return;
		}
		
		// Once the response is committed, headers and status can no longer change, so the error is
		// only logged. response.reset() below would throw IllegalStateException on a committed
		// response.
		if(response.isCommitted()) {
			_logger.warn(Messages.getServerString("ServerHttpUtil.SerializeFailedResponseIllegalState"), ex); //$NON-NLS-1$
			return; //Get me the hell out of here!
		}
		//Clean up so we can start over
		response.reset();
		
		//Add any additional headers given to us
		if (additionalHeaders != null) {
			// Headers are added after reset(), because reset() clears any headers already set.
			for (Map.Entry<String, String> hdr : additionalHeaders.entrySet()) {
				response.addHeader(hdr.getKey(), hdr.getValue());
			}
		}
		
		//Go back to the request to negotiate the mime type
		Integer errorCode = (status != null)? status : toHttpStatusCode(ex);
		// This sets a content type from negotiation and may throw UnacceptableMediaException when
		// the request asks for an unknown type and defaultType is null or UNKNOWN. The content
		// type is set again inside the try block below.
		setContentType(request, response, defaultType);

		// ANY is replaced by defaultType, which may be null. A null type then falls through to the
		// plain-text branch below.
		MediaType mimeType = getRequestedRepresentation(request);
		if(mimeType == MediaType.ANY){
			mimeType = defaultType;
		}
		CharsetEncoding charset = getCharset(request);
		response.setStatus(errorCode);
		if(ex instanceof ContentMovedException) {
			// The null check on locationURL comes after toString(), so it never sees a null URI. A
			// null getContentURI() would throw before that point.
			String locationURL = ((ContentMovedException)ex).getContentURI().toString();
			if (locationURL != null) {
				setLocationHeader(response, locationURL);
			}
		}
		// ok, try to serialize some 'useful' information
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
		try {
			if (mimeType == MediaType.JSON) {
				setContentType(MediaType.JSON, charset, response);
			} else {
				//Default to plain text
				setContentType(MediaType.TEXT_PLAIN, charset, response);
			}
			// The serializer is always built for JSON, even when the content type set above is
			// text/plain. The plain-text branch changes only the header, not the body format.
			ISerializer2 serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, prettyPrintRequested(request), null);
			Writer writer = HttpUtil.createWriter(oStream, charset);
			serializer.serializeException(ex, errorCode, writer);
			writer.close();
		} catch (Throwable e1) {
			// at least we tried
			boolean wasCausedBySocketException = false;
			Throwable e2bThrown=e1; //Make sure to put the right thing ion the log
			// Walks the cause chain. A SocketException anywhere in it means the client connection
			// is gone, so nothing is logged and no error is sent. Any other failure is logged and
			// reported through sendError.
			do {
				if (e1 instanceof SocketException) {
					wasCausedBySocketException = true;
					break;
				}
				e1 = e1.getCause();
			} while (e1 != null);
			if (!wasCausedBySocketException) {
				// An UnsupportedOperationException during marshalling is not logged, but the
				// fallback sendError still runs when the response is not committed.
				if(!(e2bThrown instanceof UnsupportedOperationException)){ //This is a known issue - we don't do logging on this
					_logger.warn(Messages.getServerString("ServerHttpUtil.ExceptionMarshallingError"), e2bThrown); //$NON-NLS-1$
				}
				if(!response.isCommitted()){
					sendError(response, errorCode, ex.getMessage());
				}
			}
		}
		// flushBuffer commits the response. It is skipped if sendError already committed it.
		if (!response.isCommitted()) {
			response.flushBuffer();
		}
	}
	
	/**
	 * Sets the specified status code on the supplied response.
	 * 
	 * @param response
	 *            response to be updated
	 * @param code
	 *            - HTTP status code for the specified response.
	 * @throws IOException
	 */
	public static void sendError(HttpServletResponse response, int code) throws IOException {
		sendError(response, code, null);
	}
	
	/**
	 * Sets the specified status code on the supplied response.
	 * 
	 * @param response
	 *            response to be updated
	 * @param code
	 *            - HTTP status code for the specified response.
	 * @param message - text error message to be included in the response
	 */
	public static void sendError(HttpServletResponse response, int code, String message) {
		// This never throws on a committed or null response. IOException from sendError or
		// flushBuffer is only logged.
		if (response == null || response.isCommitted()) {
			return;
		}
		try {
			// The message is HTML-escaped first and then MIME-encoded as UTF-8, so it is safe to
			// put in the status line. A null message stays null.
			String encodedMessage = message == null ? null : MimeUtility.encodeText(
					encode(message, true), "utf-8", //$NON-NLS-1$
					null);
			response.sendError(code, encodedMessage);
			response.flushBuffer();
		} catch (IOException e) {
			_logger.warn(String.format("Error setting response code and message: \"%s\"", e.getMessage())); //$NON-NLS-1$
		}
	}

	protected static String encode(String text, boolean full) {
		//Escape HTML special characters
		text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		 // Full mode also escapes double quotes, single quotes and slashes. For example, "a/b"
		 // becomes "a&#x2F;b".
		 if(full) {
		    return text.replaceAll("\"", "&quot;").replaceAll("'", "&#x27;").replaceAll("/", "&#x2F;");
		 }
	     return text;
	}

	/**
	 * Determines if the client has requested pretty printing of the response
	 * content (message body).
	 * 
	 * @param request
	 *            client request
	 * @return {@code true} if pretty printing has been requested
	 */
	public static boolean prettyPrintRequested(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		boolean prettyPrint = false;
		Map queryParms = request.getParameterMap();
		if (queryParms != null && !queryParms.isEmpty()) {
			String[] values = (String[]) queryParms.get("_prettyPrint");
			// The presence of _prettyPrint turns pretty printing on, whatever its value, including
			// "false".
			if (values != null) {
				prettyPrint = true;
			}
		}
		return prettyPrint;
	}

	
	//Given a list of headers, returns the best character encoding format: ANY if present, else UTF-8 if present.
	//If no valid encoding format can be determined, returns ISO-8859.
	private static CharsetEncoding getBestEncoding(Enumeration<Object> headers) {
		boolean isUtf8 = false;
		boolean isAny = false;
		String utf8 = CharsetEncoding.UTF8.toString();
		String any = CharsetEncoding.ANY.toString();
		while(headers.hasMoreElements()){
			final String header = (String) headers.nextElement();
			List<String> values = HttpUtil.splitHashRuleHeader(header);
			for (final String value : values) {
				// Matching is a case-insensitive prefix test, so values with parameters such as
				// "utf-8;q=0.5" still count. Quality values are ignored.
				if(value.regionMatches(true, 0, utf8, 0, utf8.length())){
					isUtf8 = true;
				} else if(value.regionMatches(true, 0, any, 0, any.length())) {
					isAny = true;
				}
			}
		}
		// ANY outranks UTF-8 regardless of header order. When neither appears, even with unknown
		// names present, the result is ISO-8859-1.
		if(isAny){ //Any means good!
			return CharsetEncoding.ANY;
		} else if (isUtf8){
			return CharsetEncoding.UTF8;
		}
		
		return CharsetEncoding.ISO8859;
	}

	
	/**
	 * Sets the response Location header for the supplied response
	 * @param response response to be updated
	 * @param locationURL value to set into header
	 */
	public static void setLocationHeader(HttpServletResponse response, String locationURL) {
		// Unlike setETagHeader, a null value is rejected rather than skipped.
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (locationURL == null) {
			throw new IllegalArgumentException("location must not be null");
		}
		response.setHeader("Location", locationURL);
	}
	
	/**
	 * The client's Accept-Encoding decides whether the body is compressed.
	 */
	public static OutputStream negotiateOutputStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String acceptEncoding = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
		// This is a plain substring test, so "gzip;q=0" still turns compression on. The caller
		// must close or finish the returned stream so the gzip trailer gets written.
		boolean compress = acceptEncoding != null && acceptEncoding.contains("gzip"); //$NON-NLS-1$
		if (compress){
			// Content-Encoding must be set before getOutputStream() so the header goes out ahead
			// of the compressed body.
			response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			return new GZIPOutputStream(response.getOutputStream());
		} else {
			return response.getOutputStream();
		}
	}
	
	public static InputStream negotiateInputStream(HttpResponse response) throws IOException {
		InputStream result = response.getEntity().getContent();
		Header header = response.getEntity().getContentEncoding();
		// The match is exact and case-sensitive, so only a header value of exactly "gzip" is
		// decompressed.
		if (header != null && "gzip".equals(header.getValue())) { //$NON-NLS-1$
			result = new GZIPInputStream(result);
		}
		return result;
	}
	
	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String charsets = request.getHeader("Accept-Charset"); //$NON-NLS-1$
		String charset = PREFERRED;
		// The first contains() check is case-sensitive. Only when it fails is the header
		// uppercased and checked again, so "utf-8" still selects UTF-8. ISO-8859-1 is chosen only
		// when UTF-8 is absent and ISO-8859-1 is present. If neither is present, UTF-8 is the
		// default.
		if (charsets != null && !(charsets.contains(PREFERRED))) {
			charsets = charsets.toUpperCase(Locale.ROOT);
			if (!(charsets.contains(PREFERRED)) && charsets.contains(BACKUP))
				charset = BACKUP;
		}
		response.setCharacterEncoding(charset);
		return new OutputStreamWriter(negotiateOutputStream(request, response), charset);
	}
}
