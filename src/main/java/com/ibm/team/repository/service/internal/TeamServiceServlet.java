package com.ibm.team.repository.service.internal;

import com.ibm.juno.server.RestServlet;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.serialize.internal.JSONSerializer;
import com.ibm.team.repository.common.serialize.internal.ItemURISerializer;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.service.internal.compatibility.auth.IDelegatedAuthHandler;
import com.ibm.team.repository.service.internal.oauth.IOAuthHandler;
import com.ibm.team.repository.service.internal.util.IRequestHandler;
import com.ibm.team.repository.service.internal.userregistry.UserRegistryRealm;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.osgi.framework.BundleContext;

/**
 * Serves /service/&lt;interface name&gt;/&lt;uri&gt; with the service registered for that interface,
 * or, where the init parameter {@value #SERVICE_PARAMETER} names the interface, &lt;path&gt;/&lt;uri&gt;.
 * A {@link TeamRawService} answers the request itself; any other service is called by convention:
 * the verb and the first segment x of the uri name the method getX, postX, putX or deleteX, whose
 * one parameter, an {@link IParameterWrapper}, is filled from the request's parameters. Its
 * result is written as JSON, or as text when it is a plain value. A {@link RestServlet} serves the
 * request with the path after the interface name.
 */
public class TeamServiceServlet extends HttpServlet implements IRequestHandler {

	private static final long serialVersionUID = 1L;

	/** The header that tells a client that it must log in. */
	public static final String AUTH_MSG_HEADER = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
	public static final String AUTH_REQUIRED = "authrequired"; //$NON-NLS-1$

	/**
	 * The init parameter that names the interface of the service a mapping outside /service
	 * reaches; the whole path info is then its uri.
	 */
	public static final String SERVICE_PARAMETER = "service"; //$NON-NLS-1$

	/** The request attribute that marks a request the delegated authentication handler has had. */
	private static final String DELEGATED_ATTRIBUTE = TeamServiceServlet.class.getName() + ".delegated"; //$NON-NLS-1$

	/** The contributor and record ids of the users, as found at their first request. */
	private final Map<String, UUID[]> contributors = new ConcurrentHashMap<String, UUID[]>();

	@Override
	public void init() throws ServletException {
		ServiceRegistry.getInstance().start(Platform.getExtensionRegistry(), (BundleContext) getServletContext().getAttribute(BundleContext.class.getName()));
	}

	@Override
	public void destroy() {
		ServiceRegistry.getInstance().stop();
	}

