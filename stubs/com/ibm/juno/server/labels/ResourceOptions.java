// Stand-in for the com.ibm.juno REST framework (not served): the description of a REST resource that OPTIONS answers.
package com.ibm.juno.server.labels;

import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestServlet;
import com.ibm.juno.server.annotation.RestMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The methods of a resource: verb, path and Java name of each.
 */
public class ResourceOptions {

	private final List<MethodDescription> methods = new ArrayList<MethodDescription>();

	public ResourceOptions(RestServlet resource, RestRequest req) {
		for (Method method : resource.getRestMethods()) {
			methods.add(new MethodDescription(method));
		}
	}

	public List<MethodDescription> getMethods() {
		return methods;
	}

	/**
	 * One method of the resource.
	 */
	public static class MethodDescription {

		private final Method method;

		MethodDescription(Method method) {
			this.method = method;
		}

		public String getVerb() {
			return method.getAnnotation(RestMethod.class).name();
		}

		public String getPath() {
			return method.getAnnotation(RestMethod.class).path();
		}

		public String getJavaMethod() {
			return method.getName();
		}
	}
}
