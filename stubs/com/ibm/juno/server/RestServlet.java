// Stand-in for the com.ibm.juno REST framework (not served): the servlet that dispatches to the methods of a REST resource.
package com.ibm.juno.server;

import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.converters.Traversable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the requests under the path of its {@link RestResource} with the {@link RestMethod} of
 * the request's verb whose path matches the rest of the request's path (its path info, whose
 * segments are URL-decoded). In a method's path <code>{x}</code> binds one segment to the next
 * String parameter, and a final <code>/*</code> takes any further segments; a RestRequest
 * parameter gets the request. Of the matching methods, the one with more literal segments wins,
 * then the one with more variables, then the first Java method name. With the property
 * RestServlet.allowMethodParam true, the parameter <code>method</code> stands for the verb. The
 * result, passed through the resource's converters, is answered as JSON, its values passed
 * through the resource's filters.
 */
public abstract class RestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		RestResource resource = getClass().getAnnotation(RestResource.class);
		String path = req.getPathInfo() == null ? "" : req.getPathInfo(); //$NON-NLS-1$
		String root = resource.path();
		if (!path.startsWith(root) || (path.length() > root.length() && path.charAt(root.length()) != '/')) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		List<String> segments = new ArrayList<String>();
		for (String segment : path.substring(root.length()).split("/")) { //$NON-NLS-1$
			if (segment.length() > 0) {
				segments.add(URLDecoder.decode(segment, "UTF-8")); //$NON-NLS-1$
			}
		}
		String verb = req.getMethod();
		if (req.getParameter("method") != null && isAllowMethodParam(resource)) { //$NON-NLS-1$
			verb = req.getParameter("method").toUpperCase(); //$NON-NLS-1$
		}
		Method best = null;
		int[] bestScore = null;
		for (Method method : getRestMethods()) {
			int[] score = match(method.getAnnotation(RestMethod.class), verb, segments);
			if (score != null && (bestScore == null || score[0] > bestScore[0] || (score[0] == bestScore[0] && score[1] > bestScore[1]))) {
				best = method;
				bestScore = score;
			}
		}
		if (best == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, verb + ' ' + path);
			return;
		}
		int fixed = bestScore[0] + bestScore[1];
		RestRequest restRequest = new RestRequest(req, String.join("/", segments.subList(fixed, segments.size()))); //$NON-NLS-1$
		List<String> values = new ArrayList<String>();
		String[] pattern = pattern(best.getAnnotation(RestMethod.class));
		for (int i = 0; i < fixed; i++) {
			if (pattern[i].startsWith("{")) { //$NON-NLS-1$
				values.add(segments.get(i));
			}
		}
		Class<?>[] types = best.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0, v = 0; i < types.length; i++) {
			args[i] = types[i] == RestRequest.class ? restRequest : types[i] == String.class && v < values.size() ? values.get(v++) : null;
		}
		String text;
		try {
			Object result = best.invoke(this, args);
			for (Class<?> converter : resource.converters()) {
				// Only Traversable is applied here, and any other converter of the resource is
				// ignored, unlike Juno, which runs each converter in turn.
				if (converter == Traversable.class) {
					result = new Traversable().convert(restRequest, result);
				}
			}
			text = new JsonSerializer().addFilters(resource.filters()).serialize(result);
		} catch (InvocationTargetException e) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
			return;
		} catch (Exception e) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
			return;
		}
		// This stub always answers JSON, whatever the Accept header says, unlike Juno, which picks
		// among the resource's serializers by that header.
		res.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
		res.getOutputStream().write(text.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * @return the {@link RestMethod}s of the resource, by Java name
	 */
	public List<Method> getRestMethods() {
		List<Method> methods = new ArrayList<Method>();
		for (Method method : getClass().getMethods()) {
			if (method.isAnnotationPresent(RestMethod.class)) {
				methods.add(method);
			}
		}
		methods.sort(Comparator.comparing(Method::getName));
		return methods;
	}

	private static boolean isAllowMethodParam(RestResource resource) {
		for (Property property : resource.properties()) {
			if ("RestServlet.allowMethodParam".equals(property.name())) { //$NON-NLS-1$
				return Boolean.parseBoolean(property.value());
			}
		}
		return false;
	}

	private static String[] pattern(RestMethod restMethod) {
		List<String> pattern = new ArrayList<String>(Arrays.asList(restMethod.path().split("/"))); //$NON-NLS-1$
		pattern.removeIf(String::isEmpty);
		return pattern.toArray(new String[pattern.size()]);
	}

	/**
	 * @return the numbers of literal and variable segments of the method's path if it matches, else null
	 */
	private static int[] match(RestMethod restMethod, String verb, List<String> segments) {
		if (!restMethod.name().equalsIgnoreCase(verb)) {
			return null;
		}
		String[] pattern = pattern(restMethod);
		boolean rest = pattern.length > 0 && "*".equals(pattern[pattern.length - 1]); //$NON-NLS-1$
		int fixed = rest ? pattern.length - 1 : pattern.length;
		if (segments.size() < fixed || (!rest && segments.size() > fixed)) {
			return null;
		}
		int[] score = new int[2];
		for (int i = 0; i < fixed; i++) {
			if (pattern[i].startsWith("{")) { //$NON-NLS-1$
				score[1]++;
			} else if (pattern[i].equals(segments.get(i))) {
				score[0]++;
			} else {
				return null;
			}
		}
		return score;
	}
}