	/**
	 * Serves the request; a request signed with OAuth (an Authorization: OAuth header) and
	 * without a login is served as the user of its token, through the {@link IOAuthHandler}.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request already marked is not handed to the handler a second time, so when the handler
		// sends the same request back through service, it goes on to the OAuth and path steps.
		if (request.getRemoteUser() == null && request.getAttribute(DELEGATED_ATTRIBUTE) == null && TeamServletUtil.useDelegatedAuthentication()) {
			// users log in at the team server: the handler finds the request's user there, then serves it here
			IDelegatedAuthHandler delegated = (IDelegatedAuthHandler) ServiceRegistry.getInstance().getService(IDelegatedAuthHandler.class.getName());
			if (delegated != null) {
				request.setAttribute(DELEGATED_ATTRIBUTE, Boolean.TRUE);
				// The outer context is put back in finally, so a request served inside another one
				// leaves that one's context as it was.
				TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(this, request, response));
				try {
					delegated.handleRequest(request, response, this).run();
				} finally {
					TeamServiceContext.setCurrent(previous);
				}
				return;
			}
		}
		String authorization = request.getHeader("Authorization"); //$NON-NLS-1$
		IOAuthHandler oauthHandler = (IOAuthHandler) ServiceRegistry.getInstance().getService(IOAuthHandler.class.getName());
		// The scheme is compared case-insensitively over six characters, so "oauth abc" also
		// matches. A request that already has a remote user never takes this path.
		if (request.getRemoteUser() == null && authorization != null && authorization.regionMatches(true, 0, "OAuth ", 0, 6) && oauthHandler != null) { //$NON-NLS-1$
			TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(this, request, response));
			try {
				oauthHandler.handleRequest(request, response, this).run();
			} finally {
				TeamServiceContext.setCurrent(previous);
			}
			return;
		}
		// Path info starts with '/', which is dropped. For "/com.x.IFoo/items/1", the service name
		// is "com.x.IFoo" and the uri is "items/1". For "/com.x.IFoo", the uri is "".
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		int slash = path.indexOf('/');
		// With the init parameter set, no segment names the service, and the whole path stays the
		// uri.
		String serviceName = getInitParameter(SERVICE_PARAMETER);
		if (serviceName == null) {
			serviceName = slash < 0 ? path : path.substring(0, slash);
			path = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
		}
		String uri = path;
		String userId = request.getRemoteUser();
		// This check runs before the service is looked up, so an anonymous request for an unknown
		// service gets 401 rather than 404 when authentication is required.
		if (userId == null && TeamServletUtil.requiresAuthentication(request)) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(AUTH_MSG_HEADER, AUTH_REQUIRED);
			headers.put("WWW-Authenticate", "Basic realm=\"" + UserRegistryRealm.NAME + '"'); //$NON-NLS-1$ //$NON-NLS-2$
			ServerHttpUtil.serializeError(request, response, new NotLoggedInException("Authentication required"), //$NON-NLS-1$
					Integer.valueOf(HttpServletResponse.SC_UNAUTHORIZED), MediaType.TEXT_PLAIN, headers);
			return;
		}
		Object service = ServiceRegistry.getInstance().getService(serviceName);
		if (service == null) {
			ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_NOT_FOUND, "No service " + serviceName); //$NON-NLS-1$
			return;
		}
		TeamServiceContext context = new TeamServiceContext(this, request, response);
		TeamServiceContext previous = TeamServiceContext.setCurrent(context);
		// The mark is worked out before the call, and the mark it replaces is put back in finally.
		Boolean previousMark = SecurityHelper.setCouldBeSCRFAttack(couldBeCSRFAttack(service, uri, request));
		try {
			// An anonymous request gets no user or contributor on its context.
			if (userId != null) {
				setUser(context, userId);
			}
			if (service instanceof TeamRawService) {
				performRaw((TeamRawService) service, uri, request, response);
			} else if (service instanceof RestServlet) {
				// The name is passed only when it came from the path, so that performRest skips it
				// in the request URI.
				performRest((RestServlet) service, getInitParameter(SERVICE_PARAMETER) == null ? serviceName : null, request, response);
			} else {
				invoke(service, uri, request, response);
			}
		} catch (RuntimeException e) {
			ServerHttpUtil.serializeError(request, response, e);
		} catch (TeamRepositoryException e) {
			ServerHttpUtil.serializeError(request, response, e);
		} finally {
			SecurityHelper.setCouldBeSCRFAttack(previousMark.booleanValue());
			TeamServiceContext.setCurrent(previous);
		}
	}

	/**
	 * Logs only when logIt is set; the status and message are written either way.
	 */
	public void handleException(HttpServletRequest request, HttpServletResponse response, int status, String message, Throwable t, boolean logIt) throws IOException {
		if (logIt) {
			log(message, t);
		}
		ServerHttpUtil.serializeError(request, response, status, message);
	}

	/**
	 * Puts the user, and the contributor the user is known by, on the context.
	 */
	private void setUser(TeamServiceContext context, String userId) throws TeamRepositoryException {
		context.setUserid(userId);
		// Only a user with both a contributor and a record is cached. Any other user is looked up
		// again on each request and gets only a user id on the context. Two first requests of one
		// user may both fetch, and the later put replaces the earlier.
		UUID[] ids = contributors.get(userId);
		if (ids == null) {
			IContributorService contributorService = (IContributorService) ServiceRegistry.getInstance().getService(IContributorService.class.getName());
			IContributorHandle contributor = contributorService.fetchContributorByUserId(userId);
			IContributorRecordHandle record = contributorService.fetchContributorRecordByUserId(userId);
			if (contributor == null || record == null) {
				return;
			}
			ids = new UUID[] { contributor.getItemId(), record.getItemId() };
			contributors.put(userId, ids);
		}
		context.setContributorUUID(ids[0]);
		context.setContributorRecordUUID(ids[1]);
		// The identities hold the contributor's own id only.
		context.setContributorIdentities(new UUID[] { ids[0] });
	}

