// Stand-in for the com.ibm.juno REST framework (not served): the annotation of a REST resource.
package com.ibm.juno.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link com.ibm.juno.server.RestServlet} and the path its methods are served under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestResource {

	String path() default "";

	/** The name of the resource's message bundle; the stand-in reads none. */
	String messages() default "";

	Property[] properties() default {};

	/** Converters applied to the results of the methods, such as {@link com.ibm.juno.server.converters.Traversable}. */
	Class<?>[] converters() default {};

	/** {@link com.ibm.juno.core.filter.PojoFilter}s that replace values while the results are serialized. */
	Class<?>[] filters() default {};
}