	/**
	 * Whether the request changes data and the servlet settings say its call must be checked for
	 * cross-site request forgery.
	 */
	private static boolean couldBeCSRFAttack(Object service, String uri, HttpServletRequest request) {
		String verb = request.getMethod();
		// GET, HEAD and other verbs are never marked.
		if (!"POST".equals(verb) && !"PUT".equals(verb) && !"DELETE".equals(verb)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}
		// The name is built as invoke builds it: POST with uri "items/1" gives "postItems". A raw
		// service or an empty uri gives "perform_POST".
		String resource = uri.split("/")[0]; //$NON-NLS-1$
		String methodName = service instanceof TeamRawService || resource.length() == 0 ? "perform_" + verb //$NON-NLS-1$
				: verb.toLowerCase() + Character.toUpperCase(resource.charAt(0)) + resource.substring(1);
		IServletConfigurationService configuration = (IServletConfigurationService) ServiceRegistry.getInstance().getService(IServletConfigurationService.class.getName());
		return configuration.shouldCheckForCSRF(service.getClass(), methodName);
	}

	private void performRaw(TeamRawService service, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String method = request.getMethod();
		if ("GET".equals(method)) { //$NON-NLS-1$
			service.perform_GET(uri, request, response);
		} else if ("HEAD".equals(method)) { //$NON-NLS-1$
			service.perform_HEAD(uri, request, response);
		} else if ("POST".equals(method)) { //$NON-NLS-1$
			service.perform_POST(uri, request, response);
		} else if ("PUT".equals(method)) { //$NON-NLS-1$
			service.perform_PUT(uri, request, response);
		} else if ("DELETE".equals(method)) { //$NON-NLS-1$
			service.perform_DELETE(uri, request, response);
		} else {
			// Verbs such as OPTIONS get 405, with the verb as the message.
			ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, method);
		}
	}

	/**
	 * Hands the request to a REST resource with the path after the interface name, as the client
	 * sent it, so the resource decodes its segments.
	 */
	private static void performRest(RestServlet service, String serviceName, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri = request.getRequestURI();
		// Taken from the undecoded request URI. With context "/ccm", servlet path "/service", name
		// "com.x.IFoo" and URI "/ccm/service/com.x.IFoo/a%20b", the rest is "/a%20b". The +1
		// counts the slash before the name, and Math.min gives "" when the URI is shorter than the
		// prefix.
		final String rest = uri.substring(Math.min(uri.length(), request.getContextPath().length() + request.getServletPath().length() + (serviceName == null ? 0 : serviceName.length() + 1)));
		service.service(new HttpServletRequestWrapper(request) {
			@Override
			public String getPathInfo() {
				return rest;
			}
		}, response);
	}

	private void invoke(Object service, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String resource = uri.split("/")[0]; //$NON-NLS-1$
		String verb = request.getMethod().toLowerCase();
		// GET with uri "items/1" looks for getItems. An empty first segment never matches and gets
		// 404.
		Method method = resource.length() == 0 ? null : findMethod(service.getClass(),
				verb + Character.toUpperCase(resource.charAt(0)) + resource.substring(1));
		if (method == null) {
			ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_NOT_FOUND,
					"No " + verb + " method for " + resource); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		Object result;
		try {
			// A method without parameters is called with no arguments, and a method with one gets
			// a filled parameter object.
			Object[] args = new Object[method.getParameterTypes().length];
			if (args.length == 1) {
				args[0] = fillParameters(method.getParameterTypes()[0], request);
			}
			result = method.invoke(service, args);
		} catch (InvocationTargetException e) {
			ServerHttpUtil.serializeError(request, response, e.getCause());
			return;
		} catch (ReflectiveOperationException e) {
			ServerHttpUtil.serializeError(request, response, e);
			return;
		}
		writeResult(result, request, response);
	}

	private static Method findMethod(Class<?> serviceClass, String name) {
		// Only public methods count, inherited ones included. getMethods has no set order, so when
		// one name has both a no-parameter and a one-parameter form, either may be found.
		for (Method method : serviceClass.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(name) && (types.length == 0
					|| (types.length == 1 && IParameterWrapper.class.isAssignableFrom(types[0])))) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Creates the parameter object and sets each public field from the request parameter of the
	 * same name; an array field takes all the values of a repeated parameter.
	 */
	private static Object fillParameters(Class<?> type, HttpServletRequest request) throws ReflectiveOperationException {
		java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
		// This lets a parameter type keep its no-argument constructor private.
		constructor.setAccessible(true);
		Object parms = constructor.newInstance();
		for (Field field : type.getFields()) {
			String[] values = request.getParameterValues(field.getName());
			// Only public instance fields that are not final are set. A field with no parameter
			// keeps the value its constructor gave it.
			if (values == null || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			Class<?> fieldType = field.getType();
			if (fieldType.isArray()) {
				Object array = Array.newInstance(fieldType.getComponentType(), values.length);
				for (int i = 0; i < values.length; i++) {
					Array.set(array, i, convert(values[i], fieldType.getComponentType()));
				}
				field.set(parms, array);
			} else {
				// A repeated parameter sets a single field from its first value, so ?id=1&id=2
				// gives 1.
				field.set(parms, convert(values[0], fieldType));
			}
		}
		return parms;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		} else if (type == int.class || type == Integer.class) {
			// A malformed number throws NumberFormatException.
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			// Anything but "true", in any case, gives false.
			return Boolean.valueOf(value);
		}
		throw new IllegalArgumentException("Cannot read a parameter of type " + type.getName()); //$NON-NLS-1$
	}

	private static void writeResult(Object result, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A null result gives 200 with an empty body.
		if (result == null) {
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		boolean list = result instanceof List || result.getClass().isArray();
		boolean envelope = ServerHttpUtil.getRequestedRepresentation(request) == MediaType.JSON;
		// JSON is written when the client asks for it, and for an EObject, a list or an array;
		// other values are written as text.
		boolean json = envelope || result instanceof EObject || list;
		ServerHttpUtil.setContentType(json ? MediaType.JSON : MediaType.TEXT_PLAIN, ServerHttpUtil.getCharset(request), response);
		Writer writer = ServerHttpUtil.createWriter(response.getOutputStream(), ServerHttpUtil.getCharset(request));
		try {
			if (envelope) {
				// the envelope the clients of method-convention services read
				writer.write("{\"soapenv:Body\":{\"response\":{\"returnValue\":{\"" + (list ? "values" : "value") + "\":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (!(result instanceof EObject) && !list) {
					JSONArray value = new JSONArray();
					value.add(result);
					StringWriter text = new StringWriter();
					value.serialize(text, false);
					// The value's JSON form is taken from a one-element array with its brackets
					// cut off: "abc" becomes ["abc"], then "abc" with its quotes. It is written by
					// toString below.
					result = new StringBuilder(text.toString()).deleteCharAt(text.getBuffer().length() - 1).deleteCharAt(0);
				}
			}
			JSONSerializer serializer = new JSONSerializer(MediaType.JSON, ServerHttpUtil.prettyPrintRequested(request), new ItemURISerializer());
			if (result instanceof IItem) {
				serializer.serialize((IItem) result, writer);
			} else if (result instanceof EObject) {
				serializer.serialize((EObject) result, writer);
			} else if (result instanceof List) {
				serializer.serializeList((List) result, writer);
			} else if (result.getClass().isArray()) {
				serializer.serializeList(Arrays.asList((Object[]) result), writer);
			} else {
				writer.write(result.toString());
			}
			if (envelope) {
				writer.write("}}}}"); //$NON-NLS-1$
			}
		} catch (TeamRepositoryException e) {
			ServerHttpUtil.serializeError(request, response, e);
			return;
		}
		// Closing flushes what the writer still holds to the response.
		writer.close();
	}
}
